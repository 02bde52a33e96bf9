/*
 * Hosts a shop-claiming screen that shows either a list fragment or a map fragment of shops under
 * one tab bar, starting in whichever mode the launching intent asks for. The two tab buttons flip
 * mapMode and call updateTabSelection, which restyles the tabs and adds or shows the matching
 * fragment. While resumed, the activity listens on the default EventBus for OrderTaskEvent and
 * opens claim, order or notice screens from it. Both claim launches share one request code, so a
 * successful claim from either path is passed back to this activity's caller and closes it.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.shunshouzhuanqian.fragments.OrderShopListFragment;
import com.galdelio.shunshouzhuanqian.fragments.OrderShopMapFragment;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.activities.ShopPlaceOrderActivity;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.entities.eventBus.OrderTaskEvent;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @ClassName: ClaimShopEntranceActivity
 * @Description: 认领商家入口页面 (可切换列表模式、地图模式)
 */
public class ClaimShopEntranceActivity extends SSZQBaseActivity {

    /**
     * Tags are attached only when a fragment is added on a later tab switch; the fragment added on
     * the first call to updateTabSelection carries no tag.
     */
    private static final String LIST_TAG = "listTag";
    private static final String MAP_TAG = "mapTag";
    /**
     * Shared by the report-new-store launch and the claim-existing-shop launch, so
     * onActivityResult handles both alike.
     */
    private static final int REQUEST_CLAIM_SHOP = 1;
    OrderShopMapFragment mapFragment;
    OrderShopListFragment listFragment;
    /**
     * Read from EXTRA_IS_MAP_MODE with a default of false (list mode), then toggled by the tab
     * buttons; true means the map fragment is the visible one.
     */
    private boolean mapMode;
    public static final String EXTRA_IS_MAP_MODE = "isMapMode";   // 是否以地图模式打开
    private String activityId;
    private String updateTime;
    ImageView backButton;   // 返回按钮
    TextView mapModeButton;  // 地图模式，点击后显示地图
    TextView myShopButton;   // 点击后显示商店列表
    TextView reportButton;   // 上报新店，点击后进入新建门店页面

    @Override
    public void readIntent() {
        loadingDialog = new LoadingDialog(this);
        activityId = getIntent().getStringExtra("activity_id");
        updateTime = getIntent().getStringExtra("updateTime");
        mapMode = getIntent().getBooleanExtra(EXTRA_IS_MAP_MODE, false);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable(MAP_TAG, null);
            savedInstanceState.putParcelable(LIST_TAG, null);
        }

