/*
 * Opens the list of tasks not yet grabbed the way the map screen does, centred on MAP_CENTRE while
 * the device's fix sits at HERE, and reads back the titles it shows. Each test signs in first.
 * open() then builds a controller and keeps it in opened so close() can tear it down, and shown()
 * waits for the loading dialog to close before it collects the rows. The tests cover distance
 * order from the map centre, online tasks filtered by the fix's ad code, the three sort buttons,
 * pull-to-refresh after a grab and a give-up on the shared server, and the detail screen a tap
 * starts.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.model.LatLng;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The list of tasks not yet grabbed, as the map opens it, against the seed's four store tasks and one online survey. */
public class UnGrabUAListActivityTest extends ServerTestBase {
    private static final String SHELF = "超市货架拍照";
    private static final String PRICE = "门店价格调查";
    private static final String OPEN = "社区店开门情况";
    private static final String DRINKS = "饮料货架与价格";
    private static final String DISPLAY = "新品堆头检查";
    /**
     * The task the refresh test grabs and gives back, and the one the tap test expects to open.
     */
    private static final String SHELF_ID = "5b0000000000000000000001";
    /** The map's camera centre, beside the community store (11 km from the others). */
    private static final LatLng MAP_CENTRE = new LatLng(39.99, 116.48);
    /** Where the device is: at the supermarket. */
    private static final LatLng HERE = new LatLng(39.9087, 116.4105);

    /**
     * Kept as a field so a test can change its ad code after the screen is open, as the online
     * test does before it refreshes.
     */
    private AMapLocation fix;
    private final List<ActivityController<UnGrabUAListActivity>> opened = new ArrayList<>();

    /** Signed in, with the device's location fix kept as MapActivity keeps it. */
    @Before
    public void signInHere() {
        signIn("device-list");
        fix = new AMapLocation("gps");
        fix.setLatitude(HERE.latitude);
        fix.setLongitude(HERE.longitude);
        // The area whose online surveys are the two the online test expects; that test later
        // switches to 310101, which has none.
        fix.setAdCode("110101");
        CoordinateConverter.setCurrentLocation(fix);
        LocationHelper.saveLastLocation(HERE);
    }

    /** Closed after each test, so they leave the app-wide EventBus as the screens do on leaving. */
    @After
    public void close() {
        // Pause, stop and destroy take each screen back down through the lifecycle from the
        // resumed state that setup() leaves.
        opened.forEach(screen -> screen.pause().stop().destroy());
    }

    /** Started as MapActivity starts it. */
    private UnGrabUAListActivity open(String uaType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnGrabUAListActivity.class);
        intent.putExtra("uaType", uaType);
        intent.putExtra("latLng", MAP_CENTRE);
        // The cast picks the String overload of putExtra; a bare null matches several overloads
        // and would not compile.
        intent.putExtra("searchKey", (String) null);
        opened.add(Robolectric.buildActivity(UnGrabUAListActivity.class, intent).setup());
        // The controller just added is the last one in opened.
        return opened.get(opened.size() - 1).get();
    }

    /** Waits for the load under way and returns the titles the list shows. */
    private static List<String> shown(UnGrabUAListActivity activity) {
        await(() -> !activity.loadingDialog.isShowing());
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lvUAs)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only UserActivity items are kept, so a row whose item is not a task adds no title.
            if (adapter.getItem(i) instanceof UserActivity) {
                titles.add(((UserActivity) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void nearbyTasksAroundThePositionAndOnlineOnesOfTheCurrentArea() {
        // Nearest the map's centre first, not nearest the device.
        assertEquals(List.of(OPEN, DISPLAY, SHELF, DRINKS, PRICE), shown(open("offline")));

        UnGrabUAListActivity online = open("online");
        assertEquals(List.of("在线问卷：早餐习惯", "在线问卷：剃须习惯"), shown(online));

        // With the fix now in another area that has no online tasks, a refresh shows the empty
        // layout and its message instead of the list.
        fix.setAdCode("310101");
        online.onRefresh();
        await(() -> online.findViewById(R.id.rlWithoutUA).getVisibility() == View.VISIBLE);
        assertEquals("No online tasks in your area", ((TextView) online.findViewById(R.id.tvNoUA)).getText().toString());
    }

    @Test
    public void sortsByBonusDistanceAndTime() {
        UnGrabUAListActivity activity = open("offline");
        shown(activity);

        // Each sort tap reorders the same five tasks, and shown() waits for any reload before it
        // reads them. Tapping distance last checks that the first order comes back.
        activity.findViewById(R.id.tvSortBonus).performClick();
        assertEquals(List.of(SHELF, DRINKS, PRICE, DISPLAY, OPEN), shown(activity));
        activity.findViewById(R.id.tvSortTime).performClick();
        assertEquals(List.of(PRICE, DISPLAY, SHELF, OPEN, DRINKS), shown(activity));
        activity.findViewById(R.id.tvSortDistance).performClick();
        assertEquals(List.of(OPEN, DISPLAY, SHELF, DRINKS, PRICE), shown(activity));
    }

    @Test
    public void pullToRefreshShowsTheServersCurrentTasks() {
        UnGrabUAListActivity activity = open("offline");
        assertEquals(5, shown(activity).size());
        Result grab = new Result();
        // The signed-in user grabs the task straight through the API, so the open screen only
        // learns of it on refresh.
        UserActivityApi.getInstance().grabUserActivity(SHELF_ID, grab);
        assertEquals("success", grab.get().getType());

        activity.onRefresh();
        // shown() is polled until the grabbed task has dropped out; the other four keep their
        // distance order.
        await(() -> shown(activity).size() == 4);
        assertEquals(List.of(OPEN, DISPLAY, DRINKS, PRICE), shown(activity));

        Result giveUp = new Result();
        // Giving the task back restores the server's state for the class's other tests, which
        // share one server. A refresh then brings the list back to five.
        UserActivityApi.getInstance().giveUpUserActivity(SHELF_ID, giveUp);
        assertEquals("success", giveUp.get().getType());
        activity.onRefresh();
        await(() -> shown(activity).size() == 5);
    }

    @Test
    public void tappingATaskOpensItsDetail() {
        UnGrabUAListActivity activity = open("offline");
        shown(activity);
        ListView list = activity.findViewById(R.id.lvUAs);
        // Lets a second pass on the clock before the tap, as AnswerScreen.later does so that a
        // debounced tap is taken.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));

        // Position 3 opens SHELF, the third task in distance order, so the tasks start at position
        // 1 of the list.
        list.performItemClick(null, 3, 0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UADetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SHELF_ID, next.getStringExtra("activity_id"));
        // An offline task opens with uAType 0; the online task in JPushReceiverTest opens with 1.
        assertEquals("opening", next.getStringExtra("status"));
        assertEquals(0, next.getIntExtra("uAType", -1));
    }
}
