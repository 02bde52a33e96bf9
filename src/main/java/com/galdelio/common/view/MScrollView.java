/*
 * ScrollView whose interception can be switched off with setBlock; otherwise it takes over a
 * gesture once the finger moves more than 4 px vertically between two events.
 */
package com.galdelio.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MScrollView extends ScrollView {

    private boolean blocked;
    private float lastY;

    public MScrollView(Context context) {
        super(context);
    }

    public MScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);
        // While blocked it never intercepts, so children receive the whole gesture.
        if (blocked) {
            result = false;
        } else {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                lastY = ev.getY();
            } else {
                float offset = Math.abs(ev.getY() - lastY);
                // lastY advances on each small step, so the 4 px must be covered between two
                // events: 100 to 105 intercepts, 100 to 103 does not.
                if (offset > 4) {
                    result = true;
                } else {
                    lastY = ev.getY();
                }
            }
        }
        return result;
    }

    public void setBlock(boolean blocked) {
        this.blocked = blocked;
    }
}
