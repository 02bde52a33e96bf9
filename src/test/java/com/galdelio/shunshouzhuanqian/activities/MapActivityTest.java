/*
 * Runs the home map activity against the test server, signed in as a different device in each
 * test. It checks task markers and their popup, the search panel by keyword and by address tip,
 * the daily pet check-in, the counters for tasks, messages and pending uploads, and the update
 * dialog for a newer release. openMap builds the activity, hands it a location reading at HERE and
 * runs the looper until the wanted tasks are drawn; settle then waits out camera moves and the
 * refetches they cause. Markers are tied to tasks by reading MapActivity's private uaMarkerMap and
 * markers fields by reflection. Server state is checked directly through the API singletons with
 * call.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Tip;
import com.galdelio.shunshouzhuanqian.MainLooper;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.fragments.SearchFragment;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.UAMarker;
import com.galdelio.sszq.common.entities.UnUploadFileUA;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

/** The home map against the server stand-in, as the splash opens it once the user is signed in. */
public class MapActivityTest extends ServerTestBase {
    /**
     * Task ids as the server seeds them: the shelf and price tasks lie near HERE, and DRINKS_TASK
     * is grabbed by the user in one test, where it must not appear as a marker.
     */
    private static final String SHELF_TASK = "5b0000000000000000000001";
    private static final String PRICE_TASK = "5b0000000000000000000002";
    private static final String DRINKS_TASK = "5b0000000000000000000004";
    /** The device's position: between the two sample tasks in the centre of Beijing. */
    private static final LatLng HERE = new LatLng(39.9081, 116.4040);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity under test: set by openMap and read by settle, aMap, markedTasks, state and
     * text.
     */
    private MapActivity map;

    @Before
    public void freshDevice() {
        // CoordinateConverter keeps the current location in static state, so it is reset along
        // with the preferences. The fine-location permission is granted up front.
        SpUtils.clear2();
        CoordinateConverter.setCurrentLocation(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Opens the map and hands the app's location listener the device's fix, as AMap's would. */
    private MapActivity openMap(String... tasksNearby) {
        // Creates the UserActivityApi singleton before the activity is built.
        UserActivityApi.getInstance();
        // Stores HERE as the last known position before the activity starts.
        LocationHelper.saveLastLocation(HERE);
        map = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class)).setup().get();
        // One second of main-looper time for the work the activity posts while starting.
        MainLooper.runFor(1000);
        // The reading carries province, city, district and adcode as well as coordinates; the same
        // adcode is used when the counters test asks the server for its counts.
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(HERE.latitude);
        fix.setLongitude(HERE.longitude);
        fix.setProvince("北京市");
        fix.setCity("北京市");
        fix.setDistrict("东城区");
        fix.setAdCode("110101");
        // No location SDK runs in the test, so the reading goes straight to the activity's
        // listener.
        map.onLocationChanged(fix);
        // Runs until every requested id has a marker; with no ids, containsAll is true at once.
        // The check is repeated after settle because the refetch it waits for redraws the markers.
        MainLooper.runUntil(() -> markedTasks().keySet().containsAll(Arrays.asList(tasksNearby)));
        settle();
        assertTrue(markedTasks().keySet().containsAll(Arrays.asList(tasksNearby)));
        return map;
    }

    /** Lets the camera come to rest and the tasks fetched for where it stopped be drawn. */
    private void settle() {
        // rlGettingData is visible while tasks are being fetched for the camera's position.
        View fetching = map.findViewById(R.id.rlGettingData);
        // Three rounds, each letting 700 ms pass so that a camera move can start a fetch, then
        // waiting until the loading view is gone. A single round could end between a move and the
        // fetch it starts.
        for (int i = 0; i < 3; i++) {
            MainLooper.runFor(700);
            MainLooper.runUntil(() -> fetching.getVisibility() == View.GONE);
        }
    }

    private AMap aMap() {
        return ((MapView) map.findViewById(R.id.map)).getMap();
    }

    /**
     * The task markers on the map, by the tasks they stand for. The map SDK knows where each of
     * its markers is drawn and hands a tapped one to the app; here the markers are read from the
     * screen that added them.
     */
    private Map<String, Marker> markedTasks() {
        // Builds a map from task id to marker. Every task a marker groups points to that marker,
        // so tasks of one place share one. A marker absent from uaMarkerMap would throw
        // NullPointerException here.
        Map<String, UAMarker> byMarker = state("uaMarkerMap");
        Map<String, Marker> tasks = new HashMap<>();
        for (Marker marker : this.<List<Marker>>state("markers")) {
            for (UserActivity task : byMarker.get(marker.getId()).getUserActivityList()) {
                tasks.put(task.getActivity_id(), marker);
            }
        }
        return tasks;
    }

