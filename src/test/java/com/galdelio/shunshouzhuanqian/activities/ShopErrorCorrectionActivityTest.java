/*
 * Walks the shop-correction flow against the test server. The task is first fetched, stored in
 * ActivityStore and grabbed, as the detail screen would do, because ShopErrorCorrectionActivity is
 * given only the activity_id. The test then checks that reporting without a photo is refused,
 * feeds back a camera result carrying one file key, and confirms the report. Finally it verifies
 * that the screen hands off to answering and that both the local copy and the server record carry
 * the photo key and position.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.activities.CustomCameraActivity;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A task too far from its shop: the user photographs the shop and reports its position, then answers. */
public class ShopErrorCorrectionActivityTest extends ServerTestBase {
    private static final String SHELF_TASK = "5b0000000000000000000001";

    @Test
    public void photosAndPositionReachTheServerThenAnsweringGoesOn() {
        signIn("correction-device");
        // the detail screen keeps the task, then grabs it
        Result detail = new Result();
        UserActivityApi.getInstance().getUserActivityDetail(SHELF_TASK, detail);
        ActivityStore.getInstance().saveActivity((UserActivity) detail.get().object);
        Result grab = new Result();
        UserActivityApi.getInstance().grabUserActivity(SHELF_TASK, grab);
        // A failed grab stops the test here rather than at a later, less clear assertion.
        assertEquals("success", grab.get().getType());

        Intent intent = new Intent("ShopErrorCorrectionActivity").putExtra("activity_id", SHELF_TASK);
        ShopErrorCorrectionActivity activity = Robolectric.buildActivity(ShopErrorCorrectionActivity.class, intent).setup().get();
        GridView photos = activity.findViewById(R.id.gvTakePhotos);
        // The grid's adapter is set asynchronously, so clicking a cell before it exists would
        // fail.
        await(() -> photos.getAdapter() != null);

        // no photo yet: refused
        CoordinateConverter.setCurrentLocation(ClaimShopActivityTest.fix());
        activity.findViewById(R.id.tvReport).performClick();
        assertEquals(activity.getString(R.string.must_take_one_photo), ShadowToast.getTextOfLatestToast());

        // Tapping the first cell asks CustomCameraActivity for a result. The test answers with a
        // file_key_list holding one key, in the form the camera returns it.
        photos.performItemClick(null, 0, 0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomCameraActivity.class.getName(), camera.getComponent().getClassName());
        Intent shot = new Intent().putStringArrayListExtra("file_key_list", new ArrayList<>(Arrays.asList("shop_1700000000000")));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, shot);
        // Lets the work posted after the camera result run before the report tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.tvReport).performClick();
        // tvRight confirms the report dialog, which sends the photo keys and the position taken
        // from the fix set above.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();

        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("AnswerActivity", next.getAction());
        assertEquals(SHELF_TASK, next.getStringExtra("activity_id"));
        // A default of true makes the check fail if the isPreview extra is missing, so the
        // answering screen must be opened explicitly out of preview.
        assertFalse(next.getBooleanExtra("isPreview", true));
        // Both the ActivityStore copy and the server record must show the submitted position.
        assertTrue(ActivityStore.getInstance().getActivity(SHELF_TASK).is_submit_poi());
        Result stored = new Result();
        UserActivityApi.getInstance().getUserActivityDetail(SHELF_TASK, stored);
        UserActivity onServer = (UserActivity) stored.get().object;
        assertTrue(onServer.is_submit_poi());
        assertEquals(Arrays.asList("shop_1700000000000"), onServer.getUser_submit_poi_info().getHeader_photos());
        assertEquals(Arrays.asList(116.417, 39.924), onServer.getUser_submit_poi_info().getLocation());
    }
}
