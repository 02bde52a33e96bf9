/*
 * Lists user activities under two tabs, open order tasks and the user's own orders, in a
 * pull-to-refresh list paged ten at a time. Both refresh and load-more call the current tab's API
 * with an offset. The subscriber passes each result to handleResult, which marks items that still
 * have pending uploads and appends them, and then onLoadFinished updates the empty view and the
 * list's loading indicators. The isRefreshing and showMyOrders flags are shared by all of these
 * steps, so they are set before each request starts. Tapping a row opens an order confirmation
 * screen or an order task screen, depending on the tab.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.sszq.common.adapter.UserActivityAdapter2;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

import rx.Subscriber;

/**
 * 订单任务入口
 *
 *
 */
public class OrderTaskEntranceActivity extends SSZQBaseActivity implements PullToRefreshSwipeMenuListView.XListViewListener{

    ImageView backButton;


    TextView orderTaskTab;

    TextView myOrderTab;

    TextView emptyText;

    PullToRefreshSwipeMenuListView listView;
    RelativeLayout emptyLayout;

    UserActivityAdapter2 adapter;

    /**
     * Backing list for the adapter. It is cleared and refilled on refresh and appended to on
     * load-more, and its size is also used as the paging offset.
     */
    private List<UserActivity> activities = new ArrayList<>();

    /**
     * showMyOrders picks the tab: false is the order-task tab, which is shown first. isRefreshing
     * records whether the request in flight replaces the list or extends it.
     */
    private boolean showMyOrders;
    private boolean isRefreshing;