        setContentView(R.layout.act_order_task);

        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        myShopButton = (TextView) findViewById(R.id.tvMyShop);
        myShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard skips the transaction when the list tab is already current, so
                // repeated taps do nothing.
                if (mapMode) {
                    mapMode = false;
                    updateTabSelection(false);
                }
            }
        });

        mapModeButton = (TextView) findViewById(R.id.tvMapMode);
        mapModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the list tab: only a real change from list to map runs
                // updateTabSelection.
                if (!mapMode) {
                    mapMode = true;
                    updateTabSelection(false);
                }
            }
        });

        reportButton = (TextView) findViewById(R.id.tvReport);
        reportButton.setText(R.string.report_new_store);
        reportButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intNew = new Intent();
                // Launched by action string rather than by class; isCreateNewPoi marks this as the
                // new-shop path, and the result comes back through onActivityResult under
                // REQUEST_CLAIM_SHOP.
                intNew.setAction("ClaimShopActivity");
                intNew.putExtra("activity_id", activityId);
                intNew.putExtra("isCreateNewPoi", true);        // 表示新添加POI的入口
                startActivityForResult(intNew, REQUEST_CLAIM_SHOP);
            }
        });

        findViewById(R.id.tvTip).setVisibility(View.VISIBLE);

        // One Bundle instance is given as arguments to both fragments, so they receive the same
        // activity id, parent view id and is_my_shop=false.
        Bundle bundle = new Bundle();
        bundle.putString("activity_id", activityId);
        bundle.putInt("parent_main_view_id", ((RelativeLayout) findViewById(R.id.rlMain)).getId());
        bundle.putBoolean("is_my_shop", false);
        listFragment = new OrderShopListFragment();
        listFragment.setArguments(bundle);
        mapFragment = new OrderShopMapFragment();
        mapFragment.setArguments(bundle);

        // isFirstTime=true adds only the fragment for the starting mode; the other one is added
        // lazily on the first tab switch.
        updateTabSelection(true);
    }

    @Override
    public void loadData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so events arrive only while this
        // screen is in the foreground and repeated resumes never register it twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrderTaskEvent(OrderTaskEvent event) {
        if (event != null) {
            final TaskPoi poi = event.getTaskPoi();
            switch (event.getEventType()) {
                case 1:     // 认领商家
                    if (poi != null) {
                        final Intent intent = new Intent(context, ClaimShopActivity.class);
                        intent.putExtra("activity_id", activityId);
                        intent.putExtra("taskPoi", poi);

                        // The POI location list holds longitude at index 0 and latitude at index
                        // 1, hence the swapped order for LatLng(latitude, longitude).
                        LatLng latLng1 = new LatLng(poi.getPoi().getLocation().get(1), poi.getPoi().getLocation().get(0));
                        LatLng latLng2 = LocationHelper.getLastLocation2();
                        // calculateLineDistance gives metres between the shop and the last known
                        // position; e.g. a shop 800 m away gives d=800 and shows the confirmation
                        // dialog, while one 300 m away opens the claim screen at once.
                        float d = AMapUtils.calculateLineDistance(latLng1, latLng2);
                        if (d > 500) {  // 当前距离大于 500 米
                            DialogUtils.showPromptDialog(context, R.drawable.bg_prompt,
                                    null,
                                    getString(R.string.to_claim_tip),
                                    getString(R.string.cancel),
                                    getString(R.string.to_claim), false, true,
                                    new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            // Only a dialog reply with what == 2 starts the claim
                                            // screen; any other message leaves the user on this
                                            // page.
                                            if (msg.what == 2) {
                                                startActivityForResult(intent, REQUEST_CLAIM_SHOP);
                                            }
                                        }
                                    });
                        } else {
                            startActivityForResult(intent, REQUEST_CLAIM_SHOP);
                        }
                    }
                    break;
                case 2:     // 商家下单
                    if (poi != null) {
                        // Ordering is opened without a result request, so finishing an order never
                        // closes this screen.
                        final Intent intent = new Intent(context, ShopPlaceOrderActivity.class);
                        intent.putExtra("activity_id", activityId);
                        intent.putExtra("poi_name", poi.getPoi().getName());
                        intent.putExtra("updateTime", updateTime);
                        intent.putExtra("private_poi_id", poi.getPoi().getPoi_id());
                        startActivity(intent);
                    }
                    break;
                case 3:     // 已被他人认领的提示
                    // A single-button notice with no handler; dismissing it triggers nothing
                    // further.
                    DialogUtils.showPromptDialog(context, R.drawable.bg_prompt,
                            null,
                            getString(R.string.claimed_other_tip),
                            null,
                            getString(R.string.i_know), true, true,
                            null);
                    break;
            }
        }
    }

    /**
     * @Description 更新标签选择，并切换对应的 Fragment
     */
    private void updateTabSelection(boolean isFirstTime) {
        // The selected tab gets the highlight background and white text; the other goes
        // transparent with black text.
        if (mapMode) {
            mapModeButton.setBackgroundResource(R.drawable.check_my_ua_right);
            mapModeButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            myShopButton.setBackgroundResource(R.color.transparent);
            myShopButton.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        } else {
            mapModeButton.setBackgroundResource(R.color.transparent);
            mapModeButton.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            myShopButton.setBackgroundResource(R.drawable.check_my_ua_left);
            myShopButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (isFirstTime) {
            if (mapMode) {
                transaction.add(R.id.fragment_container, mapFragment).commit();
            } else {
                transaction.add(R.id.fragment_container, listFragment).commit();
            }
        } else {
            // After the first add both fragments stay attached and are toggled with hide/show, so
            // each keeps its state across switches. Example: opened in list mode, a tap on the map
            // tab finds mapFragment not added, so the list is hidden and the map added with
            // MAP_TAG; tapping back to the list finds listFragment added and just hides the map
            // and shows the list.
            if (mapMode) {
                if (mapFragment.isAdded()) {
                    transaction.hide(listFragment).show(mapFragment).commit();
                } else {
                    transaction.hide(listFragment).add(R.id.fragment_container, mapFragment, MAP_TAG).commit();
                }
            } else {
                if (listFragment.isAdded()) {
                    transaction.hide(mapFragment).show(listFragment).commit();
                } else {
                    transaction.hide(mapFragment).add(R.id.fragment_container, listFragment, LIST_TAG).commit();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes directly, the same as the back button, and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result other than RESULT_OK, falls through to the base
        // class.
        if (requestCode == REQUEST_CLAIM_SHOP && resultCode == RESULT_OK) {
            // 认领成功后将结果回传并关闭本页
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
