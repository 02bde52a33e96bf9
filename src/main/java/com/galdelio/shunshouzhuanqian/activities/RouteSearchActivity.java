/*
 * Plans and draws a map route from the user's current position through every activity passed in
 * the intent, using the AMap route search service. readIntent reads the activities, the starting
 * mode and the current location. setupMapAndSearch wires the map and one shared search listener.
 * updateTypeIcons highlights the chosen mode and starts a new search; loadData calls it once, and
 * each mode tap calls it again. Driving sends one query with waypoints. Bus, walk and ride send
 * one query per segment, and completedCount tallies their callbacks until all segments are back. A
 * segment that fails is drawn as a straight line by drawSegment.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.route.BusRouteOverlay;
import com.galdelio.shunshouzhuanqian.route.DriveRouteOverlay;
import com.galdelio.shunshouzhuanqian.route.RideRouteOverlay;
import com.galdelio.shunshouzhuanqian.route.WalkRouteOverlay;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RouteSearchActivity extends SSZQBaseActivity {
	
	/**
	 * Intent extra key holding one of the TYPE_ codes; when it is absent, readIntent falls back to
	 * TYPE_DRIVE.
	 */
	public static final String ROUTE_TYPE_KEY = "routeType";
	
	public static final int TYPE_DRIVE = 1;
	public static final int TYPE_BUS = 2;;
	public static final int TYPE_RIDE = 3;;
	public static final int TYPE_WALK = 4;;
	
	/**
	 * Each activity's POI location list is read as longitude at index 0 and latitude at index 1,
	 * as every LatLng built below shows. searchDrive reorders this list in place. Both searches
	 * write distanceIndex and prevIndex onto its elements, and addMarkers and drawSegment read
	 * them back.
	 */
	private List<UserActivity> activities;
	
	@Override
	public void readIntent() {
		// Created here because startSearch shows this dialog and the search callbacks dismiss it.
		loadingDialog = new LoadingDialog(this);
		activities = getIntent().getParcelableArrayListExtra("activities");
		if(activities == null || activities.size() < 1){
			finish();
		}
		selectedRouteType = getIntent().getIntExtra(ROUTE_TYPE_KEY, TYPE_DRIVE);
		// The route always starts at the position LocationHelper reports when the screen opens,
		// not at any activity.
		LatLng start = LocationHelper.getCurrentLatLng();
		if(start == null){
			finish();
		}else{
			startPoint = new LatLonPoint(start.latitude, start.longitude);
		}
	}
	private LatLonPoint startPoint;
	private LatLonPoint endPoint;
	/**
	 * Driving waypoints: every distance-sorted activity except the last one, which becomes
	 * endPoint.
	 */
	private List<LatLonPoint> waypoints;
	/**
	 * Current mode as a TYPE_ code; startSearch, searchSegments and updateTypeIcons all branch on
	 * it.
	 */
	private int selectedRouteType;

	TextView backText;
	MapView mapView;
	RelativeLayout driveLayout;
	RelativeLayout busLayout;
	RelativeLayout walkLayout;
	RelativeLayout rideLayout;
	ImageView driveIcon;
	ImageView busIcon;
	ImageView walkIcon;
	ImageView rideIcon;
	@Override
	public void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.act_route_search);
		
		backText = (TextView)findViewById(R.id.tvBack);
		backText.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				finish();
			}
		});
		mapView = (MapView)findViewById(R.id.routeMap);
		// MapView needs the activity lifecycle forwarded to it: onCreate here, and onResume and
		// onPause in the overrides below.
		mapView.onCreate(savedInstanceState);
		
		driveLayout = (RelativeLayout)findViewById(R.id.rlDrive);
		driveLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Only a real change of mode calls updateTypeIcons, which clears the map and
				// searches again; tapping the active mode does nothing.
				if(selectedRouteType!=TYPE_DRIVE){
					selectedRouteType = TYPE_DRIVE;
					updateTypeIcons();
				}
			}
		});
		busLayout = (RelativeLayout)findViewById(R.id.rlBus);
		busLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				if(selectedRouteType!=TYPE_BUS){
					selectedRouteType = TYPE_BUS;
					updateTypeIcons();
				}
			}
		});
		walkLayout = (RelativeLayout)findViewById(R.id.rlWalk);
		walkLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				if(selectedRouteType!=TYPE_WALK){
					selectedRouteType = TYPE_WALK;
					updateTypeIcons();
				}
			}
		});
		rideLayout = (RelativeLayout)findViewById(R.id.rlRide);
		rideLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				if(selectedRouteType!=TYPE_RIDE){
					selectedRouteType = TYPE_RIDE;
					updateTypeIcons();
				}
			}
		});
		
		driveIcon = (ImageView)findViewById(R.id.ivRouteDrive);
		busIcon = (ImageView)findViewById(R.id.ivRouteBus);
		walkIcon = (ImageView)findViewById(R.id.ivRouteWalk);
		rideIcon = (ImageView)findViewById(R.id.ivRouteRide);
		
		// The map and the route listener must exist before loadData triggers the first search.
		setupMapAndSearch();
	}
	@Override
	public void loadData() {
		// Paints the initial mode icon and, through startSearch, runs the first route search.
		updateTypeIcons();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	
	
	private AMap map;
	private RouteSearch routeSearch;
	/**
	 * Marker whose info window is open, so that at most one window is open at a time.
	 */
	private Marker selectedMarker;
	/**
	 * Number of segment callbacks received in the current bus, walk or ride search. When it equals
	 * activities.size(), the last segment has arrived, and it is reset to 0. The driving callback
	 * never changes it.
	 */
	private int completedCount;
	private void setupMapAndSearch() {
		// The map and its listeners are set up only once, but a new RouteSearch and listener
		// replace the old ones on every call.
		if (map == null) {
			map = mapView.getMap();
			map.setOnMapClickListener(new AMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					if(selectedMarker != null && selectedMarker.isInfoWindowShown()){
						selectedMarker.hideInfoWindow();
					}
				}
			});
			map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					if(selectedMarker != null && selectedMarker.isInfoWindowShown()){
						selectedMarker.hideInfoWindow();
					}
					marker.showInfoWindow();
					selectedMarker = marker;
					// Returning false leaves the click unconsumed, so the map's default marker
					// handling still runs.
					return false;
				}
			});
		}

		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
			@Override
			public void onBusRouteSearched(BusRouteResult result, int errorCode) {
				// The count is raised before the result is checked, so failed segments also count
				// toward completion and drawSegment sees this callback's number.
				completedCount++;
				if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
					if (result != null && result.getPaths() != null) {
						if (result.getPaths().size() > 0) {
							// Only the first suggested path of each segment is drawn.
							final BusPath busPath = result.getPaths().get(0);
							BusRouteOverlay routeOverlay = new BusRouteOverlay(context, map, 
									busPath, result.getStartPos(),
									result.getTargetPos());
							// removeFromMap is called only for the first segment callback; later
							// overlays are added on top of those already drawn.
							if(completedCount == 1){
								routeOverlay.removeFromMap();
							}
							routeOverlay.addToMap();
						}
					} else {
						drawSegment();
					}
				} else {
					drawSegment();
				}
				// After the last segment: dismiss the dialog, reset the counter, place markers,
				// and fit the camera to the start and every activity with 50 px padding.
				if(completedCount == activities.size()){
					loadingDialog.dismiss();
					completedCount = 0;
					addMarkers();
					LatLngBounds.Builder builder = LatLngBounds.builder();
					builder.include(new LatLng(startPoint.getLatitude(),
							startPoint.getLongitude()));
					for(UserActivity activity:activities){
						builder.include(new LatLng(activity.getPoi()
								.getLocation().get(1), activity.getPoi().getLocation().get(0)));
					}
					LatLngBounds bounds = builder.build();
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
				}
			}
			
			@Override
			public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
				// Driving sends one query, so the first callback ends the loading state.
				loadingDialog.dismiss();
				if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
					if (result != null && result.getPaths() != null) {
						final DrivePath drivePath = result.getPaths().get(0);
						DriveRouteOverlay drivingRouteOverlay = new DriveRouteOverlay(context, map, 
								drivePath, result.getStartPos(),
								result.getTargetPos(), waypoints);
						drivingRouteOverlay.setNodeIconVisibility(true);
						drivingRouteOverlay.setColorfulLine(true);
						drivingRouteOverlay.removeFromMap();
						drivingRouteOverlay.addToMap();
						// The camera is fitted to the route overlay, and markers are added
						// afterwards so they sit above the route lines.
						drivingRouteOverlay.zoomToSpan();
						addMarkers();
					} else {
						drawSegment();
					}
				} else {
					drawSegment();
				}
			}
			
			@Override
			public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
				completedCount++;
				if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
					if (result != null && result.getPaths() != null) {
						final WalkPath walkPath = result.getPaths().get(0);
						WalkRouteOverlay routeOverlay = new WalkRouteOverlay(context, map, 
								walkPath, result.getStartPos(),
								result.getTargetPos());
						if(completedCount == 1){
							routeOverlay.removeFromMap();
						}
						routeOverlay.addToMap();
					} else {
						drawSegment();
					}
				} else {
					drawSegment();
				}
				if(completedCount == activities.size()){
					loadingDialog.dismiss();
					completedCount = 0;
					addMarkers();
					LatLngBounds.Builder builder = LatLngBounds.builder();
					builder.include(new LatLng(startPoint.getLatitude(),
							startPoint.getLongitude()));
					for(UserActivity activity:activities){
						builder.include(new LatLng(activity.getPoi()
								.getLocation().get(1), activity.getPoi().getLocation().get(0)));
					}
					LatLngBounds bounds = builder.build();
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
				}
			}
			
			@Override
			public void onRideRouteSearched(RideRouteResult result, int errorCode) {
				completedCount++;
				if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
					if (result != null && result.getPaths() != null) {
						final RidePath ridePath = result.getPaths().get(0);
						RideRouteOverlay routeOverlay = new RideRouteOverlay(context, map,
								ridePath, result.getStartPos(),
								result.getTargetPos());
						if(completedCount == 1){
							routeOverlay.removeFromMap();
						}
						routeOverlay.addToMap();
					} else {
						drawSegment();
					}
				} else {
					drawSegment();
				}
				if(completedCount == activities.size()){
					loadingDialog.dismiss();
					completedCount = 0;
					addMarkers();
					LatLngBounds.Builder builder = LatLngBounds.builder();
					builder.include(new LatLng(startPoint.getLatitude(),
							startPoint.getLongitude()));
					for(UserActivity activity:activities){
						builder.include(new LatLng(activity.getPoi()
								.getLocation().get(1), activity.getPoi().getLocation().get(0)));
					}
					LatLngBounds bounds = builder.build();
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
				}
			}
		});
	}
	
	
	/**
	 * Adds one start marker plus one numbered marker per activity. startSearch has already cleared
	 * the map, so these are added once per search.
	 */
	private void addMarkers(){
		map.addMarker(new MarkerOptions().position(CoordinateConverter.toLatLng(startPoint))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.start))
				.title("起点"));
		for(UserActivity activity:activities){
			View markerViewAct = LayoutInflater.from(this).inflate(
					R.layout.view_offline_ua_marker, null);
			markerViewAct.findViewById(R.id.tvMarker).setBackgroundResource(R.drawable.ic_have_diff_poi);
			((TextView)markerViewAct.findViewById(R.id.tvMarker)).setText(""+activity.distanceIndex);
			MarkerOptions option = new MarkerOptions();
			BitmapDescriptor icon1 = BitmapDescriptorFactory
					.fromView(markerViewAct);
			// The title, name and address on two lines, is what the info window shows when the
			// marker is tapped.
			map.addMarker(option
					.position(
							new LatLng(activity.getPoi()
									.getLocation().get(1), activity.getPoi().getLocation().get(0)))
					.icon(icon1)
					.title(activity.getPoi()
							.getName()
							+ "\n"
							+ activity.getPoi()
									.getAddress()));
		}
	}
	
	/**
	 * Resets all four icons to the 02 drawables, then switches only the selected mode to its 01
	 * drawable, so exactly one looks active.
	 */
	private void updateTypeIcons(){
		driveIcon.setBackgroundResource(R.drawable.car02);
		busIcon.setBackgroundResource(R.drawable.bus02);;
		walkIcon.setBackgroundResource(R.drawable.walk02);;
		rideIcon.setBackgroundResource(R.drawable.bike02);;
		switch (selectedRouteType) {
		case TYPE_DRIVE:
			driveIcon.setBackgroundResource(R.drawable.car01);
			break;
		case TYPE_BUS:
			busIcon.setBackgroundResource(R.drawable.bus01);
			break;
		case TYPE_WALK:
			walkIcon.setBackgroundResource(R.drawable.walk01);
			break;
		case TYPE_RIDE:
			rideIcon.setBackgroundResource(R.drawable.bike01);
			break;
		default:
			break;
		}
		// Every icon refresh also restarts the route search, so this method is the single entry
		// point for searching.
		startSearch();
	}

	
	private void startSearch(){
		//清楚所有overlay
		map.clear();
		// The dialog stays up until a route callback dismisses it.
		loadingDialog.show();
		switch (selectedRouteType) {
		case TYPE_DRIVE:
			searchDrive();
			break;
		case TYPE_BUS:
		case TYPE_WALK:
		case TYPE_RIDE:
			searchSegments();
			break;
		default:
			break;
		}
	}
	
	private void searchDrive(){
		// Sorts ascending by straight-line distance from the start. The comparator returns 1 when
		// o1 is farther and -1 otherwise, so it never reports two activities as equal.
		Collections.sort(activities, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				UserActivity a1 = (UserActivity)o1;
				UserActivity a2 = (UserActivity)o2;
				LatLng p1 = new LatLng(a1.getPoi()
						.getLocation().get(1), a1.getPoi().getLocation().get(0));
				LatLng p2 = new LatLng(a2.getPoi()
						.getLocation().get(1), a2.getPoi().getLocation().get(0));
				return (double) AMapUtils.calculateLineDistance(
						CoordinateConverter.toLatLng(startPoint), p1) - AMapUtils.calculateLineDistance(
								CoordinateConverter.toLatLng(startPoint), p2) > 0 ? 1 : -1;
			}
		});
		// Numbers the sorted activities 1..n; for example, activities at 2 km, 5 km and 1 km
		// become 2, 3 and 1.
		int idx = 0;
		for(UserActivity activity:activities){
			idx++;
			activity.distanceIndex = idx;
		}
		// The farthest activity is the driving destination.
		List<Double> point = activities.get(activities.size()-1).getPoi().getLocation();
		endPoint = new LatLonPoint(point.get(1), point.get(0));
		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
		// With 3 sorted activities, the first two become waypoints and the third is endPoint. With
		// one activity, this block is skipped and waypoints is not reassigned.
		if(activities.size() > 1){
			List<UserActivity> wayActs = new ArrayList<UserActivity>();
			wayActs.addAll(activities);
			wayActs.remove(activities.size()-1);
			waypoints = new ArrayList<LatLonPoint>();
			for(UserActivity activity:wayActs){
				LatLonPoint p = new LatLonPoint(activity.getPoi().getLocation().get(1), activity.getPoi().getLocation().get(0));
				waypoints.add(p);
			}
		}
		// Default driving strategy with the waypoints, no avoid areas and an empty avoid-road
		// name; the result arrives in onDriveRouteSearched.
		RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
				fromAndTo, RouteSearch.DrivingDefault, waypoints, null, "");
		routeSearch.calculateDriveRouteAsyn(query);
	}
	
	//按与起点的距离排序，逐段规划路线
	private void searchSegments(){
		List<UserActivity> copyActs = new ArrayList<UserActivity>();
		copyActs.addAll(activities);
		LatLonPoint prePoint = startPoint;
		int prePointIdx = -1;
		// Each pass picks one remaining activity, fires an asynchronous query from the previous
		// point to it, and removes it. Queries are sent back to back without waiting for results.
		while(copyActs.size() > 0){
			UserActivity nearActivity = null;
			// -1 marks that no candidate has been measured yet, so the first activity is always
			// taken as the initial nearest.
			double distance = -1;
				for(UserActivity activity:copyActs){
					LatLng p = new LatLng(activity.getPoi()
							.getLocation().get(1), activity.getPoi().getLocation().get(0));
					// Distance is measured from startPoint, not from prePoint, so the visit order
					// is by distance from the start.
					double tempDistance = AMapUtils.calculateLineDistance(
							CoordinateConverter.toLatLng(startPoint), p);
					if(tempDistance < distance || distance == -1){
						distance = tempDistance;
						nearActivity = activity;
					}
				}
				// With 3 activities, the first pick gets 3 - 3 + 1 = 1, the next 3 - 2 + 1 = 2,
				// and the last 3.
				nearActivity.distanceIndex = activities.size() - copyActs.size() + 1;
				// prevIndex is -1 for the first segment, which tells drawSegment to start its line
				// at startPoint.
				nearActivity.prevIndex = prePointIdx;
				LatLonPoint nextPoint = new LatLonPoint(nearActivity.getPoi().getLocation().get(1)
						, nearActivity.getPoi().getLocation().get(0));
				RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(prePoint, nextPoint);
				// This index refers to the unsorted activities list, which is what drawSegment
				// reads through activities.get.
				prePointIdx = activities.indexOf(nearActivity);
				switch (selectedRouteType) {
				case TYPE_BUS:
					// Bus routing needs a city name, taken from the current location.
					String city = CoordinateConverter.getCurrentLocation().getCity();
					RouteSearch.BusRouteQuery busQuery = new RouteSearch.BusRouteQuery(
							fromAndTo, RouteSearch.BUS_DEFAULT, city, 0);
					routeSearch.calculateBusRouteAsyn(busQuery);
					break;
				case TYPE_WALK:
					RouteSearch.WalkRouteQuery walkQuery = new RouteSearch.WalkRouteQuery(
							fromAndTo, RouteSearch.WALK_DEFAULT);
					routeSearch.calculateWalkRouteAsyn(walkQuery);
					break;
				case TYPE_RIDE:
					RouteSearch.RideRouteQuery rideQuery = new RouteSearch.RideRouteQuery(
							fromAndTo, RouteSearch.WALK_DEFAULT);
					routeSearch.calculateRideRouteAsyn(rideQuery);
					break;
				default:
					break;
				}
				copyActs.remove(nearActivity);
				prePoint = nextPoint;
		}
	}
	
	//路线规划失败时用红色虚线连接该段
	private void drawSegment(){
		LatLng start = null;
		LatLng end = null;
		for(UserActivity activity:activities){
			if(activity.distanceIndex == completedCount){
				end = new LatLng(activity.getPoi()
						.getLocation().get(1), activity.getPoi().getLocation().get(0));
				if(activity.prevIndex < 0){
					start = CoordinateConverter.toLatLng(startPoint);
				}else{
					UserActivity preAct = activities.get(activity.prevIndex);
					start = new LatLng(preAct.getPoi()
							.getLocation().get(1), preAct.getPoi().getLocation().get(0));
				}
				break;
			}
		}
		// If no activity matches the count, nothing is drawn.
		if(start != null && end != null){
			List<LatLng> points = new ArrayList<LatLng>();
			points.add(start);
			points.add(end);
			PolylineOptions options = new PolylineOptions();
			options.addAll(points);
			options.width(10.0F);
			options.color(Color.parseColor("#FF0000"));
			options.setDottedLine(true);
			map.addPolyline(options);
		}
	}
}
