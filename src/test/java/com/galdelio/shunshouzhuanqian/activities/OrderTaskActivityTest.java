/*
 * Drives the order task screen for one seeded task. After the signed-in device claims a private
 * shop on the server, the list holds only that shop and a row opens ordering. The map mode shows
 * the shop as a marker, and swiping its row to give it up removes it from the list and from the
 * server. orderTaskIntent, serverPois and the list version of shops are package-visible for reuse;
 * touch builds raw touch events so the swipe menu opens by a real drag.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.activities.ShopPlaceOrderActivity;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A salesman's own shops of an order task, as the order task list opens them. */
public class OrderTaskActivityTest extends ServerTestBase {
    static final String TASK = "5b0000000000000000000201";
    static final String SHOP = "private_0001";

    /** What the order task list sends for the seeded order task. */
    static Intent orderTaskIntent() {
        // An implicit intent limited to this package, carrying the task id and an update time, as
        // the order task list sends it.
        return new Intent("OrderTaskActivity").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("activity_id", TASK).putExtra("updateTime", "2024-01-01T00:00:00.000Z");
    }

    @SuppressWarnings("unchecked")
    static List<TaskPoi> serverPois(String type) {
        Result result = new Result();
        // Asks the server for this task's shops of the given type around a fixed point, with the
        // remaining arguments as shown, and waits for the answer.
        UserActivityApi.getInstance().getOrderTaskPois(type, TASK, 39.92, 116.41, 0, -1, null, result);
        return (List<TaskPoi>) result.get().object;
    }

    private static void touch(View view, int action, float x, float y) {
        // Each event is stamped with the current uptime as both its down time and its event time;
        // metaState is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void listsMyShopsShowsThemOnTheMapOrdersAndGivesOneUp() throws Exception {
        signIn("bob-phone");
        LocationHelper.saveLastLocation(new LatLng(39.924, 116.417)); // the home map's last fix
        Result claimed = new Result();
        // Claims SHOP for TASK with the stored access token; the claim must succeed before the
        // screen opens.
        UserActivityApi.getInstance().claimTaskPoi(new JSONObject().put("access_token", NetworkManager.getAccessToken())
                .put("order_task_id", TASK).put("private_poi_id", SHOP), claimed);
        assertEquals("success", claimed.get().getType());
        OrderTaskActivity screen = Robolectric.buildActivity(OrderTaskActivity.class, orderTaskIntent()).setup().get();

        // the list holds my shop only
        ListView list = (ListView) screen.findViewById(R.id.lvPois);
        await(() -> shops(list).size() == 1);
        assertEquals("东四小卖部", shops(list).get(0).getPoi().getName());
        // Position 1 is the shop: position 0 is the pull header, which shops skips. The click
        // starts ordering with the shop's id and name.
        list.performItemClick(null, 1, 0);
        Intent order = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShopPlaceOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(SHOP, order.getStringExtra("private_poi_id"));
        assertEquals("东四小卖部", order.getStringExtra("poi_name"));

        // the map: my shop is a marker there
        screen.findViewById(R.id.tvMapMode).performClick();
        // Runs the work posted by the mode switch, then polls until the map holds one TaskPoi
        // marker, the claimed shop.
        shadowOf(Looper.getMainLooper()).idle();
        AMap map = ((MapView) screen.findViewById(R.id.map)).getMap();
        await(() -> shops(map).size() == 1);
        assertEquals(SHOP, shops(map).get(0).getPoi().getPoi_id());

        // back to the list, swipe the row open and give the shop up
        screen.findViewById(R.id.tvMyShop).performClick();
        // The list is measured and laid out at 480 by 800 so that its rows have positions the
        // touch events can hit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        // A drag from x 400 to x 100 across the row's vertical middle, 300 px leftwards, opens the
        // swipe menu; a positive scrollX shows that it opened.
        touch(list, MotionEvent.ACTION_DOWN, 400, y);
        touch(list, MotionEvent.ACTION_MOVE, 300, y);
        touch(list, MotionEvent.ACTION_MOVE, 100, y);
        touch(list, MotionEvent.ACTION_UP, 100, y);
        assertTrue(row.getScrollX() > 0);
        // In the opened row, child 1 is the menu and its first child the give-up button.
        TextView giveUp = (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        assertEquals(screen.getString(R.string.give_up), giveUp.getText().toString());
        giveUp.performClick();
        // Confirming must empty the list and leave the server with no shops of type my_pois.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        await(() -> shops(list).isEmpty());
        assertTrue(serverPois("my_pois").isEmpty());
    }

    /** The shops a list shows, below its pull header. */
    static List<TaskPoi> shops(ListView list) {
        List<TaskPoi> shops = new ArrayList<>();
        // The adapter's count includes the pull header; only TaskPoi items are collected.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof TaskPoi) {
                shops.add((TaskPoi) list.getAdapter().getItem(i));
            }
        }
        return shops;
    }

    private static List<TaskPoi> shops(AMap map) {
        List<TaskPoi> shops = new ArrayList<>();
        // Markers whose object is not a TaskPoi are skipped.
        for (Marker marker : map.getMapScreenMarkers()) {
            if (marker.getObject() instanceof TaskPoi) {
                shops.add((TaskPoi) marker.getObject());
            }
        }
        return shops;
    }
}
