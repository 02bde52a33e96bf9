package com.galdelio.sszq.common.preferences;

import android.view.View;

import com.a.a.l;
import com.a.a.n;

public class AlphaAnimations {
    /**
     * Fades the view 0 to 1 to 0 over 2000 ms and repeats without end; the caller must cancel it.
     */
    public static void blink(View v) {
        l animator = l.a(v, new n[]{n.a("alpha", new float[]{0.0F, 1.0F, 0.0F})}).a_(2000L);
        animator.a(-1);
        animator.b(-1);
        animator.a();
    }

    /**
     * Same endless blink as above, with the cycle length given in milliseconds.
     */
    public static void blink(View v, long duration) {
        l animator = l.a(v, new n[]{n.a("alpha", new float[]{0.0F, 1.0F, 0.0F})}).a_(duration);
        animator.a(-1);
        animator.b(-1);
        animator.a();
    }
}
