/*
 * Makes a view blink by animating its alpha from 0 to 1 and back to 0, repeated without end
 * because a repeat count of -1 is the animator's infinite value. The first overload fixes each
 * cycle at 2000 ms.
 */
package com.galdelio.sszq.common.preferences;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

public class AlphaAnimations {
    public static void blink(View v) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("alpha", new float[]{0.0F, 1.0F, 0.0F})}).setDuration(2000L);
        animator.setRepeatCount(-1);
        animator.setRepeatMode(-1);
        animator.start();
    }

    /**
     * Same blink, but each cycle lasts a caller-chosen number of milliseconds.
     */
    public static void blink(View v, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("alpha", new float[]{0.0F, 1.0F, 0.0F})}).setDuration(duration);
        animator.setRepeatCount(-1);
        animator.setRepeatMode(-1);
        animator.start();
    }
}
