/*
 * Puts a PullToRefreshSwipeMenuListView of three 50 px rows in a 300x400 activity, plays drags and
 * taps through dispatchTouchEvent, and records listener callbacks in order in events. The tests
 * check that pulling down refreshes once until stopRefresh, that a short pull does nothing, and
 * that pulling up loads more once until stopLoadMore, but only after setPullLoadEnable(true). The
 * last two tests check that a long left swipe on a row opens its menu and a short one does not,
 * and that tapping the open menu reports the row and closes it.
 */
package com.galdelio.common.view.xListView;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdelio.common.view.swipeMenuListView.SwipeMenu;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuCreator;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuItem;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshSwipeMenuListViewTest {

    private static final int ROW_HEIGHT = 50;

    /**
     * Compared through toString, so both the order and the count of callbacks matter.
     */
    private final List<String> events = new ArrayList<>();
    private PullToRefreshSwipeMenuListView list;
    private ArrayAdapter<String> adapter;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new PullToRefreshSwipeMenuListView(activity);
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c"}) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setXListViewListener(new PullToRefreshSwipeMenuListView.XListViewListener() {
            @Override
            public void onRefresh() {
                events.add("refresh");
            }

            @Override
            public void onLoadMore() {
                events.add("load more");
            }
        });
        // 300x400 leaves the three rows well short of filling the list; idling runs the first
        // layout.
        activity.setContentView(list, new LinearLayout.LayoutParams(300, 400));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullDownRefreshesOnceUntilStopped() {
        drag(150, 20, 150, 300);
        // A second pull while the first refresh is still running adds no event.
        drag(150, 20, 150, 300);
        assertEquals("[refresh]", events.toString());

        // After stopRefresh, the same pull refreshes again.
        list.stopRefresh();
        drag(150, 20, 150, 300);
        assertEquals("[refresh, refresh]", events.toString());
    }

    @Test
    public void shortPullDoesNotRefresh() {
        // A 40 px pull, unlike the 280 px pull in the test above, does not refresh.
        drag(150, 20, 150, 60);
        assertTrue(events.isEmpty());
    }

    @Test
    public void pullUpAtEndLoadsMoreOnlyWhenEnabled() {
        // A 280 px pull up does nothing while load-more is off.
        drag(150, 300, 150, 20);
        assertTrue(events.isEmpty());

        list.setPullLoadEnable(true);
        drag(150, 300, 150, 20);
        // As with refresh, a second pull before stopLoadMore adds no event.
        drag(150, 300, 150, 20);
        assertEquals("[load more]", events.toString());

        list.stopLoadMore();
        drag(150, 300, 150, 20);
        assertEquals("[load more, load more]", events.toString());
    }

    @Test
    public void swipeOpensRowMenuAndItsItemReportsTheRow() {
        addGiveUpMenu();
        // Row "b" (adapter position 1) is child 2, after the header.
        SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(2);
        // A 200 px swipe left at y 75 opens row "b" by scrolling it 100 px, the width of its menu.
        drag(250, 75, 50, 75);
        assertEquals(100, row.getScrollX());

        // The menu now shows at the right end of the row.
        tap(250, 75);
        assertEquals("[row 1 item 0]", events.toString());
        assertEquals(0, row.getScrollX());
    }

    @Test
    public void shortSwipeSnapsBackClosed() {
        addGiveUpMenu();
        SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(2);
        // A 40 px swipe falls short and the row springs back to closed.
        drag(250, 75, 210, 75);
        assertEquals(0, row.getScrollX());
    }

    /**
     * A 100 px "give up" item on every row.
     */
    private void addGiveUpMenu() {
        // One item instance is added to every row's menu by the creator below.
        final SwipeMenuItem giveUp = new SwipeMenuItem(list.getContext());
        giveUp.setTitle("give up");
        giveUp.setTitleColor(Color.WHITE);
        giveUp.setTitleSize(16);
        giveUp.setBackground(android.R.color.holo_red_dark);
        // The 100 px width sets how far the row scrolls when its menu opens.
        giveUp.setWidth(100);
        list.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu, int position) {
                menu.addMenuItem(giveUp);
            }
        });
        list.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                events.add("row " + position + " item " + index);
            }
        });
        // Menus must be switched on; notifyDataSetChanged then rebuilds the rows so that the
        // creator runs for them, and idling lays them out again.
        list.setCanOpenMenu(true);
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down, moves in ten steps, up; all within the list.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 10 ms apart, each a tenth further along a straight line: for 20 to 300
            // that is 28 px per step.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        // The up event comes at the end point, 110 ms after the down.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, toX, toY, 0));
        // Idling lets posted work finish, such as a row settling open or shut, before the test
        // checks its state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y) {
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 50 ms press at one point, with no movement in between.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
