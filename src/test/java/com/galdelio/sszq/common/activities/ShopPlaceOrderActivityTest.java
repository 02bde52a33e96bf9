/*
 * Runs the whole order flow for a claimed shop against the test server. The user signs in, claims
 * the shop, and picks goods on the class-grouped grid with the keypad popup. The user then
 * confirms, signs on SignatureActivity and submits on ShopPlaceOrderConfirmActivity. Each
 * follow-on screen is built from the intent the previous one started, and its result is delivered
 * back by hand. Finally the server's order list must hold the counts and signature key.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.OrderContent;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.services.FileUploadService;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A salesman orders for a claimed shop, as the order task's shop list opens the order. */
public class ShopPlaceOrderActivityTest extends ServerTestBase {
    /**
     * The order task id, used both to claim the shop and as the screen's activity_id.
     */
    private static final String TASK = "5b0000000000000000000201";
    /**
     * The private shop claimed for the task. It must come back as the placed order's poi_id.
     */
    private static final String SHOP = "private_0001";

    /**
     * Reads a TextView inside the grid cell at an adapter position. That position needs a bound
     * view holder, so the grid must be laid out first.
     */
    private static String text(RecyclerView grid, int position, int id) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Taps the goods cell, keys in the count and confirms it on the keypad. */
    private static void order(ShopPlaceOrderActivity screen, RecyclerView grid, int position, int count) {
        // Tapping a goods cell opens orderPopup, whose keypad is read on the next line.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        GridView keypad = (GridView) screen.orderPopup.getContentView().findViewById(R.id.gvKeypad);
        // Keypad position count - 1 is the key for count, so 3 taps position 2. Position 11 is
        // then tapped to confirm.
        keypad.performItemClick(null, count - 1, 0);
        keypad.performItemClick(null, 11, 0);
        // Runs what the confirmation posted to the main looper, so the grid and totals are updated
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a single touch event at (x, y), with one timestamp for both down and event time and no
     * meta state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void ordersGoodsByClassSignsAndTheServerHoldsTheOrder() throws Exception {
        signIn("bob-phone");
        // Stores a last known location before the screens open.
        LocationHelper.saveLastLocation(new LatLng(39.924, 116.417));
        // Creates and starts the upload service so it is running while the order is placed.
        Robolectric.buildService(FileUploadService.class).create().startCommand(0, 1);
        Result claimed = new Result();
        UserActivityApi.getInstance().claimTaskPoi(new JSONObject().put("access_token", NetworkManager.getAccessToken())
                .put("order_task_id", TASK).put("private_poi_id", SHOP), claimed);
        assertEquals("success", claimed.get().getType());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopPlaceOrderActivity.class).putExtra("activity_id", TASK)
                .putExtra("poi_name", "东四小卖部").putExtra("updateTime", "2024-01-01T00:00:00.000Z").putExtra("private_poi_id", SHOP);
        ShopPlaceOrderActivity screen = Robolectric.buildActivity(ShopPlaceOrderActivity.class, intent).setup().get();
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.rvGoods);
        // Four items means two class title rows and two goods. The server load is asynchronous, so
        // the test waits for it.
        await(() -> grid.getAdapter().getItemCount() == 4);
        // Lets the RecyclerView bind its holders, so findViewHolderForAdapterPosition finds them.
        shadowOf(Looper.getMainLooper()).idle();

        // each class's title row comes before its goods
        int water = text(grid, 0, R.id.tvClassify).equals("饮用水") ? 1 : 3;
        // The grid holds title, goods, title, goods, in either class order. If 饮用水 heads position
        // 0, then water is 1 and tea is 3, with the tea title at 2. Otherwise water is 3 and tea
        // is 1.
        int tea = 4 - water;
        assertEquals("矿泉水 550ml", text(grid, water, R.id.tvFullName));
        assertEquals("茶饮料", text(grid, tea - 1, R.id.tvClassify));
        assertEquals("绿茶 500ml", text(grid, tea, R.id.tvFullName));
        // Confirming with nothing chosen is refused with the un_choose_any_goods toast.
        screen.findViewById(R.id.tvConfirm).performClick(); // nothing chosen yet
        assertEquals(screen.getString(R.string.un_choose_any_goods), ShadowToast.getTextOfLatestToast());

        order(screen, grid, water, 3);
        order(screen, grid, tea, 2);
        assertEquals("3", text(grid, water, R.id.tvCount));
        assertEquals(screen.getString(R.string.total_price, 1.62), ((TextView) screen.findViewById(R.id.tvTotalPrice)).getText().toString());
        // The confirm label shows the total count of the items chosen, 3 + 2 = 5.
        assertEquals(screen.getString(R.string.order_task_confirm, 5), ((TextView) screen.findViewById(R.id.tvConfirm)).getText().toString());

        // Advances the main looper's clock by one second, so anything the screen posted with up to
        // that delay runs before the confirm tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.tvConfirm).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toConfirm = shadowOf(screen).getNextStartedActivityForResult();
        ShopPlaceOrderConfirmActivity confirm = Robolectric.buildActivity(ShopPlaceOrderConfirmActivity.class, toConfirm.intent)
                .setup().get();
        // The confirmation screen loads asynchronously and lists only the two goods with a count.
        await(() -> ((RecyclerView) confirm.findViewById(R.id.rvGoods)).getAdapter().getItemCount() == 2);

        // The header's right button opens SignatureActivity for a result.
        confirm.findViewById(R.id.tvDefaultHeaderRight).performClick();
        ShadowActivity.IntentForResult toSign = shadowOf(confirm).getNextStartedActivityForResult();
        SignatureActivity sign = Robolectric.buildActivity(SignatureActivity.class, toSign.intent).setup().get();
        View pad = sign.findViewById(R.id.sp);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 80, 60);
        touch(pad, MotionEvent.ACTION_UP, 140, 40);
        sign.findViewById(R.id.tvConfirm).performClick();
        await(sign::isFinishing);
        // Keeps the key of the saved signature file, which the server's order must carry.
        String signature = shadowOf(sign).getResultIntent().getStringExtra("signatureKey");
        // Passes the signature result to the confirmation screen, as the framework would on
        // return.
        shadowOf(confirm).receiveResult(toSign.intent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());

        confirm.findViewById(R.id.tvConfirm).performClick();
        // The confirm tap asks again in a dialog, and its right button submits the order.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        await(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // When the confirmation returns RESULT_OK, the order screen finishes as well.
        shadowOf(screen).receiveResult(toConfirm.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());

        Result mine = new Result();
        UserActivityApi.getInstance().getMyOrderTaskList(0, 10, mine);
        // The newly placed order is expected first in the user's order task list.
        UserActivity placed = ((List<UserActivity>) mine.get().object).get(0);
        assertEquals(SHOP, placed.getPoi_id());
        OrderContent order = placed.getPaper().getQuestions().get(0).getOrder_content();
        // Rows keep grid order: water with 3, then tea with 2.
        assertEquals(3, order.getRows().get(0).getCount());
        assertEquals(2, order.getRows().get(1).getCount());
        assertEquals(signature, order.getOrder_signature().getKey());
    }
}
