/*
 * Runs the main map screen. It locates the device with the AMap location client, asks the server
 * for the tasks near the map centre, groups them into markers and opens a bottom popup that lists
 * the tasks of a tapped marker. A fetch starts from onLocationChanged or from a finished camera
 * move and goes through scheduleFetch and fetchNearbyActivities; its result replaces
 * userActivities, which refreshMarkers clusters off the main thread and draws. The first draw
 * calls attachMapListeners, which clears firstLoad and wires the marker and touch handlers. The
 * shared flags fetchingNearby, needsMapRefresh and firstLoad decide whether a camera change starts
 * a new request. The screen also runs update and startup dialogs, the daily check-in through the
 * pet icon, the unread and upload badges driven by EventBus events, and the task counters keyed by
 * the district code of the last complete fix.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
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
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.util.DeviceStateChecker;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.common.util.update.AppUpdateInfo;
import com.galdelio.common.util.update.DownloadManager;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.api.WechatApi;
import com.galdelio.shunshouzhuanqian.fragments.SearchFragment;
import com.galdelio.shunshouzhuanqian.popup.ShareDialog;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.shunshouzhuanqian.util.CompassListener;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.activities.MessageCenterActivity;
import com.galdelio.sszq.common.activities.OrderTaskEntranceActivity;
import com.galdelio.sszq.common.activities.PersonalCenterActivity;
import com.galdelio.sszq.common.activities.PlayVideoActivity;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.activities.UnUploadFileUAsActivity;
import com.galdelio.sszq.common.entities.ADInfo;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.UAMarker;
import com.galdelio.sszq.common.entities.UnUploadFileUA;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.eventBus.MsgEvent;
import com.galdelio.sszq.common.entities.eventBus.OtherEvent;
import com.galdelio.sszq.common.entities.eventBus.PopupWindowEvent;
import com.galdelio.sszq.common.entities.eventBus.UAEvent;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.preferences.AlphaAnimations;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.receivers.MessageReceiver;
import com.galdelio.sszq.common.services.FileUploadService;
import com.galdelio.sszq.common.widgets.ADDialogFragment;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.google.gson.JsonObject;
import com.meiqia.meiqiasdk.util.MQSoundPoolManager;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Serves as the map's LocationSource, so enabling the location layer in setupMap makes AMap call
 * activate, which builds the location client that reports back to onLocationChanged. It also
 * receives the SearchFragment callbacks moveToLocation, searchTask and closeSearch.
 */
public class MapActivity extends SSZQBaseActivity implements AMapLocationListener, AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMap.OnMapTouchListener, AMap.OnMarkerClickListener, LocationSource, SearchFragment.SearchCallback {

    /**
     * The same tag names the fragment in the transaction and selects the SearchFragment branch in
     * createFragment; any other tag gives createFragment a null result.
     */
    public static final String searchFragmentTag = "frag_search";
    private AMap aMap; //高德地图
    private AMapLocationClient locationClient; //定位
    private AMapLocationClientOption locationOption; //定位参数
    private LocationSource.OnLocationChangedListener locationChangedListener; //定位监听
    /**
     * Stays null until the first successful fix. While it is null, the list and online buttons
     * show a toast instead of opening, fetchNearbyActivities does nothing, and onLocationChanged
     * knows to zoom the map to level 14 on the first fix.
     */
    private AMapLocation lastLocation; //上次定位到的位置，位置改变时重新设置
    /**
     * currentLatLng can be seeded from the persisted last location in loadData before any fix
     * arrives. cameraCenter is written only in onCameraChangeFinish, so it is null until the first
     * camera move ends.
     */
    private LatLng currentLatLng, cameraCenter; //当前定位到的位置，当前屏幕中心点位置
    /**
     * selectedMarker is the marker drawn with the highlighted icon. The popup's dismiss listener
     * redraws it plain and clears it.
     */
    private Marker selectedMarker, locationMarker; //选中的marker，当前位置marker
    /**
     * Replaced by the visible tasks of each fetch, filtered in place by searchTask, and swapped
     * for a cluster's own list when a multi-place cluster is tapped. refreshMarkers always
     * clusters whatever this list holds at that moment.
     */
    private List<UserActivity> userActivities; //获取的任务数据
    /**
     * Holds the markers drawn by the last refreshMarkers call; that method destroys all of them
     * before it draws the next set.
     */
    private List<Marker> markers; //生成的marker
    private List<ADInfo> adList; //广告数据

    ImageView positionIcon, hintMsgView, onlineIcon, petIcon, clearKeyIcon; //图标
    LinearLayout listModelLayout, myActivitiesLayout, userInfoLayout, searchKeyLayout, noInternetLayout;
    RelativeLayout positionLayout, msgCenterLayout, onlineLayout, uploadingLayout, orderTaskLayout, gettingDataLayout;
    TextView searchAddressView, gettingDataText; //搜索地址，获取数据动画
    TextView onlineCountView, uploadingTextView, unSubmitCountView, orderTaskCountView; //在线任务数，上传提示，进行中任务数，预约任务数
    TextView petView, searchKeyView; //公仔提示, 搜索关键字
    private String[] petWords;
    private String updateCancelLabel = null, updateMessage = null, searchKey; //更新回调信息，附近任务列表搜索关键字
    private User currentUser;
    private int lastPetColorIndex = 0;
    ShareDialog activityPopup; //任务列表弹框
    /**
     * fetchingNearby is true while a nearby request is in flight and blocks new ones. firstLoad
     * stays true until the first markers are drawn. nearbyRequested stays false until a result
     * holding a bonus task arrives or the nearest-task lookup succeeds. A pending fetch runs only
     * when needsMapRefresh is true. locationReported turns true once the server accepts a
     * location. mapReady keeps the permission callback from running setupMap twice.
     */
    private boolean fetchingNearby, firstLoad, dialogShowing, checkedInToday, updateAvailable, nearbyRequested, noNearbyActivities, adReady, updateDialogShown, mapReady, listenersAttached, locationReported, needsMapRefresh;
    MapView mapView; //地图view
    private AppUpdateInfo updateInfo; //更新信息
    ProgressBar progressBar; //更新进度条
    public FragmentManager fragmentManager; //fragment管理器
    private MessageReceiver messageReceiver;
    private IntentFilter intentFilter;
    /**
     * mainHandler runs the delayed nearby fetch on the main thread; petHandler times the hiding of
     * the pet's speech bubble.
     */
    private Handler mainHandler, petHandler;
    /**
     * The pending fetch is kept so that onCameraChange can cancel it. The pet runnable is built
     * once and reused, because removeCallbacks only matches the same instance.
     */
    private Runnable cameraFetchRunnable, petResetRunnable;
    /**
     * Keyed by the AMap Marker id once showMarkers has run, so that marker clicks and popup
     * dismissal can find the task group behind a marker.
     */
    private Map<String, UAMarker> uaMarkerMap; //地图上生成的所有marker
    private ADDialogFragment adDialog; //应用内广告
    private MQSoundPoolManager meiqiaManager; //美洽消息提示音
    private CompassListener locationMarkerHelper; //定位marker工具

    SearchFragment searchFragment; //搜索fragment