    @SuppressWarnings("unchecked")
    private <T> T state(String name) {
        try {
            // A renamed or missing field surfaces as an AssertionError that carries the reflection
            // failure.
            java.lang.reflect.Field f = MapActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private static ErrorInfo call(java.util.function.Consumer<Result> request) {
        // Hands a fresh Result to the request and returns the ErrorInfo that get gives back once
        // the request has answered.
        Result result = new Result();
        request.accept(result);
        return result.get();
    }

    @Test
    public void nearbyTasksBecomeMarkersAndAMarkerOpensItsTask() {
        signIn("walker");
        openMap(SHELF_TASK, PRICE_TASK);
        // a marker of one place lists its tasks; a tap on one opens it
        Map<String, UAMarker> byMarker = state("uaMarkerMap");
        // Keeps a marker whose UAMarker does not mix different POIs, that is, one standing for a
        // single place; if there are several, the last one found wins.
        Marker place = null;
        for (Marker marker : markedTasks().values()) {
            if (!byMarker.get(marker.getId()).isHaveDifferentPoi()) {
                place = marker;
            }
        }
        UserActivity task = byMarker.get(place.getId()).getUserActivityList().get(0);
        // The tap goes straight to the activity's marker listener, as the map SDK would deliver
        // it. The popup that opens must list one row titled after that place's first task.
        map.onMarkerClick(place);
        MainLooper.runFor(300);
        PopupWindow popup = map.activityPopup;
        assertTrue(popup.isShowing());
        ListView rows = popup.getContentView().findViewById(R.id.lvUAs);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(task.getTitle(), ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvUAName)).getText().toString());

        // A row click starts the detail screen by its action name, with the task id as the
        // activity_id extra.
        shadowOf(rows).performItemClick(0);
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals("UADetailActivity", detail.getAction());
        assertEquals(task.getActivity_id(), detail.getStringExtra("activity_id"));
    }

    @Test
    public void theSearchPanelFindsTasksByKeywordOrAnAddressTip() {
        signIn("searcher");
        openMap(SHELF_TASK, PRICE_TASK);
        // The search address bar opens SearchFragment under MapActivity.searchFragmentTag; 500 ms
        // let the fragment transaction and its view creation run.
        map.findViewById(R.id.tvSearchAddress).performClick();
        MainLooper.runFor(500);
        SearchFragment search = (SearchFragment) map.getSupportFragmentManager().findFragmentByTag(MapActivity.searchFragmentTag);
        View panel = search.getView();
        ((EditText) panel.findViewById(R.id.etSearch)).setText("价格");
        // A keyword search redraws the markers: after settle every marked task's title contains
        // the keyword, and the price task is among them.
        panel.findViewById(R.id.ivSearch).performClick();
        settle();
        assertTrue(markedTasks().containsKey(PRICE_TASK));
        for (Marker marker : markedTasks().values()) {
            for (UserActivity task : this.<Map<String, UAMarker>>state("uaMarkerMap").get(marker.getId()).getUserActivityList()) {
                assertTrue(task.getTitle(), task.getTitle().contains("价格"));
            }
        }
        // The keyword then shows in the search-key bar, which becomes visible.
        assertEquals("价格", text(R.id.tvSearchKey));
        assertEquals(View.VISIBLE, map.findViewById(R.id.llSearchKey).getVisibility());

        // the panel again, switched to addresses: the AMap input-tip service answers the text typed
        map.findViewById(R.id.tvSearchAddress).performClick();
        MainLooper.runFor(500);
        panel = search.getView();
        // The type switch opens a popup; picking the POI entry there turns the panel's type label
        // into the address string.
        panel.findViewById(R.id.tvSearchType).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvTypePoi).performClick();
        MainLooper.runFor(100);
        assertEquals(app.getString(R.string.address), ((TextView) panel.findViewById(R.id.tvSearchType)).getText().toString());
        ((EditText) panel.findViewById(R.id.etSearch)).setText("王府井");
        Tip tip = new Tip();
        tip.setName("王府井书店");
        tip.setDistrict("北京市东城区");
        tip.setPostion(new LatLonPoint(39.9140, 116.4110));
        // The tip service's answer is handed straight to the fragment's callback, with 1000 as the
        // result code, the value the AMap services SDK reports for success.
        search.onGetInputtips(Collections.singletonList(tip), 1000);
        ListView tips = panel.findViewById(R.id.lvSearchResults);
        assertEquals(1, tips.getAdapter().getCount());

