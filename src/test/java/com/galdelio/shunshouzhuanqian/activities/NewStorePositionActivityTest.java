/*
 * Checks finding a new shop for a template task. The screen shows nearby private shops as markers,
 * a tapped shop shows its name on a card, and reporting the position grabs the task on the server
 * and then opens answering. The template is saved in ActivityStore first, as the detail screen
 * would do. The screen gets the location reading from ClaimShopActivityTest.fix(), and afterwards
 * the grabbed task's adcode and answer location are checked on the server.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.entities.Poi;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Finding a new shop: nearby private shops, then reporting the position grabs the task and answering starts. */
public class NewStorePositionActivityTest extends ServerTestBase {
    private static final String TEMPLATE = "5b0000000000000000000101";

    @Test
    public void reportingThePositionGrabsTheTaskAndOpensAnswering() {
        signIn("new-store-device");
        // the detail screen keeps the task before opening this screen
        Result detail = new Result();
        UserActivityApi.getInstance().getUserActivityTemplateDetail(TEMPLATE, detail);
        // The screen reads the task from ActivityStore, so it has to be there before the screen is
        // built.
        ActivityStore.getInstance().saveActivity((UserActivity) detail.get().object);

        // Started by its action name with the template id, as the detail screen sends it.
        Intent intent = new Intent("NewStorePositionActivity").putExtra("activity_id", TEMPLATE);
        NewStorePositionActivity activity = Robolectric.buildActivity(NewStorePositionActivity.class, intent).setup().get();
        activity.onLocationChanged(ClaimShopActivityTest.fix());
        MapView map = activity.findViewById(R.id.map);
        // the user zooms out to see the shops around
        map.getMap().moveCamera(CameraUpdateFactory.zoomTo(13));
        await(() -> map.getMap().getMapScreenMarkers().size() == 3);
        Marker shop = map.getMap().getMapScreenMarkers().stream().filter(m -> m.getObject() instanceof Poi)
                .filter(m -> ((Poi) m.getObject()).getPoi_id().equals("private_0102")).findFirst().get();
        // The card shows the tapped shop's name in tvAddress. It is dismissed so that the report's
        // dialog becomes the latest one.
        activity.onMarkerClick(shop);
        View card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("南池子水果店", ((TextView) card.findViewById(R.id.tvAddress)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        activity.findViewById(R.id.tvReport).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        // the grabbed task is fetched 15 s after the grab
        await(() -> {
            // Each poll advances the main looper by one second, so the 15 s wait after the grab
            // elapses over about 15 polls before the screen finishes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return activity.isFinishing();
        });

        Result grabbed = new Result();
        // The server keeps the reported adcode and the answer location, listed longitude first.
        UserActivityApi.getInstance().getGrabbedResult(TEMPLATE, grabbed);
        UserActivity task = (UserActivity) grabbed.get().object;
        assertEquals("110101", task.getFind_poi_adcode());
        assertEquals(Arrays.asList(116.417, 39.924), task.getAnswer_location());
        // Finishing starts AnswerActivity for the grabbed task's id, which the server's grab
        // result supplies.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnswerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(task.getActivity_id(), next.getStringExtra("activity_id"));
    }
}
