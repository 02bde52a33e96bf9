/*
 * Covers the order-task entrance screen against the test server. placeOrder drives the API
 * directly. It claims a shop of the task, creates the order activity, sets the first goods row to
 * 3 boxes and places the order, asserting success after each step. The first test then lists the
 * order task and opens it. It switches the same list to my orders and opens the placed order in a
 * read-only confirmation screen. The second test points the network at a port with no listener and
 * expects the connection-failed toast.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OrderTaskEntranceActivityTest extends ServerTestBase {
    /**
     * The order task and the shop that placeOrder claims and orders at.
     */
    private static final String TASK = "5b0000000000000000000201";
    private static final String POI = "private_0001";

    /** The salesman claims a shop of the order task and places an order of 3 boxes at 24 cents there. */
    private static String placeOrder() throws Exception {
        Result claimed = new Result();
        UserActivityApi.getInstance().claimTaskPoi(new JSONObject().put("access_token", NetworkManager.getAccessToken())
                .put("order_task_id", TASK).put("private_poi_id", POI), claimed);
        // The claim must report success before the order activity is created for the same task and
        // shop.
        assertEquals("success", claimed.get().getType());
        Result created = new Result();
        UserActivityApi.getInstance().createOrderTaskUserActivity(TASK, POI, created);
        UserActivity order = (UserActivity) created.get().object;
        Question question = order.getPaper().getQuestions().get(0);
        // Only the first row's count changes, so the total is 3 × 0.24 = 0.72, as checked on the
        // confirmation screen.
        question.getOrder_content().getRows().get(0).setCount(3);
        Result placed = new Result();
        UserActivityApi.getInstance().placeOrder(question, TASK, POI, 0, 60000, Arrays.asList(116.417, 39.924), placed);
        assertEquals("success", placed.get().getType());
        // The returned id lets the my-orders list be matched to this order.
        return order.getActivity_id();
    }

    @Test
    public void listsOrderTasksAndMyOrdersAndOpensAPlacedOrderReadOnly() throws Exception {
        signIn("bob-phone");
        LocationHelper.saveLastLocation(new LatLng(39.92, 116.41)); // the home map's last fix
        String orderId = placeOrder();
        OrderTaskEntranceActivity entrance = Robolectric.buildActivity(OrderTaskEntranceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderTaskEntranceActivity.class)).setup().get();
        ListView list = (ListView) entrance.findViewById(R.id.lvOrders);
        // One order task is listed; position 1 is its row after the list header.
        await(() -> entrance.adapter.getCount() == 1);
        list.performItemClick(null, 1, 0);
        Intent task = shadowOf(entrance).getNextStartedActivity();
        assertEquals("OrderTaskActivity", task.getAction());
        assertEquals(TASK, task.getStringExtra("activity_id"));

        // The same list and adapter now show my orders, so the wait holds until the only row is
        // the order just placed.
        entrance.findViewById(R.id.tvMyOrder).performClick();
        await(() -> entrance.adapter.getCount() == 1
                && orderId.equals(((UserActivity) entrance.adapter.getItem(0)).getActivity_id()));
        list.performItemClick(null, 1, 0);
        Intent placed = shadowOf(entrance).getNextStartedActivity();
        // The placed order opens by explicit component, unlike the task, which opens by action.
        assertEquals(ShopPlaceOrderConfirmActivity.class.getName(), placed.getComponent().getClassName());

        // The confirmation screen is built from the very intent the entrance started, so it sees
        // the same extras.
        ShopPlaceOrderConfirmActivity confirm = Robolectric.buildActivity(ShopPlaceOrderConfirmActivity.class, placed).setup().get();
        RecyclerView goods = (RecyclerView) confirm.findViewById(R.id.rvGoods);
        await(() -> goods.getAdapter().getItemCount() == 1);
        // 3 boxes at 0.24 each gives 0.72, formatted through the same string resource.
        assertEquals(confirm.getString(R.string.total_price, 0.72),
                ((TextView) confirm.findViewById(R.id.tvTotalPrice)).getText().toString());
        // Read-only: confirm and the header's right button are hidden, and the remark cannot be
        // edited.
        assertEquals(View.GONE, confirm.findViewById(R.id.tvConfirm).getVisibility());
        assertEquals(View.GONE, confirm.findViewById(R.id.tvDefaultHeaderRight).getVisibility());
        assertFalse(confirm.findViewById(R.id.etRemark).isEnabled());
    }

    @Test
    public void aFailedLoadTellsTheConnectionFailed() throws Exception {
        signIn("bob-phone");
        String closed;
        // Binding port 0 gets a free port. Leaving the try block closes the socket, so nothing
        // listens there and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        NetworkManager.setBaseUrls(closed, closed);
        // Both base URLs point at the closed port, and reset runs before the screen makes its
        // first request.
        NetworkManager.reset();
        OrderTaskEntranceActivity entrance = Robolectric.buildActivity(OrderTaskEntranceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderTaskEntranceActivity.class)).setup().get();
        // A refused connection is reported with the conn_timeout text.
        await(() -> entrance.getString(R.string.conn_timeout).equals(ShadowToast.getTextOfLatestToast()));
    }
}
