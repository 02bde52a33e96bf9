/*
 * Shows a map around the device, finds nearby stores for one user activity, and lets the user
 * submit their located position to claim that activity. readIntent registers for bus events and
 * reads the activity id, and initViews builds the views. loadData loads the UserActivity on a
 * worker thread, then sets up the map, which calls activate and starts location updates. Each
 * accepted fix goes through handleLocation, which moves the camera, stops updates, redraws the
 * location icon and may search for stores. The report button calls submitStorePosition, which
 * needs lastLocation; grabActivity then fetches the grab result, guarded by grabInProgress, and
 * opens AnswerActivity.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.util.DeviceStateChecker;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.Poi;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.eventBus.MsgEvent;
import com.galdelio.sszq.common.entities.eventBus.PopupWindowEvent;
import com.galdelio.sszq.common.entities.eventBus.UAEvent;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.widgets.PoiPopupWindow;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;

public class NewStorePositionActivity extends SSZQBaseActivity implements AMapLocationListener,
        AMap.OnCameraChangeListener, AMap.OnMarkerClickListener, LocationSource {
    /**
     * Read from the "activity_id" intent extra and used to look up the UserActivity in
     * ActivityStore.
     */
    private String activityId;
    /**
     * Stays true until the first store search gets an onNext, whether it succeeded or not; while
     * true, handleLocation searches no matter how far the device moved.
     */
    private boolean initialLoad;
    /**
     * Loaded on a worker thread in loadData and replaced by the server's copy once a grab
     * succeeds; its status decides which id searchStores sends.
     */
    private UserActivity userActivity;

    /**
     * Counts successful but inaccurate fixes since the last handled one and is reset in
     * handleLocation; for example, five fixes at 800 m accuracy are ignored and the sixth is
     * handled.
     */
    private int locationFixCount;
    /**
     * Lets only one getGrabbedResult request run at a time; it is set before the request and
     * cleared only on error or a non-success reply.
     */
    private boolean grabInProgress;
    /**
     * Marker whose popup is open and which shows the selected icon; the popup's dismiss listener
     * clears it.
     */
    private Marker selectedMarker;

    private LatLng myLatLng;  //我当前的_位置点，用来计算搜索到的_位置点是否比较远，距离过远就重新搜索
    private LatLng cameraTarget;  //镜头状态改变结束后的_位置点，用来切换定位图标
    private AMapLocation lastLocation;  //保存上次获取的地址信息
    private AMap aMap;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Map-supplied callback given in activate; passing fixes to it draws the my-location layer,
     * and it is null after deactivate.
     */
    private OnLocationChangedListener locationListener;
    private List<Poi> poiList;
    private List<Marker> poiMarkers;
    private MyLocationStyle locationStyle;
    PoiPopupWindow infoPopup;

    MapView mapView;
    ImageView positionIcon;
    TextView reportView;
    TextView headerLeftView;
    TextView headerTitleView;
    RelativeLayout positionLayout;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent msgEvent) {
        // Events are ignored while the screen is not resumed.
        if (msgEvent != null && this.resumed) {
            if (msgEvent.getType().equals("new_mq_msg")) {
                messageDot.setVisibility(View.VISIBLE);
            } else if (msgEvent.getType().equals("grab_success")) {
                // A "grab_success" event fetches the grab result at once; if a fetch is already
                // running or has succeeded, grabActivity does nothing.
                grabActivity();
            } else if (msgEvent.getType().equals("grab_failed")) {
                grabInProgress = true;
                loadingDialog.dismiss();
                showToast2(msgEvent.getMessage().getContent(), 0);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPopupWindowEvent(PopupWindowEvent popupWindowEvent) {
        if (popupWindowEvent != null && selectedMarker != null && this.resumed
                && popupWindowEvent.getType().equals("changeHeight")) {
            // Shifts the camera so the selected marker stays centred in the map area left above
            // the popup.
            int mapHeight = mapView.getHeight();
            int changedSize = popupWindowEvent.getChangeSize();
            // The offset is half the popup's change in height, using integer division; with a 1000
            // px map and changeSize 400 it is 500 - 300 = 200 px.
            int offsleHeidht = mapHeight / 2 - (mapHeight - changedSize) / 2;
            Projection projection = aMap.getProjection();
            Point markerPoint = projection.toScreenLocation(selectedMarker.getPosition());
            // Moves the screen point 200 px below the marker and converts it back to a LatLng.
            // Centring the camera there leaves the marker 200 px above the map's centre, which is
            // the middle of the uncovered 600 px.
            markerPoint = new Point(markerPoint.x, markerPoint.y + offsleHeidht);
            LatLng markerLatLng = projection.fromScreenLocation(markerPoint);
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(markerLatLng), 500, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    @Override
    public void readIntent() {
        // The dialog cannot be cancelled by the user, so every path that shows it must dismiss it
        // in a callback.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        activityId = getIntent().getStringExtra("activity_id");
        initialLoad = true;
        poiList = new ArrayList<Poi>();
        poiMarkers = new ArrayList<Marker>();
        // Matched by the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_new_store_position);
        mapView = (MapView) findViewById(R.id.map);
        // MapView must get the saved state in onCreate before use; the lifecycle overrides below
        // forward onResume, onPause, onSaveInstanceState and onDestroy to it as well.
        mapView.onCreate(savedInstanceState);

        positionLayout = (RelativeLayout) findViewById(R.id.rlPosition);
        positionLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                loadingDialog.show();
                // locationClient is created only in activate, so this restart depends on setupMap
                // having already turned on the location layer.
                checkLocationSettings();
                locationClient.startLocation();
            }
        });

        positionIcon = (ImageView) findViewById(R.id.ivPositionIcon);
        headerLeftView = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        headerLeftView.setBackgroundResource(R.drawable.button_back_dark);
        headerLeftView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        headerTitleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        headerTitleView.setText(getString(R.string.store_nearby_me));

        reportView = (TextView) findViewById(R.id.tvReport);
        reportView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                DialogUtils.showPromptDialog(context, R.drawable.bg_distance_exceeded,
                        null, getString(R.string.report_prompt), getString(R.string.cancel),
                        getString(R.string.confirm), false, true, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Only message code 2 from the prompt dialog submits the position.
                                if (msg.what == 2) {
                                    submitStorePosition();
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void loadData() {
        // The map is fetched once and reused if loadData runs again.
        if (aMap == null) {
            aMap = mapView.getMap();
        }

        // The cached position from LocationHelper moves the camera before any fresh fix arrives,
        // and becomes the reference point for the distance check in handleLocation.
        myLatLng = LocationHelper.getCurrentLatLng();
        if (myLatLng != null) {
            moveCameraTo(myLatLng);
        }

        loadingDialog.show();
        // The Handler is built on the main thread, so setupMap and the settings dialogs run on the
        // UI thread after the worker finishes.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                setupMap();
                checkLocationSettings();
            }
        };
        // Reading ActivityStore happens off the main thread; the empty message hands control back
        // to the handler above.
        new Thread(new Runnable() {
            @Override
            public void run() {
                userActivity = ActivityStore.getInstance().getActivity(activityId);
                if (userActivity == null) {
                    finish();
                }
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Shows a dialog for the first unmet condition only, GPS before Wi-Fi, and returns false;
     * callers in this file ignore the result.
     */
    private boolean checkLocationSettings() {
        if (!DeviceStateChecker.isGpsEnabled(this)) {
            DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.un_open_gps),
                    getString(R.string.cancel), getString(R.string.config),
                    false, true, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == 2) {
                                // 转到手机设置界面，用户设置GPS
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    });
            return false;
        } else if (!DeviceStateChecker.isWifiEnabled2(this)) {
            DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.un_open_wifi),
                    getString(R.string.cancel), getString(R.string.confirm),
                    false, true, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == 2) {
                                // Turns Wi-Fi on directly through WifiManager instead of opening a
                                // settings screen.
                                WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
                                wifiManager.setWifiEnabled(true);
                            }
                        }
                    });
            return false;
        }
        return true;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Clicks on the marker that is already selected, or on markers whose object is not a Poi,
        // change nothing.
        if ((selectedMarker == null || !marker.getId().equals(selectedMarker.getId()))
                && marker.getObject() instanceof Poi) {
            Poi selectedPoi = (Poi) marker.getObject();
            // The popup is shown before selectedMarker is reassigned, so the dismiss listener
            // triggered inside showPoiPopup resets the old marker and not the new one.
            showPoiPopup(selectedPoi);
            BitmapDescriptor icon = CoordinateConverter.createPoiMarkerIcon(NewStorePositionActivity.this, true);
            marker.setIcon(icon);
            selectedMarker = marker;
        }
        // Returning true consumes the click, so the map's default marker-click handling does not
        // run.
        return true;
    }

    private void showPoiPopup(Poi poi) {
        // The popup is built once; its dismiss listener restores the selected marker's normal icon
        // and clears the selection.
        if (infoPopup == null) {
            infoPopup = new PoiPopupWindow(this);
            infoPopup.setFocusable(true);
            infoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (selectedMarker != null) {
                        BitmapDescriptor icon = CoordinateConverter.createPoiMarkerIcon(context, false);
                        selectedMarker.setIcon(icon);
                        selectedMarker = null;
                    }
                    infoPopup.bindPoi(null);
                }
            });
        } else {
            // Dismissing a popup that is already open fires the listener above before the new Poi
            // is bound and shown again.
            infoPopup.dismiss();
        }
        infoPopup.bindPoi(poi);
        // Anchored to the root layout at the bottom centre of the screen.
        infoPopup.showAtLocation((View) findViewById(R.id.rlMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void setupMap() {
        locationStyle = new MyLocationStyle();
        // Transparent stroke and fill, together with zero width, hide the accuracy circle around
        // the location icon.
        locationStyle.strokeColor(Color.TRANSPARENT);
        locationStyle.radiusFillColor(Color.TRANSPARENT);
        locationStyle.strokeWidth(0);
        aMap.setMyLocationStyle(locationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(false); //设置默认定位按钮是否显示
        aMap.getUiSettings().setZoomControlsEnabled(false);  //设置地图默认的缩放按钮是否显示
        aMap.getUiSettings().setCompassEnabled(false);

        // 设置各种UI的事件监听
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMarkerClickListener(this);
        // The location source must be set before the layer is enabled, because enabling it makes
        // the map call activate, which starts the location client.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        // Map labels follow the device language: Chinese when DeviceInfo reports Chinese,
        // otherwise English.
        if (DeviceInfo.isChinese(this)) {
            aMap.setMapLanguage(AMap.CHINESE);
        } else {
            aMap.setMapLanguage(AMap.ENGLISH);
        }
    }

    private void moveCameraTo(LatLng latLng) {
        // At zoom 12 or more the camera only pans and keeps its zoom; below that it also zooms to
        // 20, so a camera at zoom 10 ends at zoom 20.
        if (aMap.getCameraPosition().zoom >= 12) {
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng), 300, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20), 300, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Keeps the final camera centre so the position icon can show whether the map is centred
        // on the device.
        cameraTarget = cameraPosition.target;
        updatePositionIcon(cameraTarget);
    }

    private void updatePositionIcon(LatLng target) {
        // Uses a 0.0001 degree tolerance on each axis: bt_position_0 is shown when the camera is
        // away from myLatLng, bt_position_1 when it is on it.
        if (Math.abs(myLatLng.latitude - target.latitude) > 0.0001 || Math.abs(myLatLng.longitude - target.longitude) > 0.0001) {
            positionIcon.setBackgroundResource(R.drawable.bt_position_0);
        } else {
            positionIcon.setBackgroundResource(R.drawable.bt_position_1);
        }
    }

    private void searchStores() {
        String templateId = null;
        String onlineActivityId = null;
        // Exactly one of the two ids is sent: the online id when the status is "opening",
        // otherwise the template id.
        if (userActivity.getStatus().equals("opening")) {
            onlineActivityId = userActivity.getActivity_id();
        } else {
            templateId = userActivity.getActivity_id();
        }

        // The search is centred on myLatLng, which handleLocation updates just before calling this
        // method.
        com.galdelio.shunshouzhuanqian.api.ActivityApi.getInstance2().getPois(templateId, onlineActivityId, myLatLng, new Subscriber<ErrorInfo>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // The map is hidden only when handleNetworkError returns true.
                if (NetworkManager.handleNetworkError(e, activity, null, true)) {
                    mapView.setVisibility(View.GONE);
                }
                e.printStackTrace();
            }

            @Override
            public void onNext(ErrorInfo result) {
                loadingDialog.dismiss();
                initialLoad = false;
                if (result.getType().equals("success")) {
                    poiList.clear();
                    // The list is replaced with the server's list, and a marker in the unselected
                    // style is added for each Poi.
                    poiList = (ArrayList<Poi>) result.object;
                    for (Poi poi : poiList) {
                        Marker marker = CoordinateConverter.addPoiMarker(context, poi, aMap, false);
                        poiMarkers.add(marker);
                    }
                } else {
                    showToast2(result.getPromptMsg(context), Toast.LENGTH_SHORT);
                    // On an auth error, location updates are stopped so no further searches start.
                    if (NetworkManager.handleAuthError(context, result)) {
                        if (locationClient != null) {
                            locationClient.stopLocation();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            // Error code 0 means a successful fix; failed fixes are only logged and do not count
            // toward the six.
            if (amapLocation.getErrorCode() == 0) {
                locationFixCount += 1;
                // A fix with accuracy under 500 m is handled at once; for example, 120 m is
                // handled immediately, while 800 m fixes wait until six successful fixes have been
                // counted.
                if (amapLocation.getAccuracy() < 500) {  // 定位准确度小于500直接处理，否则定位6次后再处理
                    handleLocation(amapLocation);
                } else {
                    if (locationFixCount >= 6) {
                        handleLocation(amapLocation);
                    }
                }
            } else {
                //定位失败
                Log.e("location err", "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
            }
        }
    }

    private void handleLocation(AMapLocation amapLocation) {
        // Resets the counter so the next inaccurate fix starts counting from zero again.
        locationFixCount = 0;
        if (lastLocation == null) {
            // Only the very first handled fix zooms to 20; later fixes keep the user's zoom unless
            // moveCameraTo zooms in.
            aMap.moveCamera(CameraUpdateFactory.zoomTo(20));
        }
        // Only fixes with an adcode and a province are kept, because submitStorePosition copies
        // those fields to the server.
        if (!TextUtils.isEmpty(amapLocation.getAdCode()) && !TextUtils.isEmpty(amapLocation.getProvince())) {
            lastLocation = amapLocation;
        }
        if (locationListener != null) {
            locationListener.onLocationChanged(amapLocation);
        }
        LatLng latlng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
        moveCameraTo(latlng);
        // Updates stop after one handled fix; the position button starts them again.
        locationClient.stopLocation();

        // Renders a view with the address as the my-location icon; both text views get the same
        // "current position: address" text.
        View myLocationView = LayoutInflater.from(this).inflate(R.layout.view_new_store_position, null);
        TextView address = (TextView) myLocationView.findViewById(R.id.tvAddress);
        address.setText(getString(R.string.current_position) + ":" + amapLocation.getAddress());
        TextView address2 = (TextView) myLocationView.findViewById(R.id.tvAddress2);
        address2.setText(getString(R.string.current_position) + ":" + amapLocation.getAddress());
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromView(myLocationView));
        aMap.setMyLocationStyle(locationStyle);

        // calculateLineDistance returns metres. A fix 1200 m from myLatLng triggers a new search,
        // while one 300 m away only closes the dialog. myLatLng moves only when a search starts,
        // so distance is always measured from the last search point.
        if (initialLoad || AMapUtils.calculateLineDistance(latlng, myLatLng) > 1000) {
            myLatLng = latlng;
            searchStores();
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // The listener is always replaced, but the client and its options are built only when
        // there is no client yet.
        locationListener = listener;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            //设置定位监听
            locationClient.setLocationListener(this);
            //设置为高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                    .setKillProcess(true).setNeedAddress(true).setInterval(5000).setHttpTimeOut(15000);
            //设置定位参数
            locationClient.setLocationOption(locationOption);
            // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
            // 注意设置合适的定位时间的间隔（最小间隔支持为2000ms），并且在合适时间调用stopLocation()方法来取消定位请求
            // 在定位结束后，在合适的生命周期调用onDestroy()方法
            // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
            locationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            // Releases the client, and setting it to null lets the next activate build a new one.
            locationClient.onDestroy();
        }
        locationClient = null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Calls activate again when the map still holds a listener; activate does nothing more
        // when a client already exists.
        if (this.locationListener != null) {
            activate(this.locationListener);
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
        // Stops and releases location before unregistering from the bus.
        deactivate();
        EventBus.getDefault().unregister(this);
    }

    private void submitStorePosition() {
        // Requires a stored fix with an adcode and a province; without one the user is told to
        // wait.
        if (lastLocation == null) {
            showToast2(getString(R.string.waiting_position), Toast.LENGTH_SHORT);
        } else {
            loadingDialog.show();
            // Copies the stored fix's region and coordinates into userActivity before grabSurvey
            // sends it.
            userActivity.setFind_poi_adcode(lastLocation.getAdCode());
            userActivity.setAnswer_province_name(lastLocation.getProvince());
            userActivity.setAnswer_city_name(lastLocation.getCity());
            userActivity.setFind_poi_lat(lastLocation.getLatitude());
            userActivity.setFind_poi_lng(lastLocation.getLongitude());
            userActivity.setAnswer_district_name(lastLocation.getDistrict());

            com.galdelio.shunshouzhuanqian.api.ActivityApi.getInstance2().grabSurvey(userActivity, new Subscriber<ErrorInfo>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    NetworkManager.handleNetworkError(e, activity, null, initialLoad);
                }

                @Override
                public void onNext(ErrorInfo result) {
                    if (result.getType().equals("success")) {
                        // On success the grab result is fetched after 15 seconds; an earlier
                        // "grab_success" event may fetch it first, and then grabInProgress turns
                        // this delayed call into a no-op.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                grabActivity();
                            }
                        }, 15 * 1000);
                    } else if (result.getType().equals("activity_template_grabbed")) {
                        grabActivity();
                    } else {
                        loadingDialog.dismiss();
                        showToast2(result.getPromptMsg(context), Toast.LENGTH_SHORT);
                        NetworkManager.handleAuthError(context, result);
                        // For "has_answering_activity" the screen closes after the toast.
                        if (result.getType().equals("has_answering_activity")) {
                            finish();
                        }
                    }
                }
            });
        }
    }

    private void grabActivity() {
        if (!grabInProgress) {
            grabInProgress = true;
            com.galdelio.shunshouzhuanqian.api.ActivityApi.getInstance2().getGrabbedResult(userActivity.getActivity_id(), new Subscriber<ErrorInfo>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    NetworkManager.handleNetworkError(e, activity, null, initialLoad);
                    grabInProgress = false;
                }

                @Override
                public void onNext(ErrorInfo result) {
                    loadingDialog.dismiss();
                    if (result.getType().equals("success")) {
                        // The server's UserActivity replaces the local one; grabInProgress stays
                        // set, so later grab calls do nothing.
                        UserActivity ua = (UserActivity) result.object;
                        userActivity = ua;
                        //通知其他页面抢活动成功
                        UserActivity eventUA = new UserActivity();
                        eventUA.setActivity_id(ua.getActivity_id());
                        EventBus.getDefault().post(new UAEvent(eventUA, "updateOnlineUAId"));

                        // If a training paper is required and not finished, a prompt appears
                        // first, and only message code 2 opens the answer screen.
                        if (userActivity.isHas_training_paper() && !userActivity.isTraining_paper_completed()) {
                            DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, R.string.need_answer_training_questions,
                                    null, getString(R.string.start_training), false, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            if (msg.what == 2) {
                                                startAnswerActivity();
                                            }
                                        }
                                    });
                        } else {
                            startAnswerActivity();
                        }
                    } else {
                        // Clearing the flag lets a later event or submit try the fetch again.
                        grabInProgress = false;
                        if (result.getType().equals("activity_not_exist")) {
                            showToast2(context.getString(R.string.grabbed_result_is_null), Toast.LENGTH_SHORT);
                        } else {
                            showToast2(result.getPromptMsg(context), Toast.LENGTH_SHORT);
                            NetworkManager.handleAuthError(context, result);
                        }
                    }
                }
            });
        }
    }

    private void startAnswerActivity() {
        Intent intent = new Intent(context, AnswerActivity.class);
        // The answer screen gets the activity id and isPreview false; finish then closes this
        // screen.
        intent.putExtra("activity_id", userActivity.getActivity_id());
        intent.putExtra("isPreview", false);
        startActivity(intent);
        finish();
    }
}
