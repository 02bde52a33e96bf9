/*
 * Claims the first shop of an order task through ClaimShopActivity and checks the outcome on both
 * ends. The test starts the upload service, sets the location fix and fetches the shop from
 * all_pois. It opens the form with the task id and shop as extras, picks an area, and answers the
 * camera request with one file key. It then reports, confirms, and taps claim now once that dialog
 * shows. It expects an OK result asking to place an order for the shop, and the shop in my_pois
 * with the photo key and chosen size.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.activities.CustomCameraActivity;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.services.FileUploadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A salesman claims a shop of an order task, as the claim entrance opens the form. */
public class ClaimShopActivityTest extends ServerTestBase {
    private static final String ORDER_TASK = "5b0000000000000000000201";

    @Test
    @SuppressWarnings("unchecked")
    public void theClaimWithItsPhotoReachesTheServer() {
        signIn("bob-phone");
        // the upload service the app starts at launch, and the location fix the app keeps
        Robolectric.buildService(FileUploadService.class).create().startCommand(0, 1);
        CoordinateConverter.setCurrentLocation(fix());
        TaskPoi shop = ((List<TaskPoi>) pois("all_pois").object).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClaimShopActivity.class);
        intent.putExtra("activity_id", ORDER_TASK);
        intent.putExtra("taskPoi", shop);
        ClaimShopActivity activity = Robolectric.buildActivity(ClaimShopActivity.class, intent).setup().get();

        // The area dialog is the latest one shown; choosing its item at position 1 is what the
        // size description asserted at the end must match.
        activity.findViewById(R.id.rlArea).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ((GridView) activity.findViewById(R.id.gvTakePhotos)).performItemClick(null, 0, 0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera's answer is built by hand: an OK result whose file_key_list holds one key,
        // the same key the server is later expected to store as the header photo.
        Intent shot = new Intent().putStringArrayListExtra("file_key_list", new ArrayList<>(Arrays.asList("front_1700000000000")));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, shot);

        activity.findViewById(R.id.tvReport).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        // The wait ends only when the latest dialog's right button reads claim now, which
        // rightButton checks on each poll.
        await(() -> rightButton(activity.getString(R.string.claim_now)) != null);
        rightButton(activity.getString(R.string.claim_now)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("isToPlaceOrder", false));
        assertEquals(shop.getPoi().getPoi_id(), result.getStringExtra("private_poi_id"));
        TaskPoi claimed = ((List<TaskPoi>) pois("my_pois").object).get(0);
        assertEquals(shop.getPoi().getPoi_id(), claimed.getPoi().getPoi_id());
        assertEquals(Arrays.asList("front_1700000000000"), claimed.getPoi().getHeader_photos());
        assertEquals("15-50平方米", claimed.getPoi().getSize_description());
    }

    /** The latest dialog's right button when it reads so. */
    static TextView rightButton(String text) {
        // Returns null both when the dialog has no right button and when its text differs, so
        // await can poll on it.
        TextView right = ShadowDialog.getLatestDialog().findViewById(R.id.tvRight);
        return right != null && text.equals(right.getText().toString()) ? right : null;
    }

    private static com.galdelio.sszq.common.entities.ErrorInfo pois(String type) {
        Result result = new Result();
        // Queries the order task's shops of the given type near latitude 39.92, longitude 116.41;
        // the result's object holds the list that callers cast to List<TaskPoi>.
        UserActivityApi.getInstance().getOrderTaskPois(type, ORDER_TASK, 39.92, 116.41, 0, -1, null, result);
        return result.get();
    }

    /** A fix in the shops' district, as the location SDK reports it. */
    static AMapLocation fix() {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(39.924);
        fix.setLongitude(116.417);
        fix.setAccuracy(20);
        fix.setAdCode("110101");
        fix.setProvince("北京市");
        fix.setCity("北京市");
        fix.setDistrict("东城区");
        fix.setAddress("东四北大街10号");
        return fix;
    }
}
