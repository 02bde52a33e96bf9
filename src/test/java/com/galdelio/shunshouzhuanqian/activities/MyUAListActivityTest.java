/*
 * Opens the user's task list after the signed-in device has grabbed the shelf task on the server,
 * and checks the tabs and giving a task up through the swipe menu. The setup saves a last position
 * for the rows' distances, grabs the task, waits for the server's answer, then starts the screen
 * and waits until it lists a row. The static titles helper is shared with the route-planning test.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdelio.common.view.swipeMenuListView.SwipeMenuLayout;
import com.amap.api.maps2d.model.LatLng;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** My tasks as Alice sees them: the shelf task she grabs, and a task of hers already passed. */
public class MyUAListActivityTest extends ServerTestBase {
    private static final String SHELF_TASK = "5b0000000000000000000001";

    private MyUAListActivity screen;

    @Before
    public void openMyTasks() {
        signIn("alice-phone");
        // The home map keeps the last location fix; the rows show their distance from it.
        LocationHelper.saveLastLocation(new LatLng(39.90, 116.40));
        Result grabbed = new Result();
        UserActivityApi.getInstance().grabUserActivity(SHELF_TASK, grabbed);
        // Blocks until the grab has answered, so the list's first fetch already includes the task.
        grabbed.get();
        screen = Robolectric.buildActivity(MyUAListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyUAListActivity.class)).setup().get();
        // The list loads asynchronously; the test polls until it holds at least one task.
        await(() -> !titles(screen).isEmpty());
    }

    @Test
    public void tabsSplitTasksInProgressFromFinishedOnes() {
        // The in-progress tab shows only the grabbed task; tvCommit switches to the finished tab,
        // which shows a task the server already has as passed.
        assertEquals("[超市货架拍照]", titles(screen).toString());

        screen.findViewById(R.id.tvCommit).performClick();
        assertEquals("[便利店复访]", titles(screen).toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void givingUpThroughTheSwipeMenuDropsTheTask() {
        // Child 0 of the list is not a task row, so child 1 is the first task. In that swipe row,
        // child 1 is the menu and its first child is the give-up button; tvRight then confirms in
        // the dialog.
        SwipeMenuLayout row = (SwipeMenuLayout) list(screen).getChildAt(1);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();

        // Giving up must empty the list, drop the task from ActivityStore and remove it from the
        // server's list of the user's tasks.
        await(() -> titles(screen).isEmpty());
        assertNull(ActivityStore.getInstance().getActivity(SHELF_TASK));
        Result mine = new Result();
        UserActivityApi.getInstance().getMyUserActivities(-1, 30, mine);
        for (UserActivity task : (List<UserActivity>) mine.get().object) {
            assertTrue(!task.getActivity_id().equals(SHELF_TASK));
        }
    }

    private static ListView list(MyUAListActivity screen) {
        return (ListView) screen.findViewById(R.id.lvUAs);
    }

    /** The titles of the rows the list shows. */
    static List<String> titles(MyUAListActivity screen) {
        List<String> titles = new ArrayList<>();
        ListView list = list(screen);
        // getCount includes rows that are not tasks, such as the list's header; only UserActivity
        // items are kept, in list order.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof UserActivity) {
                titles.add(((UserActivity) list.getItemAtPosition(i)).getTitle());
            }
        }
        return titles;
    }
}
