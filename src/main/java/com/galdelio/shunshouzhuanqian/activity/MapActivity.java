/*
 * Shows a map of user activities grouped by place, follows the device location through the AMap
 * location client, and hosts address search, activity popups, a pet animation and message hints.
 * initData prepares collections, the loading dialog, EventBus and local broadcast registration;
 * initView binds the views to click listeners; loadData gets the AMap, installs the location layer
 * and requests the markers. Location fixes arrive in onLocationChanged, which forwards them to the
 * map, caches the coordinate and may schedule a delayed locate; camera movement cancels that
 * pending locate, and a finished camera move can schedule another. refreshMarkers turns the
 * activity list into one marker per POI id and fills markerActivities, which onMarkerClick reads
 * to open the popup.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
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
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.shunshouzhuanqian.entity.UploadFile;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.shunshouzhuanqian.entity.UserActivity;
import com.galdelio.shunshouzhuanqian.entity.eventBus.MsgEvent;
import com.galdelio.shunshouzhuanqian.entity.eventBus.PopupWindowEvent;
import com.galdelio.shunshouzhuanqian.fragment.AdrSearchFragment;
import com.galdelio.shunshouzhuanqian.receiver.MessageReceiver;
import com.galdelio.shunshouzhuanqian.util.ActivityCacheUtil;
import com.galdelio.shunshouzhuanqian.util.AppUtils;
import com.galdelio.shunshouzhuanqian.util.GpsUtils;
import com.galdelio.shunshouzhuanqian.util.LocationManager;
import com.galdelio.shunshouzhuanqian.util.StringUtil;
import com.galdelio.shunshouzhuanqian.widget.ActivityListPopup;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.galdelio.shunshouzhuanqian.widget.PromptDialog;
import com.meiqia.meiqiasdk.util.MQSoundPoolManager;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

public class MapActivity extends BaseActivity implements AMapLocationListener, AMap.OnCameraChangeListener,
        AMap.OnMapClickListener, AMap.OnMapTouchListener, AMap.OnMarkerClickListener, LocationSource, AdrSearchFragment.AddressPickListener {

    /**
     * Used both as the fragment tag in showSearchFragment and as the key that getFragment resolves
     * to the shared AdrSearchFragment.
     */
    public static final String SEARCH_FRAGMENT_TAG = "frag_search";

    AMap aMap;
    LatLng cameraTarget;
    LatLng currentLatLng;
    AMapLocation lastLocation;
    AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Listener the map hands over in activate; passing fixes to it draws the location dot. It is
     * null after deactivate, and onResume only reactivates when it is non-null.
     */
    private OnLocationChangedListener locationListener;
    User user;

    /**
     * While true, a finished camera move triggers a locate at the camera target. A marker tap
     * clears it and a drag on the map (ACTION_MOVE) sets it again.
     */
    private boolean cameraFollowing;
    boolean uploadPromptShown;
    /**
     * True until setupMap runs on the first refreshMarkers. While true, onLocationChanged may
     * locate at the device position, and onResume and onCameraChangeFinish skip locating.
     */
    boolean firstLocating;
    boolean petWordsMode;
    boolean locatePending;
    /**
     * Marker whose popup is currently shown; a repeated tap on the same marker id is ignored in
     * onMarkerClick.
     */
    Marker selectedMarker;
    private List<Marker> markers;
    private boolean listenersAttached;
    /**
     * Maps a Marker id to the activities sharing its POI; it is rebuilt from scratch on every
     * refreshMarkers.
     */
    Map<String, List<UserActivity>> markerActivities;
    List<UserActivity> userActivities;

    /**
     * Delayed locate posted by scheduleLocate; onCameraChange removes it, so only a position where
     * the camera settles leads to a locate.
     */
    private Runnable pendingLocateRunnable;
    private Handler petHandler;
    private String[] petWords;
    private Runnable petRunnable;
    private IntentFilter messageFilter;
    private MessageReceiver messageReceiver;
    MQSoundPoolManager meiqiaService;

    MapView mapView;
    ImageView clearSearchButton;
    TextView searchAddressView;
    ImageView onlineIcon;
    RelativeLayout msgCenterLayout;
    RelativeLayout positionLayout;
    LinearLayout listModelLayout;

    LinearLayout noInternetLayout;
    LinearLayout myActivitiesLayout;
    LinearLayout userInfoLayout;
    ImageView newMsgHint;
    ImageView uploadHintIcon;
    ImageView positionIcon;

    TextView petTextView;
    ImageView petIcon;
    TextView onlineNumberView;

    AdrSearchFragment adrSearchFragment;
    public FragmentManager fragmentManager;

    private Handler handler = new MapHandlerCallback(this);
    private Handler msgHandler=new MessageHandlerCallback(this);

    ActivityListPopup activityPopup;

    /**
     * Delivered on the main thread by EventBus. A "newMsg" event shows the message hint even while
     * paused, while "newMQMsg" shows the customer-service hint only when the activity is resumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event){
        if(event!=null){
            if (event.getType().equals("newMsg")) {
                newMsgHint.setVisibility(View.VISIBLE);
            }
            if (event.getType().equals("newMQMsg")&&isResumed) {
                csHintIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Recentres the camera when the popup changes height, so the selected marker stays visible
     * above it; it does nothing when no marker is selected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPopupWindowEvent(PopupWindowEvent event) {
        if (event != null && selectedMarker != null) {
            if (event.getType().equals("changeHeight")&&isResumed) {
                int height = mapView.getHeight();
                int changeSize = event.getChangeSize();
                int top = (height - changeSize);
                // offset that keeps the selected marker centered in the part of the map left visible
                int diff = (height / 2) - (top / 2);
                Projection projection = aMap.getProjection();
                Point mPoint = projection.toScreenLocation(selectedMarker.getPosition());
                // For a 1000 px map and a 400 px change, top is 600 and diff is 500 - 300 = 200;
                // centring on the point 200 px below the marker puts the marker at y 300, the
                // middle of the 600 px left visible.
                mPoint = new Point(mPoint.x, mPoint.y + diff);
                LatLng target = projection.fromScreenLocation(mPoint);
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(target), 500, new CameraAnimationCallback(this));
            }
        }
    }

    @Override
    public void initData() {
        // Start in the first-locating phase with following on, so the first fix can centre on the
        // device.
        firstLocating = true;
        cameraFollowing = true;
        locatePending = false;
        // Not cancelable, so the user cannot dismiss it while GPS loading or a pet request is
        // running; loadData and playPetAnimation show it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        fragmentManager = getSupportFragmentManager();
        userActivities = new ArrayList<>();
        markers = new ArrayList<>();
        markerActivities = new HashMap<>();

        user = SSZQApplication.getUser();
        EventBus.getDefault().register(this);

        SSZQApplication.prepare();

        // Receiver hands the three chat broadcast actions to msgHandler; it is unregistered in
        // onDestroy with the same instance.
        messageReceiver = new MessageReceiver(msgHandler);
        messageFilter = new IntentFilter();
        messageFilter.addAction("new_msg_received_action");
        messageFilter.addAction("agent_inputting_action");
        messageFilter.addAction("agent_change_action");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter);

        // Sound pool instance that onDestroy releases.
        meiqiaService = MQSoundPoolManager.getInstance(this);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.act_map);

        mapView = (MapView) findViewById(R.id.map);
        // MapView needs onCreate with the saved state before getMap; the matching onResume,
        // onPause, onSaveInstanceState and onDestroy calls are made in the lifecycle methods
        // below.
        mapView.onCreate(savedInstanceState);
        positionLayout = (RelativeLayout) findViewById(R.id.rlPosition);
        positionLayout.setOnClickListener(new PositionClickListener(this));
        searchAddressView = (TextView) findViewById(R.id.tvSearchAddress);
        searchAddressView.setOnClickListener(new SearchClickListener(this));
        listModelLayout = (LinearLayout) findViewById(R.id.llListModel);
        listModelLayout.setOnClickListener(new ListModelClickListener(this));
        myActivitiesLayout = (LinearLayout) findViewById(R.id.llMyUserActivities);
        myActivitiesLayout.setOnClickListener(new MyActivitiesClickListener(this));
        userInfoLayout = (LinearLayout) findViewById(R.id.llUserInfo);
        userInfoLayout.setOnClickListener(new UserInfoClickListener(this));
        msgCenterLayout = (RelativeLayout) findViewById(R.id.rlMsgCenter);
        msgCenterLayout.setOnClickListener(new MsgCenterClickListener(this));
        positionIcon = (ImageView) findViewById(R.id.ivPositionIcon);
        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setOnClickListener(new NoInternetClickListener(this));
        newMsgHint = (ImageView) findViewById(R.id.ivHintMsg);
        clearSearchButton = (ImageView) findViewById(R.id.ivClearEtContent);
        clearSearchButton.setOnClickListener(new ClearSearchClickListener(this));
        uploadHintIcon = (ImageView) findViewById(R.id.ivUploadHint);
        petIcon = (ImageView) findViewById(R.id.ivPet);
        petIcon.setOnClickListener(new PetClickListener(this));
        petTextView = (TextView) findViewById(R.id.tvPet);
        csLayout = (RelativeLayout) findViewById(R.id.rlCS);
        csHintIcon = (ImageView) findViewById(R.id.ivHintCS);
        onlineNumberView = (TextView) findViewById(R.id.tvOnlineNumber);
        onlineIcon = (ImageView) findViewById(R.id.ivOnline);
        onlineIcon.setOnClickListener(new OnlineClickListener(this));

    }

    @Override
    public void loadData() {
        // The blocking loading dialog appears only when GPS is on; otherwise scheduleLocate later
        // swaps the map for the no-internet layout.
        if (GpsUtils.isGpsEnabled(this)) {
            loadingDialog.show();
        }
        // The map is fetched only once. setupMyLocation enables the location layer with this
        // activity as LocationSource, which makes the map call activate.
        if (aMap == null) {
            aMap = mapView.getMap();
            setupMyLocation();
        }
        // Recentres on the cached coordinate right away, before a fresh fix arrives.
        if (ActivityCacheUtil.getLastLatLng() != null) {
            currentLatLng = ActivityCacheUtil.getLastLatLng();
            animateTo(currentLatLng);
        }
        loadMarkers();
        // Looks up audio uploads still marked "uploading". If any exist, the prompt is shown only
        // once per instance because the uploadPromptShown flag guards it; with none,
        // ApiClient.uploadFiles is called.
        List<UploadFile> uploadFiles = DataSupport.where("status=? and type=?", "uploading", "audio").find(UploadFile.class);
        if (uploadFiles != null && uploadFiles.size() > 0) {
            if (!uploadPromptShown) {
                uploadPromptShown = true;
                PromptDialog.show(this, R.drawable.bg_alert_uploadtime, null, getString(R.string.have_un_upload_file_with_enter_app),
                        getString(R.string.cancel), getString(R.string.to_upload), true, true, new UploadDialogListener(this));
            }
        } else {
            ApiClient.getInstance().uploadFiles(new UploadLoadCallback(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, since the freshman flag used below may have changed while the
        // activity was away.
        user = SSZQApplication.getUser();
        // activate builds a new client only when none exists, so this mainly refreshes the stored
        // listener and restarts updates after a deactivate.
        if (locationListener != null) {
            activate(locationListener);
        }
        mapView.onResume();
        // The pet and its text bubble are shown only for users whose isNot_freshman is true.
        if (user.isNot_freshman()) {
            petIcon.setVisibility(View.VISIBLE);
            petTextView.setVisibility(View.VISIBLE);
        } else {
            petIcon.setVisibility(View.GONE);
            petTextView.setVisibility(View.GONE);
        }
        ApiClient.getInstance().loadMyActivities(new MyActivitiesLoadCallback(this));
        // Once the first-locating phase is over, resuming schedules a locate at the last known
        // coordinate.
        if (currentLatLng != null) {
            if (!firstLocating) {
                locateAt(currentLatLng);
            }
        }
        // Same query as in loadData, used here only to toggle the upload hint icon on each resume.
        List<UploadFile> uploadFiles = DataSupport.where("status = ? and type = ?", "uploading", "audio").find(UploadFile.class);
        if (uploadFiles != null && uploadFiles.size() > 0) {
            uploadHintIcon.setVisibility(View.VISIBLE);
        } else {
            uploadHintIcon.setVisibility(View.GONE);
        }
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

    /**
     * Reverses the setup from initData and activate: stops and destroys the location client,
     * unregisters from EventBus and the broadcast manager, and releases the sound pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        deactivate();
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        meiqiaService.release();
    }

    /**
     * An empty address is ignored. A non-empty address with a null LatLng shows a not-found toast;
     * otherwise the text and clear button are updated and the camera pans there over 1000 ms.
     */
    @Override
    public void onAddressPicked(LatLng latLng, String address) {
        if (!StringUtil.isEmpty(address)) {
            if (latLng == null) {
                showToast(getString(R.string.un_find_the_adr), Toast.LENGTH_SHORT);
            } else {
                searchAddressView.setText(address);
                clearSearchButton.setVisibility(View.VISIBLE);
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng), 1000, new AddressCameraCallback(this));
            }
        }
    }

    /**
     * Pops the entry that showSearchFragment added with addToBackStack, which removes the search
     * fragment.
     */
    @Override
    public void onPickCancelled() {
        if (fragmentManager != null) fragmentManager.popBackStack();
    }

    /**
     * An AMap error code of 0 means a successful fix; any other code is only logged with its code
     * and info.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null && amapLocation.getErrorCode() == 0) {
            //展示自定义定位小蓝点
            if (lastLocation == null) {
                // Zooms to 16 only on the very first fix, when lastLocation is still null, so
                // later fixes keep the user's zoom.
                aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            }
            if (locationListener != null) {
                locationListener.onLocationChanged(amapLocation);
            }
            lastLocation = amapLocation;
            // The location is persisted only when it carries a city or a province.
            if (!TextUtils.isEmpty(lastLocation.getCity()) || !TextUtils.isEmpty(amapLocation.getProvince())) {
                LocationManager.saveLocation(amapLocation);
            }
            currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            ActivityCacheUtil.saveLatLng(currentLatLng);
            // The map auto-centres on the device only while no activities are loaded and the
            // first-locating phase is still on.
            if (userActivities.size() == 0) {
                if (firstLocating) locateAt(currentLatLng);
            }
        } else if (amapLocation != null) {
            String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
            Log.e("location err", errText);
        }
    }

    /**
     * Always returns true, which consumes the tap so the map's default marker handling does not
     * run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (selectedMarker == null || !marker.getId().equals(selectedMarker.getId())) {
            cameraFollowing = false;
            List<UserActivity> myEvents = markerActivities.get(marker.getId());
            if (myEvents != null && myEvents.size() > 0) {
                showActivityPopup(myEvents);
                // The selected icon shows summed values: activities with bonus 5 and 3 and points
                // 10 and 0 give an icon for 8 and 10.
                int totalBonus = 0;
                int points = 0;
                for (UserActivity activity : myEvents) {
                    totalBonus += activity.getBonus();
                    points += activity.getPoints();
                }
                BitmapDescriptor iconDescriptor = LocationManager.createIcon(this, totalBonus, points, true, 1.0f);
                marker.setIcon(iconDescriptor);
                // A marker with no activity list is never selected, so a later tap on it runs this
                // check again.
                selectedMarker = marker;
            }
        }
        return true;
    }

    /**
     * A drag turns following back on, so the next finished camera move locates at its target.
     */
    @Override
    public void onTouch(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            cameraFollowing = true;
        }
    }

    /**
     * Tapping empty map closes any open activity popup.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (activityPopup != null && activityPopup.isShowing()) {
            activityPopup.dismiss();
        }
    }

    /**
     * Fires while the camera moves; dropping the pending runnable means only the final resting
     * position is located.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (pendingLocateRunnable != null) {
            handler.removeCallbacks(pendingLocateRunnable);
            pendingLocateRunnable = null;
        }
    }

    /**
     * Stores the target, updates the position button state, and locates there only when following
     * is on and the first-locating phase has ended.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        cameraTarget = cameraPosition.target;
        updatePositionIcon(cameraTarget);
        if (cameraFollowing) {
            if (!firstLocating) locateAt(cameraTarget);
        }
    }

    /**
     * The listener is stored on every call, but the client is built only when none exists: high
     * accuracy, address lookup on, a 30000 ms interval and a 15000 ms HTTP timeout.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        locationListener = listener;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy).setKillProcess(true).setNeedAddress(true);
            locationOption.setInterval(30000).setHttpTimeOut(15000);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    /**
     * Nulls the client after destroying it so that a later activate builds a fresh one.
     */
    @Override
    public void deactivate() {
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * Compares absolute degree differences with 0.0001: a target 0.00005 away on both axes gives
     * bt_position_1, while 0.0002 off in latitude gives bt_position_0.
     */
    private void updatePositionIcon(LatLng target) {
        double latOffset = Math.abs(currentLatLng.latitude - target.latitude);
        double lngOffset = Math.abs(currentLatLng.longitude - target.longitude);
        if (latOffset > 0.0001 || lngOffset > 0.0001) {
            positionIcon.setBackgroundResource(R.drawable.bt_position_0);
        } else {
            positionIcon.setBackgroundResource(R.drawable.bt_position_1);
        }
    }

    /**
     * The popup is created lazily with focus and a dismiss listener; an existing one is dismissed
     * first so it reopens with the new data, bottom-centred over rlMain.
     */
    private void showActivityPopup(List<UserActivity> activities) {
        if (activityPopup == null) {
            activityPopup = new ActivityListPopup(this);
            activityPopup.setFocusable(true);
            activityPopup.setOnDismissListener(new PopupDismissListener(this));
        } else {
            activityPopup.dismiss();
        }
        activityPopup.setData(activities);
        activityPopup.showAtLocation(findViewById(R.id.rlMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Replaces the fmSearch container and adds a back stack entry, so the back key or popBackStack
     * removes it with the same slide animations.
     */
    private void showSearchFragment(String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_right, R.anim.in_from_right, R.anim.out_to_right);
        ft.replace(R.id.fmSearch, getFragment(tag), tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Returns the single cached AdrSearchFragment for SEARCH_FRAGMENT_TAG and null for any other
     * id.
     */
    private Fragment getFragment(String id) {
        Fragment fmt = null;
        if (SEARCH_FRAGMENT_TAG.equals(id)) {
            if (adrSearchFragment == null) {
                adrSearchFragment = new AdrSearchFragment();
            }
            fmt = adrSearchFragment;
        }
        return fmt;
    }

    /**
     * Uses view_position as the location icon with a translucent red stroke and fill at alpha 30,
     * turns off the built-in location, zoom and compass controls, and picks the map language from
     * AppUtils.isChinese.
     */
    private void setupMyLocation() {
        MyLocationStyle locationStyle = new MyLocationStyle();
        View myPositionView = LayoutInflater.from(this).inflate(R.layout.view_position, null);
        BitmapDescriptor positionIcon = BitmapDescriptorFactory.fromView(myPositionView);
        locationStyle.myLocationIcon(positionIcon);
        locationStyle.strokeColor(Color.argb(30, 255, 0, 0));
        locationStyle.radiusFillColor(Color.argb(30, 255, 0, 0));
        aMap.setMyLocationStyle(locationStyle);
        locationStyle.strokeWidth(0);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.setOnCameraChangeListener(this);
        aMap.setLocationSource(this);
        // Enabling the location layer with this activity as LocationSource is what makes the map
        // call activate.
        aMap.setMyLocationEnabled(true);
        if (AppUtils.isChinese(this))
            aMap.setMapLanguage("zh_cn");
        else
            aMap.setMapLanguage("en");
    }

    /**
     * Runs only once, on the first refreshMarkers, because listenersAttached guards it. It ends
     * the first-locating phase, attaches the marker, touch and click listeners, and calls
     * checkFreshman.
     */
    private void setupMap() {
        if (!listenersAttached) {
            listenersAttached = true;
            firstLocating = false;
            aMap.setOnMarkerClickListener(this);
            aMap.setOnMapTouchListener(this);
            aMap.setOnMapClickListener(this);
            checkFreshman();
            if (firstLocating && userActivities != null && userActivities.size() == 0) {
                if (!uploadPromptShown) {
                    uploadPromptShown = true;
                    PromptDialog.show(this, R.drawable.bg_prompt, null, getString(R.string.un_find_near_ua),
                            getString(R.string.cancel), getString(R.string.to_list), true, true, new ToListDialogListener(this));
                }
            }
        }
    }

    /**
     * Skipped while locatePending is true; otherwise the locate is delayed through scheduleLocate.
     */
    private void locateAt(LatLng latLng) {
        if (!locatePending) scheduleLocate(latLng);
    }


    /**
     * At zoom 12 or above it only pans and keeps the zoom. Below 12 it also zooms to 16, so zoom
     * 10 ends at 16. Both animations run for 300 ms with different callbacks.
     */
    final void animateTo(LatLng latLng) {
        float zoom = aMap.getCameraPosition().zoom;
        if (zoom >= 12) {
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng), 300, new CameraCallbackNear(this));
        } else {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16), 300, new CameraCallbackZoom(this));
        }
    }

    /**
     * Removes all old markers and regroups the activities by POI id: activities at A, A and B give
     * two markers with lists [a1, a2] and [b]. A null POI id is a valid HashMap key, so such
     * activities share one marker.
     */
    final void refreshMarkers() {
        if (markers != null && markers.size() > 0) {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
        markerActivities.clear();
        Map<String, List<UserActivity>> groupActivities = new HashMap<>();
        for (UserActivity activity : userActivities) {
            String poiId = activity.getPoi_id();
            List<UserActivity> myGroupActivities = groupActivities.get(poiId);
            if (myGroupActivities == null) {
                myGroupActivities = new ArrayList<>();
                myGroupActivities.add(activity);
                groupActivities.put(poiId, myGroupActivities);
            } else {
                groupActivities.get(poiId).add(activity);
            }
        }

        Collection<List<UserActivity>> activityLists = groupActivities.values();
        for (List<UserActivity> list : activityLists) {
            Marker marker = LocationManager.createMarker(context, list, aMap, false);
            markerActivities.put(marker.getId(), list);
            markers.add(marker);
        }

        // The first refresh finishes map setup, which ends the first-locating phase.
        if (!listenersAttached) {
            setupMap();
        }
    }

    /**
     * With GPS off, the map is hidden and the no-internet layout shown. Before any fix it does
     * nothing. Otherwise it posts the locate 500 ms later and keeps the runnable so onCameraChange
     * can cancel it.
     */
    private void scheduleLocate(final LatLng latLng) {
        if (!GpsUtils.isGpsEnabled(this)) {
            noInternetLayout.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            locatePending = false;
        } else {
            if (lastLocation == null) {
                locatePending = false;
                return;
            }
            if (!locatePending) {
                pendingLocateRunnable = new DelayedLocateRunnable(this, latLng);
                handler.postDelayed(pendingLocateRunnable, 500);
            }
        }
    }

    /**
     * Runs its body only once because the uploadPromptShown flag is set first, and subscribes
     * FreshmanCallback only when isNot_freshman is false.
     */
    final void checkFreshman() {
        if (!uploadPromptShown) {
            uploadPromptShown = true;
            if (!user.isNot_freshman()) {
                subscribeTo(new FreshmanCallback(this));
            }
        }
    }

    /**
     * The marker response is handled by MarkerLoadCallback.
     */
    private void loadMarkers() {
        ApiClient.getInstance().getMarkers(new MarkerLoadCallback(this));
    }

    /**
     * Always plays a 1000 ms squash on the pet (scaleX 1 to 0.93 to 1, scaleY 1 to 1.07 to 1) with
     * a one-cycle interpolator. Outside word mode it shows the loading dialog and requests the
     * pet, passing the fade holder to the callback.
     */
    final void playPetAnimation(){
        Random random = new Random();
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        PropertyValuesHolder scale1 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.07f, 1.0f);
        PropertyValuesHolder scale2 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.93f, 1.0f);
        ObjectAnimator animatorSet = ObjectAnimator.ofPropertyValuesHolder(petIcon, scale2, scale1).setDuration(1000);
        animatorSet.setInterpolator(new CycleInterpolator(1.0f));
        animatorSet.start();
        if (!petWordsMode) {
            loadingDialog.show();
            ApiClient.getInstance().loadPet(new PetAnimationCallback(this, alpha));
        } else {
            if (petHandler == null) petHandler = new Handler();
            if (petRunnable == null) petRunnable = new PetRunnable(this, alpha);
            // Clears any queued fade first, so repeated taps restart the 5000 ms timer instead of
            // stacking runnables.
            petHandler.removeCallbacks(petRunnable);
            petWords = getResources().getStringArray(R.array.pet_words);
            petTextView.setText("" + petWords[random.nextInt(petWords.length)]);
            petTextView.setBackgroundResource(R.drawable.bg_pet_white);
            petTextView.setAlpha(1.0f);
            // Grows the bubble horizontally from width 0 to full over 150 ms while the height
            // stays at 1, around an absolute pivot of (1, 1) px.
            ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
            animation.setDuration(150);
            animation.setFillAfter(true);
            petTextView.setAnimation(animation);
            animation.startNow();
            petHandler.postDelayed(petRunnable, 5000);
        }
    }

    /**
     * The back key closes the popup first, then the search fragment, and only otherwise exits the
     * app. It is consumed in all three cases; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (activityPopup != null && activityPopup.isShowing()) {
                activityPopup.dismiss();
            } else {
                if (adrSearchFragment != null && adrSearchFragment.isVisible()) {
                    onPickCancelled();
                } else {
                    SSZQApplication.exitApp();
                }
            }
            result = true;
        }
        else result = super.onKeyDown(keyCode, event);
        return result;
    }
}