    /**
     * Given to the MessageReceiver registered in readIntent for the three customer-service
     * actions. Every message posts a new_mq_msg event, which onMsgEvent turns into a red dot while
     * the screen is resumed, and plays the new-message sound.
     */
    private Handler meiqiaHandler = new Handler() {  //美洽消息处理
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EventBus.getDefault().post(new MsgEvent(null, "new_mq_msg"));
            meiqiaManager.playSound(R.raw.mq_new_message);
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN) //消息订阅：上传文件提示
    public void onUAEvent(UAEvent event) {
        if (event != null)
            if (event.getType().equals("allUAsAllFilesUploaded")) { //如果所有任务所有文件上传完成，隐藏上传提示
                uploadingLayout.setVisibility(View.GONE);
                uploadingTextView.clearAnimation();
            } else if (event.getType().equals("haveUAsFilesUploading")) { //如果有任务正在上传，显示上传提示
                uploadingLayout.setVisibility(View.VISIBLE);
                AlphaAnimations.blink(uploadingTextView);
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)  //消息订阅：新消息提示
    public void onMsgEvent(MsgEvent event) {
        if (event != null)
            if (event.getType().equals("new_msg")) {  //系统消息中心新消息提示
                hintMsgView.setVisibility(View.VISIBLE); //显示消息中心红色提示
            } else if (event.getType().equals("new_mq_msg") && resumed) {
                messageDot.setVisibility(View.VISIBLE); //显示客服消息中心红色提示
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) //消息订阅：开启定位，停止定位，修改定位频率
    public void onOtherEvent(OtherEvent event) {
        if (event.getType().equals("start_location")) {
            if (locationClient != null)
                locationClient.startLocation();
        } else if (event.getType().equals("stop_location")) {
            if (locationClient != null)
                locationClient.stopLocation();
        } else if (event.getType().equals("change_position_interval")) {
            long interval = (Long) event.getData();
            locationOption.setInterval(interval); //修改定位频率
            if (!locationClient.isStarted())
                locationClient.startLocation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) //消息订阅：布局靠下，上移屏幕中心点
    public void onPopupWindowEvent(PopupWindowEvent event) {
        if (event != null && selectedMarker != null)
            if (event.getType().equals("changeHeight") && resumed) {
                int mapHeight = mapView.getHeight();
                int visibleHeight = event.getChangeSize();
                // Treats changeSize as the height the popup takes from the bottom. For example, a
                // map 1600 px high with a 600 px popup gives an offset of 800 - 500 = 300. The
                // camera moves to a point 300 px below the marker, which leaves the marker at y =
                // 500, the centre of the 1000 px left uncovered.
                int offset = mapHeight / 2 - (mapHeight - visibleHeight) / 2;
                Projection projection = aMap.getProjection();
                Point startPoint = projection.toScreenLocation(selectedMarker.getPosition());
                startPoint.y += offset;
                LatLng toLatLng = projection.fromScreenLocation(startPoint);
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(toLatLng), 300, new AMap.CancelableCallback() {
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
        firstLoad = true;
        needsMapRefresh = true;
        fetchingNearby = false;
        loadingDialog = new LoadingDialog(this);
        fragmentManager = getSupportFragmentManager();
        userActivities = new ArrayList<>();
        markers = new ArrayList<>();
        uaMarkerMap = new HashMap<>();
        currentUser = SSZQApplication.getCurrentUser();
        EventBus.getDefault().register(this);
        SSZQApplication.setCurrentUser(null);
        messageReceiver = new MessageReceiver(meiqiaHandler);
        intentFilter = new IntentFilter();
        intentFilter.addAction("new_msg_received_action");
        intentFilter.addAction("agent_inputting_action");
        intentFilter.addAction("agent_change_action");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);
        meiqiaManager = MQSoundPoolManager.getInstance(this);
        mainHandler = new Handler();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_map);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState); //必须调用

        positionLayout = (RelativeLayout) findViewById(R.id.rlPosition);
        positionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recentring only works once a fix exists. The icon switches straight to the
                // centred state, and moveCameraTo sets needsMapRefresh, so the pan's finish leads
                // to a fetch around the device.
                if (lastLocation != null) {
                    positionIcon.setBackgroundResource(R.drawable.bt_position_1);
                    moveCameraTo(currentLatLng);
                }
            }
        });

