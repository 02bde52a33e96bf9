/*
 * Hosts an MViewPager with three plain pages in an activity and checks that it intercepts a
 * leftward swipe until setScrollble(false) is called.
 */
package com.galdelio.common.view;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MViewPagerTest {

    @Test
    public void takesNoSwipeWhenNotScrollable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MViewPager pager = new MViewPager(activity);
        // Each page is a bare View added to the container and returned as its own key, which
        // isViewFromObject matches by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // Gives the pager a 400x200 size; idling the main looper then runs layout so that it has
        // pages to swipe between.
        activity.setContentView(pager, new ViewGroup.LayoutParams(400, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interceptsSwipe(pager));

        pager.setScrollble(false);
        assertFalse(interceptsSwipe(pager));
    }

    private static boolean interceptsSwipe(MViewPager pager) {
        long time = SystemClock.uptimeMillis();
        // Down at x 300, then a move to x 100: a 200 px horizontal swipe to the left with no
        // vertical movement.
        pager.onInterceptTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 100, 0));
        return pager.onInterceptTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, 100, 0));
    }
}
