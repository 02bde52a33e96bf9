/*
 * Two walks through the claim entrance that OrderTaskActivity opens for a result. Robolectric does
 * not pass results between activities, so each test hands them on with receiveResult: first from
 * the claim form to the entrance, then from the entrance to the order task screen. The first test
 * claims an existing free shop after a distance warning and expects the order task to go on to
 * ShopPlaceOrderActivity. The second reports a new shop, chooses to order later, and expects it in
 * the order task's list and in the server's my_pois.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static com.galdelio.shunshouzhuanqian.activities.OrderTaskActivityTest.orderTaskIntent;
import static com.galdelio.shunshouzhuanqian.activities.OrderTaskActivityTest.shops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.activities.ShopPlaceOrderActivity;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.services.FileUploadService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Choosing a shop to claim or reporting a new one, as the order task's "claim shop" button opens it. */
public class ClaimShopEntranceActivityTest extends ServerTestBase {

    /**
     * Reads the tvMsg text of the most recent dialog, so it must be called right after the tap
     * that opens the dialog in question.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString();
    }

    @Test
    public void aFarShopWarnsBeforeTheClaimAndTheClaimGoesOnToTheOrder() {
        signIn("bob-phone");
        LocationHelper.saveLastLocation(new LatLng(39.90, 116.40)); // about 3 km from the free shop
        OrderTaskActivity orderTask = Robolectric.buildActivity(OrderTaskActivity.class, orderTaskIntent()).setup().get();
        orderTask.findViewById(R.id.tvReport).performClick();
        ShadowActivity.IntentForResult toEntrance = shadowOf(orderTask).getNextStartedActivityForResult();
        ClaimShopEntranceActivity entrance = Robolectric.buildActivity(ClaimShopEntranceActivity.class, toEntrance.intent)
                .setup().get();

        ListView list = (ListView) entrance.findViewById(R.id.lvPois);
        await(() -> shops(list).size() == 2);
        // The free shop, private_0001, is taken to sit at list position 1 when it is first in
        // shops(list) and at 2 otherwise. 3 - free then names the other shop: free 1 taps position
        // 2, and free 2 taps position 1.
        int free = shops(list).get(0).getPoi().getPoi_id().equals("private_0001") ? 1 : 2;
        list.performItemClick(null, 3 - free, 0); // the shop that may not be claimed
        assertEquals(entrance.getString(R.string.claimed_other_tip), dialogText());
        list.performItemClick(null, free, 0);
        assertEquals(entrance.getString(R.string.to_claim_tip), dialogText());
        // The warning alone starts nothing; the claim form is expected only after the dialog's
        // right button is tapped and the main looper idles.
        assertEquals(null, shadowOf(entrance).peekNextStartedActivityForResult());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult toClaim = shadowOf(entrance).getNextStartedActivityForResult();
        assertEquals(ClaimShopActivity.class.getName(), toClaim.intent.getComponent().getClassName());
        assertEquals("private_0001", ((TaskPoi) toClaim.intent.getParcelableExtra("taskPoi")).getPoi().getPoi_id());

        // what the claim form hands back when the user chooses to order now
        Intent claimed = new Intent().putExtra("isToPlaceOrder", true).putExtra("poi_name", "东四小卖部")
                .putExtra("private_poi_id", "private_0001");
        // Plays the claim form finishing with RESULT_OK; the entrance is expected to finish at
        // once, and its own result is read next.
        shadowOf(entrance).receiveResult(toClaim.intent, Activity.RESULT_OK, claimed);
        assertTrue(entrance.isFinishing());
        // The entrance's recorded result code and intent are replayed into the order task as the
        // answer to the request made by its tvReport tap.
        shadowOf(orderTask).receiveResult(toEntrance.intent, shadowOf(entrance).getResultCode(), shadowOf(entrance).getResultIntent());
        Intent order = shadowOf(orderTask).getNextStartedActivity();
        assertEquals(ShopPlaceOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("private_0001", order.getStringExtra("private_poi_id"));
        // The order screen is expected to get the shop id from the claim and the task id from the
        // order task's own intent.
        assertEquals(OrderTaskActivityTest.TASK, order.getStringExtra("activity_id"));
    }

    @Test
    public void aReportedShopReachesTheServerAndMyShops() {
        signIn("bob-phone");
        // Both the saved location and the fix lie in the shops' district here, unlike the first
        // test's point about 3 km away.
        LocationHelper.saveLastLocation(new LatLng(39.924, 116.417));
        CoordinateConverter.setCurrentLocation(ClaimShopActivityTest.fix());
        Robolectric.buildService(FileUploadService.class).create().startCommand(0, 1);
        OrderTaskActivity orderTask = Robolectric.buildActivity(OrderTaskActivity.class, orderTaskIntent()).setup().get();
        orderTask.findViewById(R.id.tvReport).performClick();
        ShadowActivity.IntentForResult toEntrance = shadowOf(orderTask).getNextStartedActivityForResult();
        ClaimShopEntranceActivity entrance = Robolectric.buildActivity(ClaimShopEntranceActivity.class, toEntrance.intent)
                .setup().get();
        entrance.findViewById(R.id.tvReport).performClick();
        Intent report = shadowOf(entrance).getNextStartedActivityForResult().intent;
        assertTrue(report.getBooleanExtra("isCreateNewPoi", false));
        // Resolved through the package manager rather than read from a component, so the check
        // holds however the report intent names its target.
        assertEquals(ClaimShopActivity.class.getName(), entrance.getPackageManager()
                .resolveActivity(report, 0).activityInfo.name);

        // The form is built on a copy of the report intent; the original is kept as the key that
        // receiveResult matches below.
        ClaimShopActivity form = Robolectric.buildActivity(ClaimShopActivity.class, new Intent(report)).setup().get();
        ((EditText) form.findViewById(R.id.etShopName)).setText("新开便利店");
        ((EditText) form.findViewById(R.id.etShopAddress)).setText("东四北大街30号");
        // Area item 0 is chosen here, and the photo answer carries the single file key front_1.
        form.findViewById(R.id.rlArea).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((GridView) form.findViewById(R.id.gvTakePhotos)).performItemClick(null, 0, 0);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("file_key_list", new ArrayList<>(Arrays.asList("front_1"))));
        form.findViewById(R.id.tvReport).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        await(() -> ClaimShopActivityTest.rightButton(form.getString(R.string.claim_now)) != null);
        // Taps the left button of the claim now dialog, ordering later; the form's result is then
        // forwarded as it stands.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLeft).performClick(); // order later
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(entrance).receiveResult(report, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(entrance.isFinishing());
        shadowOf(orderTask).receiveResult(toEntrance.intent, shadowOf(entrance).getResultCode(), shadowOf(entrance).getResultIntent());
        ListView myShops = (ListView) orderTask.findViewById(R.id.lvPois);
        // After the forwarded results, the order task's list is awaited until it shows exactly the
        // one reported shop, and the server's my_pois must agree.
        await(() -> shops(myShops).size() == 1);
        assertEquals("新开便利店", shops(myShops).get(0).getPoi().getName());
        assertEquals("新开便利店", OrderTaskActivityTest.serverPois("my_pois").get(0).getPoi().getName());
    }
}
