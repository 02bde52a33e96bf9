/*
 * Lets the user fix the map position for a submitted UserActivity and send it to the server.
 * loadData configures the AMap, pans to a cached position and checks GPS and WiFi. Enabling
 * my-location makes the map call activate, which starts a high-accuracy client that polls every 5
 * seconds. onLocationChanged accepts the first fix better than 50 m, centers on it, stops the
 * client, turns the location dot into an address label and requests nearby stores. Tapping a Poi
 * marker opens a popup, and the popup's height changes recenter the map. submitPosition copies the
 * accepted fix into the activity and sends it, while EventBus messages drive a single grab
 * request.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.entity.Poi;
import com.galdelio.shunshouzhuanqian.entity.UserActivity;
import com.galdelio.shunshouzhuanqian.entity.eventBus.MsgEvent;
import com.galdelio.shunshouzhuanqian.entity.eventBus.PopupWindowEvent;
import com.galdelio.shunshouzhuanqian.util.ActivityCacheUtil;
import com.galdelio.shunshouzhuanqian.util.AppUtils;
import com.galdelio.shunshouzhuanqian.util.GpsUtils;
import com.galdelio.shunshouzhuanqian.util.LocationManager;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.galdelio.shunshouzhuanqian.widget.PoiPopupWindow;
import com.galdelio.shunshouzhuanqian.widget.PromptDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用户投稿坐标选择页
 */
public class NewStorePositionActivity extends BaseActivity implements AMapLocationListener, AMap.OnCameraChangeListener, AMap.OnMarkerClickListener, LocationSource {

    MapView mapView;

    ImageView positionIcon;

    TextView reportButton;

    TextView backButton;

    TextView titleView;

    RelativeLayout positionLayout;

    PoiPopupWindow poiPopup;

    /**
     * Last fix under 50 m accuracy that also carried an ad code and a province. submitPosition
     * refuses to send until it is set, and while it is null each accurate fix first zooms the map
     * to 20.
     */
    private AMapLocation location2;

    AMap aMap;
    private MyLocationStyle locationStyle;
    /**
     * Device position: the cached one from loadData, then each accepted fix. While it is null,
     * updateLocateIcon always shows bt_position_1.
     */
    private LatLng currentLatLng;
    /**
     * Map center after the last camera move ends; in this class it is only fed to
     * updateLocateIcon.
     */
    private LatLng cameraLatLng;

    AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Callback the map hands to activate; forwarding accepted fixes to it moves the map's own
     * location dot. deactivate clears it.
     */
    private OnLocationChangedListener locationListener;

    /**
     * Counts fixes since the last one under 50 m. It rises on every error-free fix and resets on
     * an accurate one, so six imprecise fixes in a row (about 30 s at the 5 s interval) stop
     * locating and offer a retry.
     */
    private int unfitCount;//associated location did not match times

    List<Poi> poiList;
    List<Marker> markers;
    /**
     * Set in initData; onLocationChanged requests stores while it is true.
     */
    boolean firstLocate;

    //已选中的sid点
    Marker selectedMarker;

    //用户投的稿
    UserActivity activity;

    /**
     * Guards requestGrab so at most one grab request is sent. It is set by sending a request or by
     * a grab_failed event, and nothing here clears it.
     */
    boolean grabbed;

