/*
 * Shows task POIs as markers on an AMap 2D map around the visible center, with a position marker
 * that a CompassListener updates and a timer moves every 5 seconds. Each finished camera move
 * stores the center, updates the locate-button icon and calls refreshPois. refreshPois queries
 * with a radius reaching the screen's top-left corner and rebuilds every POI marker. Tapping a
 * marker highlights it and shows a PoiPopupWindow. PopupWindowEvents from EventBus then either pan
 * the map as the popup's height changes or post an OrderTaskEvent for the selected POI. onPause
 * tears down tracking and flags a refresh for the next onResume.
 */
package com.galdelio.shunshouzhuanqian.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.shunshouzhuanqian.util.CompassListener;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.Poi;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.eventBus.OrderTaskEvent;
import com.galdelio.sszq.common.entities.eventBus.PopupWindowEvent;
import com.galdelio.sszq.common.fragments.SSZQBaseFragment;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.PoiPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;

/**
 * Both listener roles are registered on aMap in onCreateView.
 */
public class OrderShopMapFragment extends SSZQBaseFragment implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {

    /**
     * Argument key for the id of an activity view that anchors the popup; when it is absent (0)
     * the popup is bound but never shown.
     */
    public static final String PARENT_VIEW_ID_KEY = "parent_main_view_id";

    MapView mapView;
    RelativeLayout positionButton;
    ImageView positionIcon;
    PoiPopupWindow popupWindow;

    /**
     * Set in onAttach, then overwritten from the timer thread every 5 seconds while resumed.
     */
    private LatLng currentLocation;
    /**
     * Set in onPause and consumed by onResume, so POIs reload after returning to the fragment.
     */
    private boolean needsRefresh;
    /**
     * Guards refreshPois so only one POI request is pending; calls made while it is true are
     * dropped.
     */
    private boolean requesting;
    private boolean isMyShop;

    private CompassListener positionTracker;
    private List<TaskPoi> poiList = new ArrayList<>();
    /**
     * Holds one marker per poiList entry; both are replaced together on each successful refresh.
     */
    private List<Marker> poiMarkers = new ArrayList<>();

    private Marker positionMarker;
    private int parentViewId;

    /**
     * Null until the first camera move finishes; refreshPois does nothing until then.
     */
    private LatLng mapCenter;
    private String activityId;
    private User user;

    private AMap aMap;
    /**
     * The highlighted marker whose popup is open; only onMarkerClick sets it, and the popup's
     * dismiss listener clears it.
     */
    private Marker selectedMarker;

    /**
     * Created in onResume when null, and cancelled and nulled in onPause.
     */
    private Timer locationTimer;