    @Override
    public void readIntent() {
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_order_task_entrance);
        backButton = (ImageView) findViewById(R.id.ivBack);

        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                OrderTaskEntranceActivity.this.finish();
            }
        });

        // Tab
        orderTaskTab = (TextView)findViewById(R.id.tvOrderTask);
        orderTaskTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(false);
            }
        });

        // 我的Tab
        myOrderTab = (TextView)findViewById(R.id.tvMyOrder);
        myOrderTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(true);
            }
        });

        emptyText = (TextView)findViewById(R.id.tvEmpty);
        emptyLayout = (RelativeLayout)findViewById(R.id.rlEmpty);
        // List
        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvOrders);

        adapter = new UserActivityAdapter2(this, activities);

        listView.setXListViewListener(this);

        // On KitKat and newer the adapter is wrapped so rows swing in from the right. The wrapper
        // is given the list view before it is attached.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            SwingRightInAnimationAdapter swingRightInAnimationAdapter1 = new SwingRightInAnimationAdapter(adapter);
            swingRightInAnimationAdapter1.setAbsListView(listView);
            listView.setAdapter(swingRightInAnimationAdapter1);
        } else {
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list reports each row one higher than its index in activities, and position
                // 0 is never mapped. For example, with 5 items, positions 1 to 5 read indexes 0 to
                // 4, and position 6 is ignored.
                if(activities.size()>0 && position>0 && activities.size()>=position)
                {
                    UserActivity activity = activities.get(position-1);

                    Intent intent = new Intent();

                    // My-orders rows open the confirmation screen in its already-placed mode,
                    // passing the item's file directory. Order-task rows are started through the
                    // implicit action "OrderTaskActivity", which some activity's intent filter
                    // must resolve, or startActivity throws ActivityNotFoundException.
                    if(showMyOrders)
                    {
                        intent.setClass(context, ShopPlaceOrderConfirmActivity.class);
                        intent.putExtra("isPlacedOrder", true);
                        intent.putExtra("activity_id", activity.getActivity_id());
                        intent.putExtra("file_dir", activity.getFileDir());
                        startActivity(intent);
                    }else {
                        intent.setAction("OrderTaskActivity");
                        intent.putExtra("activity_id", activity.getActivity_id());
                        intent.putExtra("updateTime", activity.getUpdate_time());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * The first load runs as a refresh of the default order-task tab.
     */
    @Override
    public void loadData() {
        onRefresh();
    }

    /**
     * Does nothing when the chosen tab is already shown, so repeated taps send no request.
     * Otherwise it swaps the tab highlights and reloads from the start; flag true means the
     * my-orders tab.
     */
    private void switchTab(boolean flag){
        if(showMyOrders != flag){
            showMyOrders = flag;

            if(!flag)
            {
                orderTaskTab.setBackgroundResource(R.drawable.check_my_ua_left);
                orderTaskTab.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                myOrderTab.setBackgroundResource(R.color.transparent);
                myOrderTab.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            }else {
                orderTaskTab.setBackgroundResource(R.color.transparent);
                orderTaskTab.setTextColor(ContextCompat.getColor(this, android.R.color.black));
                myOrderTab.setBackgroundResource(R.drawable.check_my_ua_right);
                myOrderTab.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            }

            onRefresh();
        }
    }

    /**
     * Chooses the empty-state message by tab and notifies the adapter in both branches, so list
     * changes become visible here.
     */
    protected void updateEmptyView()
    {
        if(activities.size()==0){
            if(showMyOrders)
                emptyText.setText(R.string.without_my_order_task);
            else
                emptyText.setText(R.string.without_order_task);
            emptyLayout.setVisibility(View.VISIBLE);
        }else{
            emptyLayout.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // The mode is set before dispatch because the load methods read it to pick the offset and
        // handleResult reads it to decide whether to clear the list.
        isRefreshing = true;

        if(showMyOrders)
            loadMyActivities();
        else
            loadActivities();
    }

    @Override
    public void onLoadMore() {
        isRefreshing = false;

        if(showMyOrders)
            loadMyActivities();
        else
            loadActivities();
    }

    /**
     * Runs from the subscriber's onCompleted. After a refresh the load-more footer is turned back
     * on, but it is turned off again whenever the whole list holds fewer than 10 items. For
     * example, a refresh returning 7 items leaves no load-more, while 10 plus 3 items keeps it on
     * until a later empty page turns it off in handleResult.
     */
    private void onLoadFinished()
    {
        updateEmptyView();

        if (isRefreshing) {
            // 下拉刷新
            listView.stopRefresh();
            // 重新开启上拉加载
            listView.setPullLoadEnable(true);
        } else {
            listView.stopLoadMore();
        }

        if (activities.size() < 10) {
            // 如果拉到的数据不到10条
            // 就不需要继续请求服务器了
            listView.setPullLoadEnable(false);
        }
    }

    /**
     * Under RxJava's contract onCompleted does not follow onError, so only this runs on failure.
     * Both indicators are stopped, and the list and empty view stay as they were.
     */
    private void onLoadError(Throwable throwable)
    {
        throwable.printStackTrace();

        loadingDialog.dismiss();

        listView.stopRefresh();
        listView.stopLoadMore();

        NetworkManager.handleNetworkError(throwable, activity, null, false);
    }

    private void handleResult(ErrorInfo errorInfo)
    {
        // A "success" result carries the page in errorInfo.object. Any other type shows its prompt
        // message and is passed on for authentication handling.
        if (errorInfo.getType().equals("success")) {
            List<UserActivity> items = (ArrayList<UserActivity>) errorInfo.object;
            // A refresh clears the old rows even when the new page is empty, which makes
            // updateEmptyView show the empty message. An empty load-more page instead turns off
            // further loading and tells the user there is no more content.
            if (isRefreshing) {
                // 如果是下拉刷新
                // 首先就把列表清空了 然后追加
                activities.clear();
            } else if (items.size() == 0) {
                // 如果是加载更多 没有捞到返回 提示用户 没有更多内容
                listView.setPullLoadEnable(false);
                showToast2(
                        getString(R.string.no_more_ua), 0);
            }

            // 取得的items有数据才更新列表
            if (items.size() > 0) {
                // An item is marked as not fully uploaded when the local LitePal store holds any
                // UploadFile row with its activity_id and status "uploading". Otherwise it is
                // marked as fully uploaded.
                for(UserActivity userActivity : items)
                {
                    if(DataSupport
                            .where("activity_id = ? and status = ?", userActivity.getActivity_id(), "uploading")
                            .count(UploadFile.class) > 0)
                    {
                        userActivity.setUploadedAllFiles(false);
                    }else
                    {
                        userActivity.setUploadedAllFiles(true);
                    }
                }

                activities.addAll(items);
            }

        } else {
            showToast2(errorInfo.getPromptMsg(context), 0);
            NetworkManager.handleAuthError(context, errorInfo);
        }
    }

    /**
     * A refresh sends -1 as lastId. A load-more sends the number of rows already held, for example
     * 20 with a page size of 10 after two full pages.
     */
    private void loadActivities() {
        int lastId;

        if (isRefreshing) {
            lastId = -1;
        } else {
            lastId = activities.size();
        }

        UserActivityApi.getInstance().getOrderTaskUserActivities(lastId, 10, new Subscriber() {
            @Override
            public void onCompleted() {
                onLoadFinished();
            }

            @Override
            public void onError(Throwable e) {
                onLoadError(e);
            }

            @Override
            public void onNext(Object errorInfo) {
                handleResult((ErrorInfo) errorInfo);
            }
        });
    }

    /**
     * Uses the same offset and page-size rules as loadActivities, but requests the my-orders list.
     */
    private void loadMyActivities()
    {
        int lastId;

        if (isRefreshing) {
            lastId = -1;
        } else {
            lastId = activities.size();
        }

        UserActivityApi.getInstance().getMyOrderTaskList(lastId, 10, new Subscriber() {
            @Override
            public void onCompleted() {
                onLoadFinished();
            }

            @Override
            public void onError(Throwable e) {
                onLoadError(e);
            }

            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
            }
        });
    }
}