        // Picking the tip puts its name in the search-key bar and moves the camera to the tip's
        // point, checked to within 0.001 degrees.
        shadowOf(tips).performItemClick(0);
        MainLooper.runFor(1500);
        assertEquals("王府井书店", text(R.id.tvSearchKey));
        LatLng centre = aMap().getCameraPosition().target;
        assertEquals(39.9140, centre.latitude, 0.001);
        assertEquals(116.4110, centre.longitude, 0.001);
    }

    @Test
    public void thePetChecksInOnceADay() {
        signIn("daily");
        openMap(SHELF_TASK, PRICE_TASK);
        // Before checking in, the pet's label invites the daily check-in.
        assertEquals(app.getString(R.string.pet_check_in_today), text(R.id.tvPet));

        map.findViewById(R.id.ivPet).performClick();
        // The tap checks in on the server; the test waits until a dialog shows the success string
        // formatted with those three arguments.
        MainLooper.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString().equals(app.getString(R.string.check_in_success, "5", "1", "10")));
        // The server itself confirms today's check-in, so the dialog did not just appear locally.
        assertEquals(Boolean.TRUE, call(r -> ServerApi.getInstance().isCheckToday(r)).object);

        // checked in: the next tap only has the pet say something
        ShadowDialog.getLatestDialog().dismiss();
        // Once checked in, a tap only sets the pet's label to one of the pet_words strings.
        map.findViewById(R.id.ivPet).performClick();
        MainLooper.runFor(100);
        assertTrue(java.util.Arrays.asList(app.getResources().getStringArray(R.array.pet_words)).contains(text(R.id.tvPet)));
    }

    @Test
    public void theMapShowsTaskCountsUnreadMessagesAndPendingUploads() {
        signIn("busy");
        // Grabs DRINKS_TASK on the server and saves a local record of it as not yet uploaded, so
        // that the map has a grabbed task and one pending upload to show.
        assertEquals("success", call(r -> UserActivityApi.getInstance().grabUserActivity(DRINKS_TASK, r)).getType());
        UnUploadFileUA later = new UnUploadFileUA();
        later.setActivity_id(DRINKS_TASK);
        later.setType(UnUploadFileUA.UN_UPLOAD);
        later.save();

        openMap(SHELF_TASK, PRICE_TASK);
        // A task the user has grabbed is left off the map, and the pending-upload count shows 1
        // once it appears.
        assertFalse(markedTasks().containsKey(DRINKS_TASK));
        MainLooper.runUntil(() -> map.findViewById(R.id.tvUnSubmitUACount).getVisibility() == View.VISIBLE);
        assertEquals("1", text(R.id.tvUnSubmitUACount));
        // The online task count shown must equal what the server answers when the test asks it
        // directly with this adcode and number.
        JsonObject brief = (JsonObject) call(r -> ServerApi.getInstance().getCountAndFreshmanUrl("110101", 202039, r)).object;
        assertEquals(brief.get("online_task_count").getAsString(), text(R.id.tvOnlineNumber));
        // With no order task the order row stays hidden; the message hint and the waiting-upload
        // text are shown.
        assertEquals(View.GONE, map.findViewById(R.id.rlOrderTask).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.ivHintMsg).getVisibility());
        assertEquals(app.getString(R.string.have_ua_waiting_upload_file), text(R.id.tvUploading));

        // The uploading row opens the pending-uploads list and the message row opens the message
        // centre, both in the common module.
        map.findViewById(R.id.rlUploading).performClick();
        assertEquals(com.galdelio.sszq.common.activities.UnUploadFileUAsActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        map.findViewById(R.id.rlMsgCenter).performClick();
        assertEquals(com.galdelio.sszq.common.activities.MessageCenterActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerReleaseOnTheServerIsOffered() throws Exception {
        // The seed is read relative to the working directory. The replacements match exact text,
        // so the seed must spell "version_code": 1, and "update_content": "" just as written here,
        // or nothing changes and no update dialog appears.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        Path newer = Files.createTempFile("seed", ".json");
        Files.write(newer, seed.replace("\"version_code\": 1,", "\"version_code\": 202040,")
                .replace("\"update_content\": \"\"", "\"update_content\": \"Faster maps\"").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the second server take any free port; it serves the rewritten seed.
        StandInServer released = StandInServer.start(0, newer.toString());
        try {
            // Both base URLs point at the new server, and reset makes the network layer use them;
            // the sign-in that follows therefore already goes there.
            NetworkManager.setBaseUrls(released.baseUrl(), released.baseUrl());
            NetworkManager.reset();
            signIn("updater");
            openMap(SHELF_TASK, PRICE_TASK);
            // The update dialog is recognised by its progress bar. Its message is the update_app
            // string, a newline, then the release's update_content.
            MainLooper.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.pbUpdate) != null);
            assertEquals(app.getString(R.string.update_app) + "\nFaster maps",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString());
        } finally {
            // Runs even when an assertion fails, so the extra server stops and the temporary seed
            // file is removed.
            released.stop();
            Files.delete(newer);
        }
    }
}