    /**
     * Runs on the main thread and does nothing unless a marker is selected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPopupWindowEvent(PopupWindowEvent event) {
        if (event != null && selectedMarker != null) {
            if ("changeHeight".equals(event.getType())) {
                int height = mapView.getHeight();
                int changeSize = event.getChangeSize();
                // With a 1000 px map and a 400 px popup, offset = 500 - 300 = 200. Centering the
                // camera 200 px below the marker leaves the marker at y 300, the middle of the 600
                // px still uncovered.
                int offset = height / 2 - (height - changeSize) / 2;
                Projection projection = aMap.getProjection();
                Point p = projection.toScreenLocation(selectedMarker.getPosition());
                p.y += offset;
                LatLng position = projection.fromScreenLocation(p);
                // The pan animates over 500 ms; its callbacks do nothing.
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(position), 500, new AMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else if ("clickPoi".equals(event.getType())) {
                if (selectedMarker != null) {
                    // onMarkerClick only selects markers whose object is a TaskPoi, so this cast
                    // holds.
                    TaskPoi taskPoi = (TaskPoi) selectedMarker.getObject();
                    // Same mapping as the list fragment: status 0 posts code 2, 1 posts code 1, 2
                    // posts code 3; other statuses post nothing.
                    switch (taskPoi.getPoiStatusToUser(user.getUser_id())) {
                        case 0:
                            OrderTaskEvent grabEvent = new OrderTaskEvent(2, taskPoi);
                            EventBus.getDefault().post(grabEvent);
                            break;

                        case 1:
                            OrderTaskEvent acceptEvent = new OrderTaskEvent(1, taskPoi);
                            EventBus.getDefault().post(acceptEvent);
                            break;
                        case 2:
                            OrderTaskEvent createEvent = new OrderTaskEvent(3, taskPoi);
                            EventBus.getDefault().post(createEvent);
                            break;
                    }
                }
            }
        }
    }

    /**
     * The arguments bundle must be set. Registering here pairs with the unregister in onDestroy,
     * not in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activityId = getArguments().getString("activity_id");
        parentViewId = getArguments().getInt(PARENT_VIEW_ID_KEY);
        isMyShop = getArguments().getBoolean("is_my_shop", false);
        user = SSZQBaseApplication.getCurrentUser();

        currentLocation = LocationHelper.getCurrentLatLng();

        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_order_shop_map, container, false);

        mapView = (MapView) rootView.findViewById(R.id.map);
        // MapView must receive the lifecycle calls; onCreate with the saved state comes before
        // getMap is used below.
        mapView.onCreate(savedInstanceState);

        positionButton = (RelativeLayout) rootView.findViewById(R.id.rlPosition);
        positionButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The locate button does nothing until a location is known.
                if (currentLocation != null) {
                    moveCamera(currentLocation);
                }
            }
        });
        positionIcon = (ImageView) rootView.findViewById(R.id.ivPositionIcon);

        // The map is configured once per fragment instance; its built-in location, zoom and
        // compass controls are turned off.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnMarkerClickListener(this);
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.getUiSettings().setCompassEnabled(false);
            aMap.setOnCameraChangeListener(this);
            aMap.setOnMarkerClickListener(this);
            // The map language is Chinese when DeviceInfo reports a Chinese device and English
            // otherwise.
            boolean bChina = DeviceInfo.isChinese(getContext());
            if (bChina)
                aMap.setMapLanguage("zh_cn");
            else
                aMap.setMapLanguage("en");
        }

        if (currentLocation != null) {
            // When this move finishes, onCameraChangeFinish sets mapCenter and makes the first POI
            // request.
            moveCamera(currentLocation);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();

        // A fresh tracker is made on each resume. It gets the position marker only after
        // addPositionMarker has created it.
        positionTracker = new CompassListener(getContext());
        positionTracker.startListening();

        // onPause nulls positionMarker, so each resume builds a new one at the last known
        // location.
        addPositionMarker(currentLocation);

        positionTracker.setMarker(positionMarker);

        if (locationTimer == null) {
            locationTimer = new Timer();
            // TimerTask runs on a background thread: first at once (delay 0), then every 5000 ms.
            // It writes currentLocation and moves the marker from that thread.
            locationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    currentLocation = LocationHelper.getCurrentLatLng();
                    if (positionMarker != null) {
                        positionMarker.setPosition(currentLocation);
                    }
                }
            }, 0, 5000);
        }

        // needsRefresh starts false, so the first resume leaves loading to the first camera move.
        if (needsRefresh) {
            refreshPois();
            needsRefresh = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mapView.onPause();

        // Dismissing runs the popup's dismiss listener, which restores the selected marker's
        // normal icon.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (positionTracker != null)
        {
            positionTracker.stopListening();

            positionTracker.setMarker(null);

            positionTracker = null;
        }

        if (positionMarker != null) {
            positionMarker.remove();
            positionMarker = null;
        }

        // onResume always creates the timer first, so it is non-null here.
        locationTimer.cancel();
        locationTimer = null;

        needsRefresh = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mapView.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /////////////////////////////////////AMap Methods///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Every finished pan or zoom reloads POIs for the new center.
        mapCenter = cameraPosition.target;

        updateLocateButton(mapCenter);

        refreshPois();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Clicks on the already selected marker, or on markers without a TaskPoi (such as the
        // position marker), are ignored. Returning true consumes every click, so AMap's default
        // marker handling never runs.
        if ((selectedMarker == null || !marker.getId().equals(selectedMarker.getId())) && (marker.getObject() instanceof TaskPoi)) {
            TaskPoi taskPoi = (TaskPoi) marker.getObject();
            // The popup is shown before selectedMarker changes. Showing it dismisses any open
            // popup, whose listener resets the previous marker's icon and clears it; only then is
            // the new marker stored.
            showPoiPopup(taskPoi.getPoi());
            //change current selected marker image
            BitmapDescriptor icon = CoordinateConverter.createTaskPoiMarkerIcon(getContext(), user.getUser_id(), taskPoi, true);
            marker.setIcon(icon);

            selectedMarker = marker;
        }

        return true;
    }

    /**
     * Creates the position marker only if none exists. It is centered on the point and at zIndex
     * 1, above markers at lower z-index.
     */
    private void addPositionMarker(LatLng position) {
        if (positionMarker == null) {
            BitmapDescriptor locationMarker = BitmapDescriptorFactory
                    .fromResource(R.drawable.ic_position);
            MarkerOptions templateOption = new MarkerOptions();
            templateOption.icon(locationMarker);
            templateOption.anchor(0.5f, 0.5f);
            templateOption.position(position);
            templateOption.zIndex(1.0f);
            positionMarker = aMap.addMarker(templateOption);
        }
    }

