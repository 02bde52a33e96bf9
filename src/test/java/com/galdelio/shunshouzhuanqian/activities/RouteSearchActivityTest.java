/*
 * Tests planning a driving route through tasks picked in the route bar of the task list. The
 * device grabs three seeded tasks and is given a position, the price task is unpicked, and the
 * intent the list then starts is used to build RouteSearchActivity. ShadowRouteSearch replaces the
 * route search SDK and keeps its listener and query in static fields. The test uses them to check
 * the query and to deliver a two-step DriveRouteResult, then reads the step markers and a task
 * marker off the map.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.maps2d.model.LatLng;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Route planning for the tasks picked through my task list's route bar. The search SDK can't reach
 * its server here: its query is kept and the test answers it through the activity's listener, as
 * the SDK would.
 */
@Config(shadows = RouteSearchActivityTest.ShadowRouteSearch.class)
public class RouteSearchActivityTest extends ServerTestBase {

    @Test
    public void drivingRouteThroughThePickedTasksIsPlannedNearestFirstAndDrawn() {
        signIn("route-device");
        // Each grab is waited for, so all three tasks exist on the server before the list loads.
        for (String id : new String[]{"5b0000000000000000000003", "5b0000000000000000000001", "5b0000000000000000000002"}) {
            Result grabbed = new Result();
            UserActivityApi.getInstance().grabUserActivity(id, grabbed);
            grabbed.get();
        }
        // A location fix, as the home map keeps it.
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(39.90);
        fix.setLongitude(116.40);
        // Sets both the current location and the saved last position, as the home map keeps them.
        CoordinateConverter.setCurrentLocation(fix);
        LocationHelper.saveLastLocation(new LatLng(39.90, 116.40));
        MyUAListActivity myTasks = Robolectric.buildActivity(MyUAListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyUAListActivity.class)).setup().get();
        await(() -> MyUAListActivityTest.titles(myTasks).size() == 3);

        // The route bar makes the tasks in progress pickable, all picked; the price task is left out.
        myTasks.findViewById(R.id.tvRoute).performClick();
        ListView list = (ListView) myTasks.findViewById(R.id.lvUAs);
        // The price task's row position is its title index plus 1, since the list's first row is
        // not a task; clicking it unpicks that task from the route bar's all-picked list.
        int price = MyUAListActivityTest.titles(myTasks).indexOf("门店价格调查") + 1;
        list.performItemClick(list.getChildAt(price), price, 0);
        // The driving option in the route popup starts planning; idle runs it, and the started
        // intent must carry the 2 picked tasks.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tvRouteDrive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent planning = shadowOf(myTasks).getNextStartedActivity();
        assertEquals(2, planning.getParcelableArrayListExtra("activities").size());

        // Building the screen with that intent issues the query, which the shadow keeps.
        RouteSearchActivity screen = Robolectric.buildActivity(RouteSearchActivity.class, planning).setup().get();

        // One query from the position to the farthest task, through the nearer one.
        RouteSearch.DriveRouteQuery query = ShadowRouteSearch.driveQuery;
        // From the position at 39.90, 116.40, the task at 39.9087, 116.4105 is nearer than the one
        // at 39.99, 116.48. The query therefore ends at the far task and passes the near one.
        LatLonPoint near = new LatLonPoint(39.9087, 116.4105);
        LatLonPoint far = new LatLonPoint(39.99, 116.48);
        assertEquals(far, query.getFromAndTo().getTo());
        assertEquals(Arrays.asList(near), query.getPassedByPoints());

        // A two-step path whose polylines join start to near and near to far, delivered through
        // the kept listener with the SDK's success code.
        DriveRouteResult result = new DriveRouteResult();
        result.setStartPos(query.getFromAndTo().getFrom());
        result.setTargetPos(far);
        DrivePath path = new DrivePath();
        path.setSteps(Arrays.asList(step("Head east", query.getFromAndTo().getFrom(), near), step("Turn north", near, far)));
        result.setPaths(Arrays.asList(path));
        ShadowRouteSearch.listener.onDriveRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);

        AMap map = ((MapView) screen.findViewById(R.id.routeMap)).getMap();
        List<String> titles = new ArrayList<>();
        // Collects the titles of all markers on the map, both those for the route steps and those
        // for the tasks.
        for (Marker marker : map.getMapScreenMarkers()) {
            titles.add(marker.getTitle());
        }
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Head east", "Turn north")));
        // Each task has its marker, named by its shop and address.
        assertTrue(titles.toString(), titles.contains("王府井超市\n北京市东城区王府井大街1号"));
    }

    private static DriveStep step(String instruction, LatLonPoint from, LatLonPoint to) {
        // A step with one instruction and a two-point polyline, enough for the screen to draw and
        // mark it.
        DriveStep step = new DriveStep();
        step.setInstruction(instruction);
        step.setPolyline(Arrays.asList(from, to));
        return step;
    }

    /** The search SDK without its server: keeps the listener and the query it is asked. */
    @Implements(RouteSearch.class)
    public static class ShadowRouteSearch {
        /**
         * Static so the test body can reach what the activity's instance received; both keep their
         * last values until set again.
         */
        static RouteSearch.OnRouteSearchListener listener;
        static RouteSearch.DriveRouteQuery driveQuery;

        /**
         * An empty constructor, so none of the SDK's own setup runs.
         */
        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected void setRouteSearchListener(RouteSearch.OnRouteSearchListener l) {
            // Keeps the activity's listener so the test can answer the query through it.
            listener = l;
        }

        @Implementation
        protected void calculateDriveRouteAsyn(RouteSearch.DriveRouteQuery query) {
            // Keeps the query instead of sending it; no answer comes until the test delivers one.
            driveQuery = query;
        }
    }
}
