/*
 * ViewPager that can be set to ignore gestures with setScrollble and otherwise intercepts once a
 * horizontal move between two events exceeds 30 px.
 */
package com.galdelio.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MViewPager extends ViewPager {

    private float lastX;

    private boolean scrollable = true;

    public MViewPager(Context context) {
        super(context);
    }

    public MViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;
        // When not scrollable it never intercepts, so touches go to the page's children.
        if (scrollable) {
            result = super.onInterceptTouchEvent(ev);
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {

                lastX = ev.getX();
            } else {
                float offset = Math.abs(ev.getX() - lastX);
                // Example: 200 to 235 intercepts; 200 to 220 does not and moves lastX to 220, so
                // the next move is measured from there.
                if (offset > 30) {
                    result = true;
                } else {
                    lastX = ev.getX();
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollble(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