    /**
     * At zoom 12 or more the camera only pans; below that it also zooms to 12. So zoom 9 becomes
     * 12 and zoom 15 stays 15, each over 300 ms.
     */
    private void moveCamera(LatLng position) {
        if (aMap.getCameraPosition().zoom >= 12) {
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(position), 300, null);
        } else {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 12), 300, null);
        }
    }

    /**
     * The popup is built once and reused. Later calls dismiss the open one first, so its listener
     * unbinds the old POI before the new one is bound.
     */
    private void showPoiPopup(Poi poi) {
        if (popupWindow == null) {
            popupWindow = new PoiPopupWindow(getActivity());
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (selectedMarker != null) {
                        TaskPoi formerPoi = (TaskPoi) selectedMarker.getObject();
                        BitmapDescriptor formerIcon = CoordinateConverter.createTaskPoiMarkerIcon(getContext(), user.getUser_id(), formerPoi, false);
                        selectedMarker.setIcon(formerIcon);
                        selectedMarker = null;
                    }
                    popupWindow.bindPoi(null);
                }
            });
        } else {
            popupWindow.dismiss();
        }

        popupWindow.bindPoi(poi);

        if (parentViewId != 0) {
            popupWindow.showAtLocation((View) getActivity().findViewById(parentViewId), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    private void updateLocateButton(LatLng mapCenter) {
        // The icon switches when the center differs from the user's location by more than 0.0001
        // degrees on either axis; a 0.0002 latitude gap gives bt_position_0.
        if (Math.abs(currentLocation.latitude - mapCenter.latitude) > 0.0001
                || Math.abs(currentLocation.longitude - mapCenter.longitude) > 0.0001) {
            positionIcon.setBackgroundResource(R.drawable.bt_position_0);
        } else {
            positionIcon.setBackgroundResource(R.drawable.bt_position_1);
        }
    }

    /**
     * Skipped calls are not queued; the next camera move or resume asks again.
     */
    public void refreshPois() {
        if (mapCenter == null || requesting)
            return;

        requesting = true;

        Point point = new Point(0, 0);
        // calculateLineDistance returns metres, so the distance from the screen's top-left corner
        // to the center becomes kilometres: 3500 m gives a radius of 3.5.
        double radius = AMapUtils.calculateLineDistance(aMap.getProjection().fromScreenLocation(point), mapCenter) / 1000F;
        Subscriber subscriber = new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                requesting = false;
                e.printStackTrace();
                NetworkManager.handleNetworkError(e, getActivity(), null, false);
            }

            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
            }

            public void handleResult(ErrorInfo error) {
                if (error.getType().equals("success")) {
                    List<TaskPoi> list = (List<TaskPoi>) error.object;
                    poiList.clear();
                    poiList.addAll(list);

                    // Old markers are removed from the map before new ones are added, keeping one
                    // marker per POI.
                    for (Marker marker : poiMarkers) {
                        marker.remove();
                    }
                    poiMarkers.clear();

                    for (TaskPoi poi : poiList) {
                        // New markers start with the unselected icon.
                        Marker marker = CoordinateConverter.addTaskPoiMarker(getContext(), user.getUser_id(), poi, aMap, false);
                        poiMarkers.add(marker);
                    }
                } else {
                    showToast(error.getPromptMsg(getContext()), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(getContext(), error);
                }

                // Cleared on both the success and failure branches; onError clears it on its own.
                requesting = false;
            }
        };

        String type = "map";
        if (isMyShop) {
            type = "my_map";
        }
        // Offset -1 and a null keyword; the center and radius bound the query.
        UserActivityApi.getInstance().getOrderTaskPois(type, activityId, mapCenter.latitude, mapCenter.longitude, -1, radius, null, subscriber);
    }

    /**
     * Asks for confirmation, and only msg.what == 2 posts an OrderTaskEvent with code 2 for the
     * POI.
     */
    private void confirmCreateOrder(final TaskPoi taskPoi) {
        DialogUtils.showPromptDialog(getContext(), R.drawable.bg_success, null, getString(R.string.is_confirm_create_order_task),
                getString(R.string.cancel), getString(R.string.confirm), false, true, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.what == 2) {
                            OrderTaskEvent orderTaskEvent = new OrderTaskEvent(2, taskPoi);
                            EventBus.getDefault().post(orderTaskEvent);
                        }
                    }
                });
    }

}
