/*
 * Checks that MScrollView intercepts a vertical drag normally but leaves it to its children after
 * setBlock(true).
 */
package com.galdelio.common.view;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MScrollViewTest {

    @Test
    public void leavesDragsToChildrenWhileBlocked() {
        MScrollView scrollView = new MScrollView(RuntimeEnvironment.getApplication());
        assertTrue(interceptsDrag(scrollView));

        scrollView.setBlock(true);
        assertFalse(interceptsDrag(scrollView));
    }

    private static boolean interceptsDrag(MScrollView scrollView) {
        long time = SystemClock.uptimeMillis();
        // The down event sets the start point; the move goes 200 px down from it, well beyond the
        // touch slop.
        scrollView.onInterceptTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 100, 0));
        return scrollView.onInterceptTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, 300, 0));
    }
}
