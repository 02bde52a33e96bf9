/*
 * Hosts a shop list fragment and a shop map fragment for one activity id. The user can switch
 * between them, open details, claim a shop or go to placing an order. readIntent stores
 * activity_id and updateTime, which are forwarded to every screen launched from here. initViews
 * builds both fragments from one argument bundle and shows the list. Later mode changes go through
 * switchMode, which hides one fragment and shows the other, adding it on first use, so both stay
 * alive. Bus events are handled only between onResume and onPause, and a successful claim result
 * refreshes every added fragment.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.fragments.OrderShopListFragment;
import com.galdelio.shunshouzhuanqian.fragments.OrderShopMapFragment;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.activities.ShopPlaceOrderActivity;
import com.galdelio.sszq.common.activities.SimpleUADetailActivity;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.entities.eventBus.OrderTaskEvent;
import com.galdelio.sszq.common.entities.eventBus.OtherEvent;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//任务下单
public class OrderTaskActivity extends SSZQBaseActivity {
    /**
     * Request code that onActivityResult matches to recognise the result coming back from the
     * claim-shop screen.
     */
    private static final int REQUEST_CLAIM_SHOP = 1;//请求店铺认领
    /**
     * Tag given to the map fragment when switchMode first adds it, and also a key cleared in the
     * saved state.
     */
    private static final String MAP_TAG = "mapTag";
    private static final String LIST_TAG = "listTag";
    ImageView backButton;
    TextView listModeButton;
    ImageView detailButton;
    TextView mapModeButton;
    TextView claimShopButton;
    OrderShopListFragment listFragment;
    OrderShopMapFragment mapFragment;
    private String activityId;
    private String updateTime;
    /**
     * Starts false; the mode buttons flip it before calling switchMode, which reads it to choose
     * the fragment to show.
     */
    private boolean isMapMode;//默认为列表模式
    // 收到订阅事件的处理方法
    @Subscribe(threadMode = ThreadMode.MAIN)//在主线程中处理事件
    public void onOrderTaskEvent(final OrderTaskEvent orderTaskEvent) {
        // Only type 2 events are handled; every other type is ignored.
        if (orderTaskEvent != null
                && orderTaskEvent.getEventType() == 2) {//进入下单页面
            TaskPoi taskPoi = orderTaskEvent.getTaskPoi();
            // Without a poi nothing is launched; otherwise the order screen gets this screen's
            // activity id and update time plus the poi's name and private poi id.
            if (taskPoi != null) {
                Intent intent = new Intent(context, ShopPlaceOrderActivity.class);
                intent.putExtra("activity_id", activityId);
                intent.putExtra("poi_name", taskPoi.getPoi().getName());
                intent.putExtra("updateTime", updateTime);
                intent.putExtra("private_poi_id", taskPoi.getPoi().getPoi_id());
                startActivity(intent);
            }
        }

    }

    @Override
    public void readIntent() {
        loadingDialog = new LoadingDialog(this);
        // getStringExtra gives null for a missing extra, and such values are passed on unchanged
        // to the fragments and launched screens.
        activityId = getIntent().getStringExtra("activity_id");
        updateTime = getIntent().getStringExtra("updateTime");
        //定位间隔改为5秒
        OtherEvent otherEvent = new OtherEvent<>("change_position_interval", 5000L);
        EventBus.getDefault().post(otherEvent);
    }

    @Override
    public void initViews(final Bundle savedInstanceState) {
        // Replaces the MAP_TAG and LIST_TAG entries of the restored bundle with null before the
        // layout is set.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable(MAP_TAG, null);
            savedInstanceState.putParcelable(LIST_TAG, null);
        }
        setContentView(R.layout.act_order_task);
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                //关闭此页面
                OrderTaskActivity.this.finish();
            }
        });
        listModeButton = (TextView) findViewById(R.id.tvMyShop);
        listModeButton.setText(R.string.shop_list);
        listModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //切换到列表模式
                if (isMapMode){
                    isMapMode=false;
                    switchMode(false);
                }
            }
        });
        detailButton = (ImageView) findViewById(R.id.ivDetail);
        detailButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Intent intent = new Intent(context, SimpleUADetailActivity.class);
                intent.putExtra("activity_id", activityId);
                startActivity(intent);
            }
        });
        mapModeButton = (TextView) findViewById(R.id.tvMapMode);
        mapModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //切换到地图模式
                if (!isMapMode){
                    isMapMode=true;
                    // Passing false sends switchMode into the toggle branch rather than the
                    // initial add.
                    switchMode(false);
                }

            }
        });
        claimShopButton = (TextView) findViewById(R.id.tvReport);
        claimShopButton.setText(R.string.claim_shop);
        claimShopButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Intent intent = new Intent(context, ClaimShopEntranceActivity.class);
                intent.putExtra("activity_id", activityId);
                intent.putExtra("updateTime", updateTime);
                // The claim screen also receives the current display mode.
                intent.putExtra("isMapMode",isMapMode);
                startActivityForResult(intent,REQUEST_CLAIM_SHOP);
            }
        });
        // Both fragments share this one bundle: the activity id, the id of the main layout and
        // is_my_shop set to true.
        Bundle bundle=new Bundle();
        bundle.putString("activity_id",activityId);
        bundle.putInt("parent_main_view_id",((RelativeLayout)findViewById(R.id.rlMain)).getId());
        bundle.putBoolean("is_my_shop",true);
        listFragment = new OrderShopListFragment();
        listFragment.setArguments(bundle);
        mapFragment = new OrderShopMapFragment();
        mapFragment.setArguments(bundle);
        // The initial call adds only the list fragment, without a tag; the map fragment is added
        // the first time map mode is chosen.
        switchMode(true);
    }

    @Override
    public void loadData() {
        //本类不需要使用
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means order events posted while this
        // screen is paused are not handled by it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //定位间隔恢复为30秒
        OtherEvent otherEvent = new OtherEvent<>("change_position_interval", 30 * 1000L);
        EventBus.getDefault().post(otherEvent);
    }

    //初始化模式
    //初始化调用,应该是在开启当前界面时就调用
    //调用后开启listFragment
    private void switchMode(boolean isInit) {
        //开启管理类
        FragmentManager fm = getSupportFragmentManager();
        // Each branch below commits this transaction exactly once.
        FragmentTransaction ft = fm.beginTransaction();
        // The initial path ignores isMapMode and leaves the button styling as it is.
        if (isInit){
            ft.add(R.id.fragment_container, listFragment).commit();
        }else if (isMapMode) {
            // Example: list to map to list to map; the first map switch adds it with MAP_TAG, the
            // second only shows it again.
            if (mapFragment.isAdded()) {//Fragment是否已被添加
                ft.hide(listFragment).show(mapFragment).commit();
            } else {
                ft.hide(listFragment).add(R.id.fragment_container, mapFragment, MAP_TAG).commit();
            }
            // The active mode button gets a drawable background and white text, and the other gets
            // a transparent background and black text.
            mapModeButton.setBackgroundResource(R.drawable.check_my_ua_right);
            mapModeButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            listModeButton.setBackgroundResource(R.color.transparent);
            listModeButton.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        } else {
            // The list fragment is already added by the initial call, so a switch back to list
            // mode normally takes the show branch.
            if (listFragment.isAdded()) {//Fragment是否已被添加
                ft.hide(mapFragment).show(listFragment).commit();
            } else {
                ft.hide(mapFragment).add(R.id.fragment_container, listFragment, LIST_TAG).commit();
            }
            mapModeButton.setBackgroundResource(R.color.transparent);
            mapModeButton.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            listModeButton.setBackgroundResource(R.drawable.check_my_ua_left);
            listModeButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 对于另外一个activity，即操作失败或成功返回数据的子activity的，
        // 通过requestCode来识别另外一个activit和通过resultCode来识别状态码。
        // 其中成功的状态码为-1（或RESULT_OK），而0（或RESULT_CANCEL）则是返回
        // 的状态码，即没有状态，也没有数据返回
        if (requestCode == REQUEST_CLAIM_SHOP && resultCode == RESULT_OK) {//如果认领店铺成功，则可进行订单操作
            // The result intent can carry isToPlaceOrder, poi_name and private_poi_id; only a true
            // flag opens the order screen.
            if (data.getBooleanExtra("isToPlaceOrder", false)) {//认领成功直接跳转到下单页面
                Intent intent = new Intent(context, ShopPlaceOrderActivity.class);
                intent.putExtra("activity_id", activityId);
                intent.putExtra("updateTime", updateTime);
                intent.putExtra("poi_name", data.getStringExtra("poi_name"));
                intent.putExtra("private_poi_id", data.getStringExtra("private_poi_id"));
                startActivity(intent);
            }
            //无论在哪种模式，都进行列表和地图刷新，保证认领后poi正确显示
            if (listFragment != null && listFragment.isAdded()) {
                listFragment.loadPois(true,null);
            }
            if (mapFragment != null && mapFragment.isAdded()) {
                mapFragment.refreshPois();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen directly and returns true, so the superclass never sees
        // that key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //结束当前页面
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