        searchAddressView = (TextView) findViewById(R.id.tvSearchAddress);
        searchAddressView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Closes the task popup first so that it does not stay over the search fragment.
                if (activityPopup != null && activityPopup.isShowing())
                    activityPopup.dismiss();
                showSearchFragment(searchFragmentTag);
            }
        });

        listModelLayout = (LinearLayout) findViewById(R.id.llListModel);
        listModelLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Passes the map centre, not the device position, together with the current
                // keyword, so that the list matches what the map shows.
                if (lastLocation == null)
                    showToast2(getString(R.string.failed_to_locate_position), Toast.LENGTH_SHORT);
                else {
                    Intent intent = new Intent(context, UnGrabUAListActivity.class);
                    intent.putExtra("uaType", "offline");
                    intent.putExtra("latLng", cameraCenter);
                    intent.putExtra("searchKey", searchKey);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_stay);
                }
            }
        });

        myActivitiesLayout = (LinearLayout) findViewById(R.id.llMyUserActivities);
        myActivitiesLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (lastLocation == null)
                    showToast2(getString(R.string.failed_to_locate_position), Toast.LENGTH_SHORT);
                else {
                    Intent intent = new Intent(context, MyUAListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_stay);
                }
            }
        });

        userInfoLayout = (LinearLayout) findViewById(R.id.llUserInfo);
        userInfoLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(context, PersonalCenterActivity.class));
                overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_stay);
            }
        });

        msgCenterLayout = (RelativeLayout) findViewById(R.id.rlMsgCenter);
        msgCenterLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(context, MessageCenterActivity.class));
            }
        });

        onlineLayout = (RelativeLayout) findViewById(R.id.rlOnLine);
        positionIcon = (ImageView) findViewById(R.id.ivPositionIcon);

        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The retry does anything only once the network is back and the map exists. It
                // restores the map, forces a refresh and fetches at once around the current camera
                // target.
                if (DeviceStateChecker.isNetworkAvailable(context)) {
                    if (aMap != null) {
                        mapView.setVisibility(View.VISIBLE);
                        noInternetLayout.setVisibility(View.GONE);
                        LatLng latLng = aMap.getCameraPosition().target;
                        needsMapRefresh = true;
                        scheduleFetch(latLng, 0);
                    }
                }
            }
        });

        hintMsgView = (ImageView) findViewById(R.id.ivHintMsg);
        petIcon = (ImageView) findViewById(R.id.ivPet);
        petIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPetClick();
            }
        });

        petView = (TextView) findViewById(R.id.tvPet);

        customerServiceLayout = (RelativeLayout) findViewById(R.id.rlCS);
        messageDot = (ImageView) findViewById(R.id.ivHintCS);
        // The customer-service entry starts hidden; nothing else in this screen shows it again.
        customerServiceLayout.setVisibility(View.GONE);

        onlineCountView = (TextView) findViewById(R.id.tvOnlineNumber);
        onlineIcon = (ImageView) findViewById(R.id.ivOnline);
        onlineIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the same list screen as the list-mode button, but with uaType online; it
                // also needs a fix first.
                if (lastLocation == null)
                    showToast2(getString(R.string.failed_to_locate_position), Toast.LENGTH_SHORT);
                else {
                    Intent intent = new Intent(context, UnGrabUAListActivity.class);
                    intent.putExtra("uaType", "online");
                    intent.putExtra("latLng", cameraCenter);
                    intent.putExtra("searchKey", searchKey);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_stay);
                }
            }
        });

        uploadingTextView = (TextView) findViewById(R.id.tvUploading);
        uploadingLayout = (RelativeLayout) findViewById(R.id.rlUploading);
        uploadingLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(context, UnUploadFileUAsActivity.class));
            }
        });

        gettingDataText = (TextView) findViewById(R.id.tvGettingData);
        gettingDataLayout = (RelativeLayout) findViewById(R.id.rlGettingData);

        searchKeyLayout = (LinearLayout) findViewById(R.id.llSearchKey);
        // Matches the keyword chip to searchKey: with no keyword the chip is hidden and the search
        // box shows its hint, otherwise the hint is blanked so that it does not overlap the chip.
        if (TextUtils.isEmpty(searchKey)) {
            searchKeyLayout.setVisibility(View.GONE);
            searchAddressView.setHint(R.string.search_task_or_address);
        } else {
            searchKeyLayout.setVisibility(View.VISIBLE);
            searchAddressView.setHint("");
        }

        searchKeyView = (TextView) findViewById(R.id.tvSearchKey);
        clearKeyIcon = (ImageView) findViewById(R.id.ivClearKey);
        clearKeyIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Clearing the keyword refetches at once without it. needsMapRefresh is set so
                // that the runnable does not skip. scheduleFetch still ignores the call if a
                // request is already running.
                searchKey = null;
                searchKeyLayout.setVisibility(View.GONE);
                needsMapRefresh = true;
                scheduleFetch(cameraCenter, 0);
                searchAddressView.setHint(R.string.search_task_or_address);
            }
        });

        unSubmitCountView = (TextView) findViewById(R.id.tvUnSubmitUACount);

        orderTaskLayout = (RelativeLayout) findViewById(R.id.rlOrderTask);
        orderTaskLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Intent intent = new Intent(context, OrderTaskEntranceActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_stay);
            }
        });

        orderTaskCountView = (TextView) findViewById(R.id.tvOrderTaskNumber);
    }

    @Override
    public void loadData() {
        if (DeviceStateChecker.isNetworkAvailable(this)) {
            loadingDialog.show();
        }
        if (aMap == null) {
            aMap = mapView.getMap();
            setupMap();
        }
        ServerApi.getInstance().getAppInfo(null, new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                NetworkManager.handleNetworkError(e, activity, noInternetLayout, true);
            }

            private void handleResult(final ErrorInfo info) {
                // Reads app_info.android_app. updateCancelLabel is left null for a forced update
                // and is otherwise set to the cancel text; showStartupDialogs passes it to the
                // upgrade dialog.
                if (info.getType().equals("success")) {
                    JsonObject appVersion = ((JsonObject) info.object).getAsJsonObject("app_info").getAsJsonObject("android_app");
                    int versionCode = appVersion.get("version_code").getAsInt();
                    boolean force = appVersion.get("force").getAsBoolean();
                    updateCancelLabel = force ? null : getString(R.string.cancel);
                    updateMessage = getString(R.string.update_app) + "\n" + appVersion.get("update_content").getAsString();
                    String updateUrl = appVersion.get("android_url").getAsString();
                    String taskShareUrl = appVersion.get("task_share_page_url").getAsString();
                    String pointShopUrl = appVersion.get("point_shop_page_url").getAsString();

                    // Stores the share, shop and achievement page URLs so that other screens can
                    // read them through LocationHelper.
                    LocationHelper.putString2("task_share_page_url", taskShareUrl);
                    LocationHelper.putString2("point_shop_page_url", pointShopUrl);
                    LocationHelper.putString2("task_achievement_page_url", appVersion.get("task_achievement_page_url").getAsString());

                    // updateAvailable only ever becomes true here. showStartupDialogs reads it on
                    // every marker draw, and downloadUpdate uses the saved info.
                    if (202039 < versionCode) { //如果当前版本号<新版本号，保存更新信息
                        updateAvailable = true;
                        updateInfo = new AppUpdateInfo();
                        updateInfo.setAppName(getString(R.string.app_name));
                        updateInfo.setVersionCode(versionCode);
                        updateInfo.setDownloadUrl(updateUrl);
                        updateInfo.setFileName("sszq");
                    }
                } else {
                    // Any non-success answer shows the server's prompt and is passed to the auth
                    // error handler.
                    showToast2(info.getPromptMsg(context), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(context, info);
                }
            }
        });

        // Centres the map on the persisted last position so that the map is not blank before the
        // first fix.
        if (LocationHelper.getLastLocation2() != null) {  //重新打开app，从持久化数据中获取上次定位数据，并显示地图
            currentLatLng = LocationHelper.getLastLocation2();
            moveCameraTo(currentLatLng); //移动地图中心
        }

        // These four calls run without waiting on each other; each one updates its own state when
        // its reply arrives.
        ServerApi.getInstance().updateDeviceInfo(); //更新设备信息
        checkInStatus(); //查询有无签到
        loadAds(); //加载ads数据
        commitInviteCode(); //提交邀请码
    }

    private void downloadUpdate() {
        // Does nothing until the update info has been saved. The download handler writes msg.what
        // into the dialog's progress bar and skips it when no bar was returned.
        if (updateInfo != null) //下载最新的应用
            DownloadManager.getInstance(context).download(updateInfo, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (progressBar != null)
                        progressBar.setProgress(msg.what);
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (!firstLoad) {
            locationOption.setInterval(5000);//日常定位的间隔为5秒
            locationClient.setLocationOption(locationOption);
        }
        SSZQApplication.setCurrentUser(null);
        currentUser = SSZQApplication.getCurrentUser();
        if (currentUser == null) finish();
        // activate only builds a client when locationClient is null, so here it mainly stores the
        // listener again.
        if (locationChangedListener != null) //恢复定位监听
            this.activate(locationChangedListener);

        RxPermissions.getInstance(MapActivity.this).request("android.permission.ACCESS_FINE_LOCATION")
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        // setupMap runs at most once: mapReady is set inside it, so later grants
                        // do nothing.
                        if (granted && !mapReady) { //获得权限后判断地图是否加载，如未加载则加载
                            setupMap();
                        }
                    }
                });

        ServerApi.getInstance().getUnreadMessageCount(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            private void handleResult(ErrorInfo info) {
                // The reply holds the unread count as an int: above zero shows the dot, and zero
                // hides it.
                if (info.getType().equals("success")) //如有未读的消息中心消息
                    if ((int) info.object > 0)
                        hintMsgView.setVisibility(View.VISIBLE);
                    else
                        hintMsgView.setVisibility(View.GONE);
            }
        });

        // Order matters. Tasks with files still waiting show a clickable red banner. Otherwise an
        // upload running in the background shows a blinking blue banner that cannot be clicked.
        // Otherwise the banner is hidden.
        if (UnUploadFileUA.isHaveUnUploadFileUA()) { //存在未上传的任务，显示红色提示
            uploadingLayout.setVisibility(View.VISIBLE);
            uploadingTextView.setText(R.string.have_ua_waiting_upload_file);
            uploadingLayout.setBackgroundResource(R.color.red);
            uploadingTextView.clearAnimation();
            uploadingLayout.setEnabled(true);
        } else if (FileUploadService.allUAsUploading) { //上传服务正在后台上传任务，显示蓝色提示
            uploadingLayout.setVisibility(View.VISIBLE);
            uploadingTextView.setText(R.string.have_file_uploading);
            uploadingLayout.setBackgroundResource(R.color.blue);
            AlphaAnimations.blink(uploadingTextView);
            uploadingLayout.setEnabled(false);
        } else {
            uploadingLayout.setVisibility(View.GONE);
            uploadingTextView.clearAnimation();
        }

        // After the first load, returning to the screen refetches around the last map centre at
        // once.
        if (cameraCenter != null && !firstLoad) { //如果已经定位到位置，开始获取任务信息
            needsMapRefresh = true;
            scheduleFetch(cameraCenter, 0);
        }

        refreshTaskCounts(); //获取3个数量

        // A new compass helper is made on every resume and is stopped and released in onPause. If
        // the location marker already exists, it is attached to the marker again.
        locationMarkerHelper = new CompassListener(this); //初始化定位marker工具
        locationMarkerHelper.startListening();
        if (locationMarker != null)
            locationMarkerHelper.setMarker(locationMarker);
    }

    @Override
    protected void onPause() {
        // Slows locating to 30 s in the background and detaches the compass helper. dialogShowing
        // is reset because any dialog is gone from view.
        super.onPause();
        mapView.onPause();
        locationOption.setInterval(30000);//当 app 进入后台时，定位频率降低为 30 秒
        locationClient.setLocationOption(locationOption);
        dialogShowing = false;
        if (locationMarkerHelper != null) {
            locationMarkerHelper.stopListening();
            locationMarkerHelper.setMarker((Marker) null);
            locationMarkerHelper = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroy() {
        // Tears down what readIntent and activate set up: deactivate stops and destroys the
        // location client, then the EventBus and broadcast receivers are unregistered and the
        // sound pool is released.
        super.onDestroy();
        mapView.onDestroy();
        deactivate();
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        meiqiaManager.release();
    }

    @Override
    public void moveToLocation(LatLng latLng, String address) {
        if (!TextUtils.isEmpty(address)) {
            if (latLng == null) showToast2(getString(R.string.un_find_the_adr), Toast.LENGTH_SHORT);
            else {
                searchAddressView.setHint("");
                searchKey = null;
                searchKeyLayout.setVisibility(View.VISIBLE);
                searchKeyView.setText(address);
                changeSearchBackground();
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng), 1000, new AMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    @Override
    public void searchTask(String key) {
        if (!TextUtils.isEmpty(key)) {
            searchKey = key;
            searchAddressView.setHint("");
            searchKeyLayout.setVisibility(View.VISIBLE);
            searchKeyView.setText(key);
            changeSearchBackground();
            Iterator<UserActivity> iterator = userActivities.iterator();
            UserActivity userActivity;
            while (iterator.hasNext()) {
                userActivity = iterator.next();
                if (!userActivity.getTitle().contains(key) && !userActivity.getPublish_group_name().contains(key)) {
                    iterator.remove();
                }
            }
            if (userActivities.size() == 0) {
                needsMapRefresh = true;
                scheduleFetch(cameraCenter, 0); //如果没有相关任务，重新搜索一遍
            } else
                refreshMarkers();
        }
    }

    @Override
    public void closeSearch() {
        if (fragmentManager != null) {
            fragmentManager.popBackStack(); //关闭搜索框
        }
    }

    private void changeSearchBackground() {
        // Rerolls until the pick differs from the last one. For example, with last index 1, a draw
        // of 1 recurses, and a draw of 2 sets blue. Since the index starts at 0, the first call
        // never picks red.
        int index = (int) (Math.random() * 3); //随机切换一组颜色
        if (lastPetColorIndex == index) {
            changeSearchBackground();
            return;
        }
        lastPetColorIndex = index;
        switch (index) {
            case 0:
                searchKeyLayout.setBackgroundResource(R.drawable.radius_5dp_col_red);
                break;
            case 1:
                searchKeyLayout.setBackgroundResource(R.drawable.radius_5dp_col_green);
                break;
            case 2:
                searchKeyLayout.setBackgroundResource(R.drawable.radius_5dp_col_blue);
                break;
        }
    }

    private void addLocationMarker(LatLng latLng) {
        // Creates the marker only once; later fixes move it with setPosition. The 0.5 anchor
        // centres the arrow icon on the coordinate.
        if (locationMarker == null) {
            BitmapDescriptor des = BitmapDescriptorFactory.fromResource(R.drawable.ic_position); //定位箭头
            MarkerOptions options = new MarkerOptions();
            options.icon(des);
            options.anchor(0.5f, 0.5f);
            options.position(latLng);
            locationMarker = aMap.addMarker(options);
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) { //定位回调
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) { //定位成功
                // On the very first fix the map zooms to level 14 before any pan.
                if (lastLocation == null) {
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
                }
                LatLng latLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                // The first fix creates the marker, hands it to the compass helper and pans to it.
                // Later fixes only move the marker, so the camera does not follow the user.
                if (locationMarker == null) { //添加自定义定位图标
                    addLocationMarker(latLng);
                    locationMarkerHelper.setMarker(locationMarker);
                    moveCameraTo(latLng);
                } else {
                    locationMarker.setPosition(latLng);
                }
                lastLocation = amapLocation;
                // Saves the fix only when province, city, district code and district are all
                // present, because the task counters and the nearest-task lookup depend on them.
                if (!TextUtils.isEmpty(amapLocation.getProvince()) &&
                        !TextUtils.isEmpty(amapLocation.getCity()) &&
                        !TextUtils.isEmpty(amapLocation.getAdCode()) &&
                        !TextUtils.isEmpty(amapLocation.getDistrict())) {
                    AMapLocation lastCityLocation = CoordinateConverter.getCurrentLocation(); //返回的数据正常，才保存
                    CoordinateConverter.setCurrentLocation(amapLocation);
                    // With no complete fix stored before, this is the first one. It refreshes the
                    // counters, saves the city name and turns off further address lookups.
                    if (lastCityLocation == null) { //未检测到上次数据，首次进入了此页面，刷新标签数据
                        refreshTaskCounts();
                        String[] mSpecialCities = {"北京市", "上海市", "天津市", "重庆市"}; //直辖市
                        String cityName = lastLocation.getCity();
                        // A city named in the list gets the district suffix appended: for example,
                        // 北京市 is saved as 北京市市辖区.
                        for (String specialCity : mSpecialCities) {
                            if (cityName.equals(specialCity)) {
                                cityName += "市辖区";
                                break;
                            }
                        }
                        LocationHelper.putString2("current_city", cityName);
                        locationOption.setNeedAddress(false); //不重复获取位置信息
                        locationClient.setLocationOption(locationOption);
                    }
                    // Reports the location until the server answers success, so every complete fix
                    // sends another report until one is accepted.
                    if (!locationReported) {
                        try {
                            WechatApi.getInstance3().updateLocation(amapLocation, new Subscriber() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onNext(Object o) {
                                    handleResult((ErrorInfo) o);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                private void handleResult(ErrorInfo info) {
                                    if (info.getType().equals("success")) { //服务器确实已更新
                                        locationReported = true;
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // lastLocation has just been set to this fix, so this is the fix's own position,
                // and it is persisted for the next launch.
                currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                LocationHelper.saveLastLocation(currentLatLng); //保存当次获取的经纬度
                // While firstLoad holds, onCameraChangeFinish does not fetch, so this is what
                // starts the first fetch; it stops once tasks have loaded.
                if (userActivities.size() == 0 && firstLoad) { //首次加载且无任务数据时加载任务
                    needsMapRefresh = true;
                    scheduleFetch(currentLatLng, 0);
                }
            } else {
                Log.e("location err", "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
            }
        }
    }

    //以下方法为地图相关事件
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Clears needsMapRefresh so that the camera moves caused by the selection do not reload
        // tasks. Returning true consumes the click and stops the map's default marker handling.
        needsMapRefresh = false;
        // Tapping the already selected marker, or a marker that is not in the map such as the
        // location arrow, does nothing.
        if ((selectedMarker == null || !marker.getId().equals(selectedMarker.getId())) && uaMarkerMap.containsKey(marker.getId())) {
            UAMarker uaMarker = uaMarkerMap.get(marker.getId());
            List<UserActivity> list = uaMarker.getUserActivityList();
            int bonus = 0, points = 0;
            // Sums the group's bonus and points for the highlighted icon. For example, tasks with
            // bonuses 3 and 5 draw a total of 8.
            for (UserActivity userActivity : list) { //重新绘制当前点击的marker
                bonus += userActivity.getBonus();
                points += userActivity.getPoints();
            }
            BitmapDescriptor descriptor = CoordinateConverter.createUaMarkerIcon(this, uaMarker, bonus, points, true, 1.0f);
            marker.setIcon(descriptor);
            selectedMarker = marker;
            // A cluster that spans different places is split, not listed. Its tasks become
            // userActivities, the map zooms in, and when the zoom finishes refreshMarkers clusters
            // again at the closer zoom.
            if (uaMarker.isHaveDifferentPoi()) { //聚落点类型，先放大，再重新绘制marker
                needsMapRefresh = false;
                fetchingNearby = false; //选中此poi，直接显示附近所有task
                userActivities = uaMarker.getUserActivityList();
                float currentMapLevel = aMap.getCameraPosition().zoom;
                LatLng targetLatLng = marker.getPosition();
                // Adds two zoom levels, capped at the maximum. For example, with a maximum of 19,
                // zoom 16 goes to 18, and zoom 18 goes to 19 instead of 20.
                float targetMapLevel = currentMapLevel + 2 > aMap.getMaxZoomLevel() ? aMap.getMaxZoomLevel() : currentMapLevel + 2;
                aMap.animateCamera(CameraUpdateFactory.zoomTo(targetMapLevel), new AMap.CancelableCallback() { //放大+中点偏移
                    @Override
                    public void onFinish() {
                        refreshMarkers();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(targetLatLng));
            } else { //普通poi类型，显示该位置的所有任务
                // A cluster at a single place, or a single task, opens the popup listing all of
                // its tasks.
                if (list != null && list.size() > 0)
                    showActivityPopup(list);
            }
        }
        return true;
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Any drag marks the map for refresh, so the camera finish that follows may fetch; any
        // touch also closes the popup.
        if (event.getAction() == MotionEvent.ACTION_MOVE) //地图移动事件
            needsMapRefresh = true;
        if (activityPopup != null && activityPopup.isShowing()) { //关闭任务popup
            activityPopup.dismiss();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (activityPopup != null && activityPopup.isShowing()) { //关闭任务popup
            activityPopup.dismiss();
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Cancels a pending fetch while the camera is still moving. Together with the 500 ms delay
        // in onCameraChangeFinish, this means only a camera that stays still for 500 ms gets
        // fetched.
        if (cameraFetchRunnable != null && !firstLoad) { //判断定时器，移动地图立即取消
            mainHandler.removeCallbacks(cameraFetchRunnable);
            cameraFetchRunnable = null;
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Records the new centre and updates the position icon. For example, a drag that ends
        // schedules a fetch in 500 ms, and if another drag starts within that time, onCameraChange
        // drops the pending fetch.
        cameraCenter = cameraPosition.target;
        updatePositionIcon(cameraCenter);
        if (!firstLoad) {
            scheduleFetch(cameraCenter, 500);
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        locationChangedListener = listener;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this); //初始化定位
            locationOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this); //设置定位回调监听
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy).setKillProcess(true).setNeedAddress(true).setInterval(5000).setHttpTimeOut(15000); //设置高精度定位模式
            locationOption.setSensorEnable(true);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();//启动定位
        }
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();//停止定位
            locationClient.onDestroy();//销毁定位客户端。
        }
        locationClient = null;
    }

    private void updatePositionIcon(LatLng toLatLng) {
        // Shows the centred icon when the map centre is within 0.0001 degrees of the device in
        // both latitude and longitude, roughly 11 m of latitude. A larger offset in either shows
        // the off-centre icon. currentLatLng must already be set.
        if (Math.abs(currentLatLng.latitude - toLatLng.latitude) > (0.0001) ||
                Math.abs(currentLatLng.longitude - toLatLng.longitude) > (0.0001)) {
            positionIcon.setBackgroundResource(R.drawable.bt_position_0);
        } else {
            positionIcon.setBackgroundResource(R.drawable.bt_position_1);
        }

    }

    private void showActivityPopup(List<UserActivity> list) {
        // The popup is built once. Its dismiss listener redraws the selected marker with the plain
        // icon, using the group's summed bonus and points, then clears the selection and the
        // popup's list. A popup that already exists is dismissed before it is shown again with the
        // new list.
        if (activityPopup == null) {
            activityPopup = new ShareDialog(this);
            activityPopup.setOnDismissListener(new PopupWindow.OnDismissListener() { //popup隐藏的回调，修改之前选中的marker图标
                @Override
                public void onDismiss() {
                    if (selectedMarker != null) {
                        UAMarker hiddenUaMarker = uaMarkerMap.get(selectedMarker.getId());
                        if (hiddenUaMarker != null) {
                            List<UserActivity> list = uaMarkerMap.get(selectedMarker.getId()).getUserActivityList();
                            if (list != null && list.size() > 0) {
                                int bonus = 0, points = 0;
                                for (UserActivity userActivity : list) {
                                    bonus += userActivity.getBonus();
                                    points += userActivity.getPoints();
                                }
                                BitmapDescriptor descriptor = CoordinateConverter.createUaMarkerIcon(context, hiddenUaMarker, bonus, points, false, 1.0f);
                                selectedMarker.setIcon(descriptor);
                            }
                        }
                        selectedMarker = null;
                    }
                    activityPopup.setUserActivities(null);
                }
            });
        } else { //显示前隐藏当前popup
            activityPopup.dismiss();
        }

        activityPopup.setUserActivities(list);
        activityPopup.showAtLocation((View) findViewById(R.id.rlMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void showSearchFragment(String tag) {
        // Adds the fragment only when it is not already visible, with the same slide for entry and
        // exit. The back-stack entry lets closeSearch and the back key remove it.
        if (searchFragment == null || !searchFragment.isVisible()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_right, R.anim.in_from_right, R.anim.out_to_right);
            transaction.replace(R.id.fmSearch, createFragment(tag), tag);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private Fragment createFragment(String tag) {
        // Reuses one SearchFragment and gives it fresh arguments each time, so it opens with the
        // current keyword.
        Fragment result = null;
        if (searchFragmentTag.equals(tag)) {
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
            }
            result = searchFragment;
            Bundle bundle = new Bundle();
            bundle.putString("searchKey", searchKey);
            searchFragment.setArguments(bundle);
        }
        return result;
    }

    private void setupMap() { //设置地图参数
        // Turns off the built-in location button, zoom controls and compass, registers the camera
        // listener and the location source, and sets the map language from the device locale.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        mapReady = true;
        aMap.getUiSettings().setMyLocationButtonEnabled(false); //设置默认定位按钮,true为显示，false为隐藏
        aMap.getUiSettings().setZoomControlsEnabled(false); //设置缩放按钮，true显示，false隐藏
        aMap.getUiSettings().setCompassEnabled(false); //设置指南针，true显示，false隐藏
        aMap.setOnCameraChangeListener(this); //监听camera
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        if (DeviceInfo.isChinese(this)) {
            aMap.setMapLanguage("zh_cn"); //翻译响应语言
        } else {
            aMap.setMapLanguage("en");
        }
    }

    private void attachMapListeners() {
        // Runs after every marker draw, so the startup dialogs are checked each time. The click
        // and touch listeners are attached, and firstLoad cleared, only on the first call.
        showStartupDialogs();
        if (!listenersAttached) { //未设置地图点击监听
            listenersAttached = true;
            firstLoad = false;
            aMap.setOnMarkerClickListener(this); //marker点击监听
            aMap.setOnMapTouchListener(this); //地图点击监听
            aMap.setOnMapClickListener(this); //地图非marker点击监听
        }
    }

    private void scheduleFetch(final LatLng latLng, long delay) {
        // Drops the request while one is in flight; the caller's position is used only when a new
        // fetch actually starts.
        if (!fetchingNearby) {
            fetchNearbyActivities(latLng, delay);
        }
    }

    private void moveCameraTo(LatLng latLng) { //移动地图到指定地点
        // Keeps the zoom at level 14 or closer and zooms out-of-range maps to 14. For example,
        // zoom 12 pans and zooms to 14, while zoom 16 only pans.
        needsMapRefresh = true; //地图移动一定会获取当前任务
        if (aMap.getCameraPosition().zoom >= 14)
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng), 300, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onCancel() {

                }
            });
        else aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14), 300, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void refreshMarkers() { //转换并绘制marker
        // Destroys the old markers and clears the id map, then clusters userActivities on an IO
        // thread and draws the groups on the main thread.
        if (markers != null && markers.size() > 0) { //清除之前所有的marker
            for (Marker m : markers) {
                m.destroy();
            }
            markers.clear();
        }
        uaMarkerMap.clear();
        Observable.create(new Observable.OnSubscribe<Map<String, UAMarker>>() {
            @Override
            public void call(Subscriber<? super Map<String, UAMarker>> subscriber) {
                Projection pj = aMap.getProjection();
                // This local map shadows the field. It is keyed by the poi id of each group's
                // first task; showMarkers later moves the groups into the field keyed by marker
                // id.
                Map<String, UAMarker> uaMarkerMap = new ConcurrentHashMap<>(); //map
                double scale = ScreenUtil.getDensity(context);
                for (UserActivity ua : userActivities) { //遍历所有活动
                    boolean addedToExistedUAMarker = false;
                    // Each task is compared with the first task of each existing group. It joins
                    // the first group that has the same poi id or lies close enough on screen.
                    for (Map.Entry<String, UAMarker> entry : uaMarkerMap.entrySet()) { //获取已经存在的AMarker
                        UAMarker uaMarker = entry.getValue();
                        UserActivity uaFromList = uaMarker.getUserActivityList().get(0);
                        if (ua.getPoi_id().equals(uaFromList.getPoi_id())) { //poi id 相同
                            uaMarkerMap.get(uaFromList.getPoi_id()).getUserActivityList().add(ua);
                            addedToExistedUAMarker = true;
                            break;
                        } else {
                            //获取Poi两两之间的距离
                            LatLng poi1LatLng = new LatLng((Double) uaFromList.getPoi_location().get(1), (Double) uaFromList.getPoi_location().get(0));
                            // Both positions read index 1 of poi_location as latitude and index 0
                            // as longitude.
                            LatLng poi2LatLng = new LatLng((Double) ua.getPoi_location().get(1), (Double) ua.getPoi_location().get(0));
                            double poi_distance = AMapUtils.calculateLineDistance(poi1LatLng, poi2LatLng);
                            //计算poi之间的像素距离
                            Point p1 = pj.toScreenLocation(poi1LatLng);
                            Point p2 = pj.toScreenLocation(poi2LatLng);
                            // The screen-distance test scales with density. For example, at
                            // density 2, two places join when they are less than 100 px apart
                            // horizontally and 160 px apart vertically.
                            if (Math.abs(p1.x - p2.x) < 50 * scale && Math.abs(p1.y - p2.y) < 80 * scale) {
                                uaMarkerMap.get(uaFromList.getPoi_id()).getUserActivityList().add(ua); //像素距离小于两个point宽度，将ua添加到同一个marker
                                // Joined places less than 50 m apart count as the same place.
                                // Farther ones mark the group as spanning different places, which
                                // makes onMarkerClick zoom in instead of listing.
                                if (poi_distance < 50) {
                                    uaMarkerMap.get(uaFromList.getPoi_id()).setHaveSamePoi(true); //距离小于50的为同地点任务
                                } else {
                                    uaMarkerMap.get(uaFromList.getPoi_id()).setHaveDifferentPoi(true); //距离不小于50的为非同地点任务
                                }
                                addedToExistedUAMarker = true;
                                break;
                            }
                        }
                    }
                    // A task that matched no group starts a new one, recorded with the current
                    // zoom.
                    if (!addedToExistedUAMarker) { //未添加到已存在的AMarker
                        List<UserActivity> list = new ArrayList<>();
                        list.add(ua);
                        UAMarker newUAMarker = new UAMarker();
                        newUAMarker.setMapLevel(aMap.getCameraPosition().zoom);
                        newUAMarker.setUserActivityList(list);
                        uaMarkerMap.put(ua.getPoi_id(), newUAMarker);
                    }
                }
                subscriber.onNext(uaMarkerMap); //onNext
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Object o) {
                        showMarkers((Map<String, UAMarker>) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        gettingDataLayout.setVisibility(View.GONE);
                    }

                    // Adds one marker per group and re-keys the groups by marker id. It then stops
                    // the loading banner and calls attachMapListeners.
                    private void showMarkers(Map<String, UAMarker> map) {
                        for (UAMarker uaMarker : map.values()) {
                            Marker marker = CoordinateConverter.addUaMarker(context, uaMarker, aMap, false);
                            uaMarkerMap.put(marker.getId(), uaMarker);
                            markers.add(marker);
                        }
                        gettingDataText.clearAnimation();
                        gettingDataLayout.setVisibility(View.GONE);
                        attachMapListeners();
                    }
                });
    }

    private void fetchNearbyActivities(final LatLng latLng, long delay) {
        // Offline, the map is swapped for the retry layout; without a fix nothing is requested.
        // Both cases reset fetchingNearby.
        if (!DeviceStateChecker.isNetworkAvailable(this)) {
            noInternetLayout.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            fetchingNearby = false;
        } else if (lastLocation == null) {
            fetchingNearby = false;
        } else {
            cameraFetchRunnable = new Runnable() {
                @Override
                public void run() {
                    // The runnable checks again when it runs, because needsMapRefresh may have
                    // been cleared by a marker click and another fetch may have started during the
                    // delay.
                    if (needsMapRefresh && !fetchingNearby) {
                        fetchingNearby = true;
                        gettingDataLayout.setVisibility(View.VISIBLE);
                        AlphaAnimations.blink(gettingDataText, 1000);
                        Point p = new Point(0, 0);
                        LatLng leftTopLatLng = aMap.getProjection().fromScreenLocation(p);  //获取屏幕左上角的点及其经纬度
                        // The radius is the straight-line distance from the top-left corner of the
                        // screen to the map centre, in km. For example, 3000 m is sent as 3.0. It
                        // uses cameraCenter, while the request point is the latLng argument.
                        double centerToLeftDis = AMapUtils.calculateLineDistance(leftTopLatLng, cameraCenter) / 1000; //计算中心点到此点的距离
                        ActivityApi.getInstance2().getNormalUserActivities(latLng, -1, -1, "distance", centerToLeftDis, searchKey, new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onNext(Object o) {
                                handleResult((ErrorInfo) o);
                            }

                            @Override
                            public void onError(Throwable e) {
                                fetchingNearby = false;
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                if (NetworkManager.handleNetworkError(e, activity, noInternetLayout, true)) {
                                    mapView.setVisibility(View.GONE);
                                }
                                gettingDataLayout.setVisibility(View.GONE);
                                e.printStackTrace();
                            }

                            private void handleResult(ErrorInfo info) {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                if (info.getType().equals("success")) {
                                    List<UserActivity> uaList = (ArrayList<UserActivity>) info.object;
                                    // Keeps only tasks inside the visible bounds, replacing the
                                    // old list even when nothing falls inside.
                                    LatLngBounds allowedRange = aMap.getProjection().getVisibleRegion().latLngBounds; //获取当前范围最小矩形
                                    userActivities.clear();
                                    for (UserActivity activity : uaList) {
                                        if (allowedRange.contains(new LatLng((Double) activity.getPoi_location().get(1), (Double) activity.getPoi_location().get(0)))) { //视图范围内的任务，才放到list中
                                            userActivities.add(activity);
                                        }
                                    }

                                    // On the first result only: if any visible task has a bonus,
                                    // it draws the markers. Otherwise, when the province is known,
                                    // it looks up the nearest task in the province, and that
                                    // lookup clears fetchingNearby.
                                    if (!nearbyRequested) {
                                        boolean hasBonus = false;
                                        for (UserActivity ua : userActivities) {
                                            if (ua.getBonus() > 0) {
                                                hasBonus = true;
                                                break;
                                            }
                                        }
                                        if (hasBonus) {
                                            fetchingNearby = false;
                                            nearbyRequested = true;
                                            refreshMarkers();
                                        } else {
                                            if (!TextUtils.isEmpty(lastLocation.getProvince()))
                                                loadNearestActivity(latLng); //如果当前区域无奖金任务，加载最近一个任务的信息
                                        }
                                    } else {
                                        // Later results draw at once.
                                        fetchingNearby = false;
                                        refreshMarkers();
                                    }
                                } else {
                                    // On failure the banner is hidden and the prompt is shown.
                                    // When the auth handler returns true, locating is stopped.
                                    gettingDataLayout.setVisibility(View.GONE);
                                    showToast2(info.getPromptMsg(context), Toast.LENGTH_SHORT);
                                    if (NetworkManager.handleAuthError(context, info)) {
                                        if (locationClient != null) {
                                            locationClient.stopLocation(); //错误处理返回true时停止定位
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            };
            mainHandler.postDelayed(cameraFetchRunnable, delay);
        }
    }

    private void checkInStatus() { //查询签到状态，未签到时pet显示黄色背景
        // Stores the result in checkedInToday, which decides what a pet tap does. Not checked in
        // yet switches the bubble to the yellow check-in prompt.
        ServerApi.getInstance().isCheckToday(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            private void handleResult(ErrorInfo info) {
                if (info.getType().equals("success")) {
                    checkedInToday = (boolean) info.object;
                    if (!checkedInToday) {
                        petView.setBackgroundResource(R.drawable.bg_pet_yellow);
                        petView.setText(R.string.pet_check_in_today);
                    }
                }
            }
        });
    }

    private void onPetClick() {
        // Every tap squashes the pet icon and springs it back over 1 s; CycleInterpolator(1) runs
        // the scale out and back once.
        final Random random = new Random();
        final PropertyValuesHolder
                alpha = PropertyValuesHolder.ofFloat("alpha", new float[]{1.0f, 0}),
                scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.07f, 1.0f),
                scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.93f, 1.0f);

        ObjectAnimator petAnimator = ObjectAnimator.ofPropertyValuesHolder(petIcon, scaleX, scaleY).setDuration(1000);
        petAnimator.setInterpolator(new CycleInterpolator(1.0f));
        petAnimator.start();
        // If not checked in yet, the tap checks in. Otherwise it shows a random phrase for 5 s.
        if (!checkedInToday) {
            loadingDialog.show();
            ServerApi.getInstance().checkToday(new Subscriber() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
                }

                @Override
                public void onError(Throwable e) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (NetworkManager.handleNetworkError(e, activity, noInternetLayout, true)) {
                        mapView.setVisibility(View.GONE);
                    }
                    e.printStackTrace();
                }

                private void handleResult(ErrorInfo info) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (info.getType().equals("success")) {
                        HashMap map = new HashMap<>();
                        if (currentUser != null) {
                            map.put("nickName", currentUser.getNickname());
                        }
                        // Records an analytics event, attaching the nickname when a user is known.
                        TCAgent.onEvent(context, "003", null, map);
                        checkedInToday = true;
                        JsonObject data = (JsonObject) info.object;
                        String todayPoints = data.get("today_points").getAsString();
                        String tomorrowPoints = data.get("tomorrow_points").getAsString();
                        String continuousDays = data.get("continuous_days").getAsString();
                        String content = getString(R.string.check_in_success, todayPoints, continuousDays, tomorrowPoints);
                        // Colours the today and tomorrow numbers red, one character past each
                        // number. For example, todayPoints "5" found at index 12 is coloured from
                        // 12 to 14. indexOf finds the first match and lastIndexOf the last one.
                        int[] indexes = new int[]{content.indexOf(todayPoints), content.lastIndexOf(tomorrowPoints)};
                        SpannableStringBuilder style = new SpannableStringBuilder(content);
                        style.setSpan(new ForegroundColorSpan(Color.RED), indexes[0], indexes[0] + todayPoints.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        style.setSpan(new ForegroundColorSpan(Color.RED), indexes[1], indexes[1] + tomorrowPoints.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        dialogShowing = true;
                        DialogUtils.showPromptDialog(context, R.drawable.bg_cheers, null, style, null,
                                getString(R.string.i_know), true, true, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        // When the dialog closes, the bubble fades out over 500
                                        // ms.
                                        dialogShowing = false;
                                        ObjectAnimator.ofPropertyValuesHolder(petView, alpha).setDuration(500).start();
                                    }
                                });
                    } else {
                        // A server answer of already_sign_in also marks the check-in as done, so
                        // the next tap shows a phrase; other failures go to the auth handler.
                        if (info.getType().equals("already_sign_in")) {
                            checkedInToday = true;
                        } else {
                            NetworkManager.handleAuthError(context, info);
                        }
                        showToast2(info.getPromptMsg(context), Toast.LENGTH_SHORT);
                    }
                }
            });
        } else {
            if (petHandler == null) {
                petHandler = new Handler();
            }
            if (petResetRunnable == null) {
                petResetRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator.ofPropertyValuesHolder(petView, alpha).setDuration(500).start();
                    }
                };
            }
            // Removes any pending hide first, so repeated taps restart the 5 s timer instead of
            // stacking hides.
            petHandler.removeCallbacks(petResetRunnable);
            petWords = getResources().getStringArray(R.array.pet_words); //如已签到，随机弹出随机语句
            petView.setText(petWords[random.nextInt(petWords.length)] + "");
            petView.setBackgroundResource(R.drawable.bg_pet_white);
            petView.setAlpha(1.0f);
            // Scales the bubble's width from 0 to full around the pixel point (1,1) while keeping
            // its height, so it grows out from the left edge in 150 ms.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1, 1, 1);
            scaleAnimation.setDuration(150);
            scaleAnimation.setFillAfter(true);
            petView.setAnimation(scaleAnimation);
            scaleAnimation.startNow(); //入场动画
            petHandler.postDelayed(petResetRunnable, 5000); //5秒后隐藏
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (activityPopup != null && activityPopup.isShowing()) {
                activityPopup.dismiss();
            } else if (searchFragment != null && searchFragment.isVisible()) {
                closeSearch();
            } else if (FileUploadService.running)
                moveTaskToBack(true);
            else SSZQApplication.finishAllActivities();
        } else result = super.onKeyDown(keyCode, event);
        return result;
    }

    private void loadNearestActivity(LatLng latLng) {
        // Asks for the nearest task in the fix's province, because the visible area had no bonus
        // task.
        ActivityApi.getInstance2().getNearestProvinceActivity(lastLocation.getProvince(), latLng, new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
            }

            @Override
            public void onError(Throwable e) {
                // On error it draws whatever was loaded.
                fetchingNearby = false;
                refreshMarkers();
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                e.printStackTrace();
            }

            private void handleResult(ErrorInfo info) {
                // Releases the fetch lock first so that the follow-up fetch can run.
                fetchingNearby = false;
                if (info.getType().equals("success")) {
                    nearbyRequested = true;
                    UserActivity ua = (UserActivity) info.object;
                    if (ua != null && !TextUtils.isEmpty(ua.getPoi_id())) {
                        // Fits both the nearest task and the current centre on screen with 50 dp
                        // padding. When that animation finishes, it fetches again; nearbyRequested
                        // is now set, so that result is drawn directly.
                        LatLngBounds.Builder builder = LatLngBounds.builder();
                        LatLng uaLatLng = new LatLng((Double) ua.getPoi_location().get(1), (Double) ua.getPoi_location().get(0));
                        builder.include(uaLatLng);
                        builder.include(cameraCenter);
                        LatLngBounds bounds = builder.build();
                        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, ScreenUtil.dp2px(context, 50)), new AMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                scheduleFetch(cameraCenter, 0);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else {
                        // With no nearest task, the flag for the no-nearby prompt in
                        // showStartupDialogs is set and the current list is drawn.
                        noNearbyActivities = true;
                        refreshMarkers();
                    }
                } else {
                    refreshMarkers();
                }
            }
        });
    }

    private void loadAds() {
        // Sets adReady only when the list is not empty; showStartupDialogs shows the ad dialog and
        // consumes the flag.
        ServerApi.getInstance().getGroupADs(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            private void handleResult(ErrorInfo info) {
                if (info.getType().equals("success")) {
                    adList = (List<ADInfo>) info.object;
                    if (adList.size() > 0) {
                        adReady = true;
                    }
                }
            }
        });
    }

    private void showStartupDialogs() { //打开app时的popup提示框
        // Shows at most one dialog per call, in this order: update, beginner video, notification
        // settings, ads, then no nearby tasks. The update dialog wins whenever updateAvailable
        // holds.
        if (updateAvailable) { //有更新版本
            Handler doUpdate = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Message code 2 starts the download, and updateDialogShown keeps it to a
                    // single download.
                    if (msg.what == 2 && !updateDialogShown) {
                        updateDialogShown = true;
                        downloadUpdate();
                    }
                }
            };
            progressBar = DialogUtils.showUpgradeDialog(this, updateMessage, updateCancelLabel, doUpdate);
        } else {
            // The beginner video is offered once: the watched flag is saved before the dialog even
            // opens, and the key comes from refreshTaskCounts.
            boolean watchedVideo = LocationHelper.getBoolean2("watchFreshmanVideo", false);
            final String appVideoKey = LocationHelper.getString2("app_video_key", null);

            if (!watchedVideo && !TextUtils.isEmpty(appVideoKey)) { //新手引导视频弹窗
                LocationHelper.putBoolean2("watchFreshmanVideo", true);
                dialogShowing = true;
                DialogUtils.showPromptDialog(context, R.drawable.bg_watch_freshman_video, null, getString(R.string.watch_freshman_prompt),
                        getString(R.string.watch_later), getString(R.string.watch_now), false, true, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 2) {
                                    loadingDialog.show();
                                    // Marks the user as no longer new and saves the user before
                                    // opening the player with the video URL built from the key.
                                    currentUser.setNot_freshman(true);
                                    currentUser.save();
                                    SSZQBaseApplication.setCurrentUser(currentUser);
                                    dialogShowing = false;
                                    Intent intent = new Intent(context, PlayVideoActivity.class);
                                    intent.putExtra("url", ImageUrls.getUrl(appVideoKey));
                                    startActivity(intent);
                                }
                            }
                        });
            } else if (!DeviceStateChecker.isNotificationAllowed(this) && firstLoad) {
                // This branch only runs while firstLoad holds, which is true on the first call,
                // because attachMapListeners calls this before clearing firstLoad.
                DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.pls_open_push),
                        getString(R.string.cancel),
                        getString(R.string.to_open), true, true, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 2) {
                                    Intent intent = new Intent("android.settings.SETTINGS");
                                    startActivity(intent);
                                }
                            }
                        });
            } else if (adReady) {
                // The flag is cleared first, so each loaded ad list is shown once.
                dialogShowing = true;
                adReady = false;
                adDialog = ADDialogFragment.getInstance(context, adList, "https://cdn.example/", new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // The dialog is closed and hidden before acting. A message code of 1
                        // carries the tapped ADInfo in msg.obj.
                        adDialog.dismiss();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.hide(adDialog);
                        transaction.commit();
                        adDialog = null;
                        if (msg.what == 1) {
                            ADInfo clickedAD = (ADInfo) msg.obj;
                            if (clickedAD != null && !TextUtils.isEmpty(clickedAD.getLink_to_app_page())) {
                                // detail_page opens task details, using the activity id with
                                // uAType 0 or else the template id with uAType 1; map_page does
                                // nothing.
                                switch (clickedAD.getLink_to_app_page()) {
                                    case "detail_page":
                                        Intent intent = new Intent(context, UADetailActivity.class);
                                        if (!TextUtils.isEmpty(clickedAD.getActivity_id())) {
                                            intent.putExtra("activity_id", clickedAD.getActivity_id());
                                            intent.putExtra("uAType", 0);
                                        } else if (!TextUtils.isEmpty(clickedAD.getActivity_template_id())) {
                                            intent.putExtra("activity_id", clickedAD.getActivity_template_id());
                                            intent.putExtra("uAType", 1);
                                        }
                                        intent.putExtra("status", "opening");
                                        startActivity(intent);
                                        break;
                                    case "map_page":
                                        break;
                                }
                            }
                        }
                    }
                });
                adDialog.show(getSupportFragmentManager(), ADDialogFragment.TAG);
            } else if (noNearbyActivities) { //附近没有任务
                dialogShowing = true;
                noNearbyActivities = false;
                if (firstLoad && userActivities != null && userActivities.size() == 0 && !dialogShowing) {
                    dialogShowing = true;
                    DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.un_find_near_ua),
                            getString(R.string.cancel),
                            getString(R.string.to_list), true, true, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    dialogShowing = false;
                                    if (msg.what == 2) {
                                        Intent intent = new Intent(context, UnGrabUAListActivity.class);
                                        intent.putExtra("uaType", "offline");
                                        if (cameraCenter != null) {
                                            intent.putExtra("latLng", cameraCenter);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_stay);
                                        } else {
                                            Toast.makeText(context, getString(R.string.failed_to_locate_position), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    private void commitInviteCode() {
        // Sends the stored invite code until it is settled. Success, or the
        // invitation_code_not_exist answer, sets the flag so that it is not sent again; other
        // replies and errors leave the flag clear, so the next loadData retries.
        if (!LocationHelper.getBoolean2("commit_invite_code", false)) {
            String inviteCode = LocationHelper.getString2("invite_code", null);
            if (inviteCode != null)
                ServerApi.getInstance().invitationCode(inviteCode, new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((ErrorInfo) o);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    private void handleResult(ErrorInfo info) {
                        if (info.getType().equals("success") || info.getMessage().equals("invitation_code_not_exist")) {
                            LocationHelper.putBoolean2("commit_invite_code", true);
                        }
                    }
                });
        }
    }

    private void refreshTaskCounts() {
        // Needs the district code of the last complete fix; without one no request is made.
        String adCode = null;
        if (CoordinateConverter.getCurrentLocation() != null) adCode = CoordinateConverter.getCurrentLocation().getAdCode();
        if (adCode != null) {
            ServerApi.getInstance().getCountAndFreshmanUrl(adCode, 202039, new Subscriber() {

                @Override
                public void onCompleted() {
                }

                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
                }

                @Override
                public void onError(Throwable e) {

                }

                private void handleResult(ErrorInfo errorInfo) {
                    if (errorInfo.getType().equals("success")) {
                        JsonObject jsonObject = (JsonObject) errorInfo.object;
                        int online_count = jsonObject.get("online_task_count").getAsInt();
                        int task_count = jsonObject.get("my_processing_task_count").getAsInt();
                        int orderCount = jsonObject.get("my_order_activity_count").getAsInt(); //预约任务数
                        // Each counter is shown only when above zero, and hidden at zero.
                        if (online_count > 0) {
                            onlineCountView.setText(online_count + "");
                            onlineCountView.setVisibility(View.VISIBLE);
                        } else {
                            onlineCountView.setVisibility(View.GONE);
                        }
                        if (task_count > 0) {
                            unSubmitCountView.setText(task_count + "");
                            unSubmitCountView.setVisibility(View.VISIBLE);
                        } else {
                            unSubmitCountView.setVisibility(View.GONE);
                        }
                        if (orderCount > 0) {
                            orderTaskCountView.setText(orderCount + "");
                            orderTaskCountView.setVisibility(View.VISIBLE);
                        } else {
                            orderTaskCountView.setVisibility(View.GONE);
                        }

                        // An empty video key is not stored, so an earlier key is kept.
                        String appVideoKey = jsonObject.get("app_video_key").getAsString();
                        if (!TextUtils.isEmpty(appVideoKey)) { //设置视频连接信息
                            LocationHelper.putString2("app_video_key", appVideoKey);
                        }

                        // Adds the salesman role to the saved user only once, when the server
                        // reports it and the user lacks it.
                        boolean isSalesman = jsonObject.get("is_salesman").getAsBoolean();
                        if (isSalesman && !currentUser.isSalesman()){
                            currentUser.getRoles().add("salesman");
                            currentUser.save();
                            SSZQApplication.setCurrentUser(currentUser);
                        }

                        // The booking entry follows the server's flag on every refresh.
                        if (isSalesman){ //显示预约任务入口
                            orderTaskLayout.setVisibility(View.VISIBLE);
                        } else {
                            orderTaskLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }
}