    @Override
    protected void onResume() {
        super.onResume();
        // Re-hands the listener only when the map already supplied one. activate creates a client
        // only if none exists, so an existing client is not restarted.
        if (null != locationListener) {
            activate(locationListener);
        }
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Stops and destroys the location client and drops the map listener. The EventBus
        // unregister below pairs with the register in initData.
        deactivate();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initData() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        // The activity being placed. loadStores, submitPosition and requestGrab all dereference
        // it, so the intent must carry it.
        activity = getIntent().getParcelableExtra("activity");

        firstLocate = true;

        poiList = new ArrayList<>();
        markers = new ArrayList<>();
        // Undone in onDestroy; the subscribed handlers act only while isResumed is true.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_new_store_position);

        mapView = (MapView) findViewById(R.id.map);
        // MapView must receive the saved state here, matching the lifecycle forwarding in
        // onResume, onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);

        positionLayout = (RelativeLayout) findViewById(R.id.rlPosition);
        positionLayout.setOnClickListener(new PositionClickListener(this));
        positionIcon = (ImageView) findViewById(R.id.ivPositionIcon);

        backButton = (TextView) findViewById(R.id.tvLeft);
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new BackClickListener2(this));

        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.store_nearby_me));

        reportButton = (TextView) findViewById(R.id.tvReport);
        reportButton.setOnClickListener(new ReportClickListener(this));
    }

    @Override
    public void loadData() {

        // Map setup runs once; later loadData calls reuse aMap and the listeners already
        // registered on it.
        if (aMap == null) {
            aMap = mapView.getMap();
            configureMap();
        }

        // A cached position lets the camera start near the user before the first fix arrives.
        currentLatLng = ActivityCacheUtil.getCachedLocation();
        if (currentLatLng != null) {
            moveCameraTo(currentLatLng);
        }

        // Only prompts the user. Locating itself is started by the map calling activate, not from
        // here.
        checkLocationServices();
    }

    /**
     * 检查是否打开GPS和WiFi
     */
    final boolean checkLocationServices() {
        // GPS is checked first, so at most one dialog appears per call. The method returns true
        // only when both GPS and WiFi are on.
        if (!GpsUtils.isGpsEnabled(this)) {
            PromptDialog.show(this,
                    R.drawable.bg_prompt, null,
                    getString(R.string.un_open_gps),
                    getString(R.string.cancel),
                    getString(R.string.config),
                    false,
                    true,
                    new GpsOpenListener(this));
            return false;
        } else if (!GpsUtils.isWifiEnabled(this)) {
            PromptDialog.show(this,
                    R.drawable.bg_prompt, null,
                    getString(R.string.un_open_wifi),
                    getString(R.string.cancel),
                    getString(R.string.confirm),
                    false,
                    true,
                    new WifiOpenListener(this));
            return false;
        }
        return true;
    }


    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Tapping the marker that is already selected, or a marker without a Poi object, changes
        // nothing.
        if (selectedMarker == null || !marker.getId().equals(selectedMarker.getId())) {
            if (marker.getObject() instanceof Poi) {
                showPoiPopup((Poi) marker.getObject());

                // Marks the tapped marker as selected. Returning true below consumes the tap,
                // which stops the map's default marker handling.
                marker.setIcon(LocationManager.getMarkerIcon(this, true));
                selectedMarker = marker;
            }
        }
        return true;
    }

    private void showPoiPopup(Poi poi) {
        // The popup is created once and reused. An open popup is dismissed before it is refilled
        // with the new Poi and shown at the bottom of rlMain.
        if (poiPopup == null) {
            poiPopup = new PoiPopupWindow(this);
            poiPopup.setFocusable(true);

            poiPopup.setOnDismissListener(new PoiDismissListener(this));
        } else {
            poiPopup.dismiss();
        }

        poiPopup.setPoi(poi);

        poiPopup.showAtLocation(findViewById(R.id.rlMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void configureMap() {
        locationStyle = new MyLocationStyle();
        // Transparent stroke and fill hide the accuracy circle around the location dot.
        locationStyle.strokeColor(Color.TRANSPARENT);
        locationStyle.radiusFillColor(Color.TRANSPARENT);
        locationStyle.strokeWidth(0);
        aMap.setMyLocationStyle(locationStyle);

        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);

        aMap.setOnCameraChangeListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setLocationSource(this);

        // Enabling my-location makes the map call activate on this LocationSource, which starts
        // the location client.
        aMap.setMyLocationEnabled(true);

        // Map labels follow the app language: Chinese when AppUtils.isChinese returns true,
        // English otherwise.
        if (AppUtils.isChinese(this)) {
            aMap.setMapLanguage("zh_cn");
        } else {
            aMap.setMapLanguage("en");
        }
    }

    private void moveCameraTo(final LatLng latLng) {
        // At zoom 12 or more the camera only pans, over 300 ms. Below that, for example at zoom
        // 10, it pans and zooms in to 20.
        if (aMap.getCameraPosition().zoom >= 12) {
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng), 300, new CameraAnimCallback(this));
        } else {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20), 300, new ZoomAnimCallback(this));
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {

        cameraLatLng = cameraPosition.target;
        updateLocateIcon(cameraLatLng);

    }

    private void updateLocateIcon(LatLng latLng) {
        if (currentLatLng == null) {
            positionIcon.setBackgroundResource(R.drawable.bt_position_1);
            return;
        }

        // Positions within 0.0001 degrees on both axes count as centered on the device. For
        // example, a camera 0.0002 degrees north of currentLatLng shows bt_position_0.
        if (Math.abs(currentLatLng.latitude - latLng.latitude) > 0.0001 ||
                Math.abs(currentLatLng.longitude - latLng.longitude) > 0.0001) {
            positionIcon.setBackgroundResource(R.drawable.bt_position_0);
        } else {
            positionIcon.setBackgroundResource(R.drawable.bt_position_1);
        }
    }


    private void loadStores() {
        String openingActivityId = null;
        String closeActivityId = null;
        // Exactly one id is sent. The activity id goes in the opening slot when status is opening
        // and in the closed slot otherwise, and the other slot stays null.
        if (activity.getStatus().equals("opening")) {
            openingActivityId = activity.getActivity_id();
        } else {
            closeActivityId = activity.getActivity_id();
        }
        ActivityApi.getInstance().queryStores(closeActivityId, openingActivityId, currentLatLng, new ActivityFetchCallback(this));
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                // Every error-free fix counts toward unfitCount; an accurate one resets it just
                // below.
                unfitCount++;
                if (aMapLocation.getAccuracy() < 50) {

                    unfitCount = 0;

                    if (location2 == null) {
                        // Zoom jumps to 20 only while no submittable fix has been stored.
                        aMap.moveCamera(CameraUpdateFactory.zoomTo(20));
                    }
                    // Only fixes that carry both an ad code and a province become submittable.
                    if (!TextUtils.isEmpty(aMapLocation.getAdCode()) && !TextUtils.isEmpty(aMapLocation.getProvince())) {
                        location2 = aMapLocation;
                    }
                    if (locationListener != null) {
                        locationListener.onLocationChanged(aMapLocation);
                    }
                    LatLng locatedLatLng = currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());

                    moveCameraTo(currentLatLng);

                    // Locating stops after the first accurate fix, so later movement is not
                    // tracked.
                    locationClient.stopLocation();

                    //自定义定位蓝点图标
                    View view = LayoutInflater.from(this).inflate(R.layout.view_new_store_position, null);
                    TextView addressView = (TextView) view.findViewById(R.id.tvAddress);
                    addressView.setText(getString(R.string.current_position) + ":" + aMapLocation.getAddress());

                    // 自定义定位蓝点图标
                    locationStyle.myLocationIcon(
                            BitmapDescriptorFactory.fromView(view));
                    // Re-applying the style is what makes the map use the address view as the
                    // location icon.
                    aMap.setMyLocationStyle(locationStyle);


                    // Stores are requested on the first locate; otherwise the loading dialog is
                    // closed.
                    if (firstLocate || AMapUtils.calculateLineDistance(locatedLatLng, currentLatLng) > 1000) {
                        loadStores();
                    } else {
                        loadingDialog.dismiss();
                    }

                } else {
                    // After six imprecise fixes in a row, locating stops and a failure dialog
                    // offers exit or retry. Resetting the counter lets a retry count from zero
                    // again.
                    if (unfitCount >= 6) {
                        locationClient.stopLocation();
                        loadingDialog.dismiss();
                        unfitCount = 0;
                        PromptDialog.show(NewStorePositionActivity.this,
                                R.drawable.bg_fail, null,
                                getString(R.string.accuracy_not_meet),
                                getString(R.string.exit),
                                getString(R.string.try_again),
                                false,
                                true,
                                new RetryClickListener(this));
                    }
                }
            } else {
                // Failed fixes are only logged and do not count toward unfitCount.
                Log.e("location err", "定位失败," + aMapLocation.getErrorCode() + ": "
                        + aMapLocation.getErrorInfo());
            }
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        this.locationListener = listener;
        // A client is built only when none exists. Its options are high accuracy, the address
        // lookup needed for ad code, province and address, a 5000 ms interval and a 15000 ms HTTP
        // timeout.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy).
                    setKillProcess(true).
                    setNeedAddress(true).
                    setInterval(5000).
                    setHttpTimeOut(15000);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        // Nulling the client lets a later activate build a fresh one.
        locationClient = null;
    }

    /**
     * 提交地址
     */
    final void submitPosition() {
        // Until a fix with an address has arrived, the user only gets a waiting toast.
        if (location2 == null) {
            showToast(getString(R.string.waiting_position), 0);
        } else {
            loadingDialog.show();
            // The submitted coordinates are the accepted device fix, not the map center the user
            // may have panned to.
            activity.setFind_poi_adcode(location2.getAdCode());
            activity.setAnswer_province_name(location2.getProvince());
            activity.setAnswer_city_name(location2.getCity());
            activity.setFind_poi_lat(location2.getLatitude());
            activity.setFind_poi_lng(location2.getLongitude());
            activity.setAnswer_district_name(location2.getDistrict());
            ActivityApi.getInstance().submit(activity, new SubmitCallback(this));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // Events are ignored unless the activity is resumed. newMQMsg reveals csHintIcon,
        // grab_success sends the grab request, and grab_failed blocks further grabs and shows the
        // server message.
        if (event != null && isResumed) {
            if (event.getType().equals("newMQMsg")) {
                csHintIcon.setVisibility(View.VISIBLE);
            } else if (event.getType().equals("grab_success")) {
                requestGrab();
            } else if (event.getType().equals("grab_failed")) {
                grabbed = true;
                loadingDialog.dismiss();

                showToast(event.getMessage().getContent(), 0);
            }
        }
    }

    final void requestGrab() {
        if (!grabbed) {
            grabbed = true;
            ActivityApi.getInstance().grabActivity(activity.getActivity_id(), new GrabCallback(this));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPopupWindowEvent(PopupWindowEvent event) {
        // Needs a selected marker, because the offset recenters the map on it.
        if (event != null && selectedMarker != null && isResumed) {
            if (event.getType().equals("changeHeight")) {
                //1. 获取popupwindow的当前高度
                int popupHeight = event.getChangeSize();
                //2. 该高度可以更新到占用1/2空间,因此把选中的sid点向上移动窗口高度的1/2;
                int mapHeight = mapView.getHeight();
                // Shifting the camera by this offset puts the marker in the middle of the map area
                // above the popup. For example, mapHeight 1000 and popupHeight 400 give 500 - 300
                // = 200, so the marker ends at y 300, the center of the 600 px left visible.
                int offset = mapHeight / 2 - (mapHeight - popupHeight) / 2;

                Projection projection = aMap.getProjection();
                // Going through screen pixels turns the pixel offset into a coordinate: the new
                // camera target lies offset pixels below the marker.
                Point point = projection.toScreenLocation(selectedMarker.getPosition());

                Point newPoit = new Point(point.x, point.y + offset);
                LatLng newLatLng = projection.fromScreenLocation(newPoit);


                aMap.animateCamera(CameraUpdateFactory.changeLatLng(newLatLng), 500, new PopupCameraCallback(this));
            }
        }
    }
}
