/*
 * Shows an order table for one activity as a four-column goods grid where the user sets a count
 * for each item, then saves the rows and opens the confirm screen. loadData reuses the locally
 * stored activity when its update time matches the one passed in the intent. Otherwise it deletes
 * that copy and fetches the activity from the server. bindOrderRows then flattens the first
 * order_table question into the shared rows list, which the adapter and both decorations read.
 * Keypad edits come back through the handler field, which keeps running totals. A successful
 * confirm result finishes this screen too.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapters.GoodsAdapter;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.data.OrderContentDao;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.OrderContent;
import com.galdelio.sszq.common.entities.OrderRow;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.ApiClient;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.widgets.ClassifyHeaderDecoration;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.GoodsItemDecoration;
import com.galdelio.sszq.common.widgets.KeypadPopupWindow;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

import rx.Subscriber;

public class ShopPlaceOrderActivity extends SSZQBaseActivity {

    /**
     * Request code for the confirm screen; onActivityResult finishes this screen only when the
     * result carries this code and RESULT_OK.
     */
    private static final int REQUEST_CODE_CONFIRM = 1;

    ImageView maskImage;
    TextView headerLeftText;
    TextView headerTitleText;
    TextView headerRightText;

    TextView totalPriceText;
    TextView confirmText;
    RecyclerView goodsRecycler;
    GoodsAdapter goodsAdapter;

    KeypadPopupWindow orderPopup;

    /**
     * Passed on to the help screen and confirm screen and used as the key for local lookups and
     * the data folder.
     */
    private String activityId;
    private String privatePoiId;
    private String poiName;
    /**
     * Starts as the intent's value; fetchUserActivity replaces it with the server's update time.
     */
    private String updateTime;
    /**
     * Per-activity folder under FILES_DIR; goods images are saved here by file hash, and the
     * adapter and keypad popup receive the same path.
     */
    private String dataDir;
    /**
     * Id of the first question of type order_table, passed to the confirm screen as
     * questionPrimaryKey.
     */
    private long questionId;
    private long startAnswerTime;
    private UserActivity userActivity;
    private OrderContent orderContent;

    /**
     * Running sums kept by the handler through deltas, so they stay right only if every count
     * change goes through it.
     */
    private int totalCount = 0;
    private double totalPrice = 0;
    /**
     * The adapter and both item decorations hold this same list instance, so it is filled in place
     * and never reassigned.
     */
    private List<OrderRow> rows = new ArrayList<>();
    /**
     * Index of the goods row last tapped; the handler writes the keypad result to this row.
     */
    private int selectedPosition;

    @Override
    public void readIntent() {
        // Created here because loadData shows it before any data arrives.
        loadingDialog = new LoadingDialog(this);
        activityId = getIntent().getStringExtra("activity_id");
        privatePoiId = getIntent().getStringExtra("private_poi_id");
        poiName = getIntent().getStringExtra("poi_name");
        updateTime = getIntent().getStringExtra("updateTime");

        // The folder is created up front so image downloads have a place to write.
        dataDir = SSZQBaseApplication.FILES_DIR + "/" + activityId;
        File file = new File(dataDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        startAnswerTime = SSZQBaseApplication.lastSyncTime;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_shop_place_order);

        // 输入面板遮罩层
        maskImage = (ImageView) findViewById(R.id.ivMask);
        // The mask is made visible only after the popup is shown, so tapping it closes both.
        maskImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderPopup.isShowing()) {
                    orderPopup.dismiss();
                }
                maskImage.setVisibility(View.GONE);
            }
        });


        // 顶部标题栏
        headerLeftText = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        // 标题栏背景色为浅色
        headerLeftText.setBackgroundResource(R.drawable.button_back_light);
        headerLeftText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                confirmExit();
            }
        });
        headerTitleText = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        headerTitleText.setText(poiName);
        headerRightText = (TextView) findViewById(R.id.tvDefaultHeaderRight);
        headerRightText.setBackgroundResource(R.drawable.ic_help);
        headerRightText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(context, SimpleUADetailActivity.class);
                intent.putExtra("activity_id", activityId);
                startActivity(intent);
            }
        });

        // 底部总价栏
        totalPriceText = (TextView) findViewById(R.id.tvTotalPrice);
        confirmText = (TextView) findViewById(R.id.tvConfirm);
        confirmText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The confirm button does nothing but warn while no goods have a count.
                if (totalCount == 0) {
                    showShortToast(getString(R.string.un_choose_any_goods));
                } else {
                    goToConfirm();
                }
            }
        });

        // 商品列表(RecyclerView)
        goodsRecycler = (RecyclerView) findViewById(R.id.rvGoods);
        goodsAdapter = new GoodsAdapter(this, rows, dataDir);
        // Four columns: title rows (view type 0) span the full row and goods (view type 1) take
        // one cell each.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 0：分类标题占整行，1：商品占一格
                switch (goodsAdapter.getItemViewType(position)) {
                    case 0:
                        return 4;
                    case 1:
                        return 1;
                }
                return -1;
            }
        });
        ((DefaultItemAnimator) goodsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        goodsRecycler.setLayoutManager(manager);
        goodsRecycler.addItemDecoration(new ClassifyHeaderDecoration(this, rows));
        goodsRecycler.addItemDecoration(new GoodsItemDecoration(this, rows));
        goodsRecycler.setAdapter(goodsAdapter);
        goodsAdapter.setOnItemClickListener(new GoodsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                switch (goodsAdapter.getItemViewType(position)) {
                    case 0:
                        // Tapping a category title just shows its name, the first filter type of
                        // its group.
                        showShortToast(rows.get(position).getFilter_types().get(0));
                        break;
                    case 1:
                        final OrderRow row = rows.get(position);
                        // Saved before the popup opens, so the handler knows which row the new
                        // count belongs to.
                        selectedPosition = position;
                        showGoodsPopup(row);
                        break;
                }
            }
        });

        // Shows zero totals until the user edits counts.
        refreshTotals();
    }

    @Override
    public void loadData() {
        loadingDialog.show();
        // Reads only the update_time column of the last stored activity with this id, which is
        // enough to check the version.
        final UserActivity latest = DataSupport.select("update_time").
                where("activity_id=?", activityId).findLast(UserActivity.class);
        if (latest == null) {
            // 1、本地没有userActivity，从服务器获取最新的userActivity
            fetchUserActivity();
        } else {
            // 2、本地有userActivity，比较版本是否一致
            Handler updateHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        // 开始答题时，版本一致
                        bindOrderRows();
                    } else if (msg.what == 1) {
                        fetchUserActivity();
                    }
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loading the full activity from the store happens off the main thread. A
                    // version mismatch drops the stale local copy before a fresh one is fetched.
                    if (latest.getUpdate_time().equals(updateTime)) {
                        userActivity = ActivityStore.getInstance().getActivity(activityId);
                        updateHandler.sendEmptyMessage(0);
                    } else {
                        ActivityStore.getInstance().deleteActivity(activityId);
                        updateHandler.sendEmptyMessage(1);
                    }
                }
            }).start();

        }
    }

    /**
     * On a "success" result it keeps the returned activity and its update time and binds the rows.
     * On an error or any other result type it dismisses the loading dialog and reports the
     * problem.
     */
    private void fetchUserActivity() {
        UserActivityApi.getInstance().getOrderTaskDetail(activityId,
                new Subscriber<ErrorInfo>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        NetworkManager.handleNetworkError(e, activity, null, false);
                    }

                    @Override
                    public void onNext(ErrorInfo errorInfo) {
                        handleResult(errorInfo);
                    }

                    public void handleResult(ErrorInfo errorInfo) {
                        if (errorInfo.getType().equals("success")) {
                            userActivity = (UserActivity) errorInfo.object;
                            updateTime = userActivity.getUpdate_time();
                            bindOrderRows();
                        } else {
                            loadingDialog.dismiss();
                            NetworkManager.handleAuthError(context, errorInfo);
                            showToast2(errorInfo.getPromptMsg(context), 0);
                        }
                    }
                });
    }

    /**
     * Builds the grid rows. Rows with no filter types go first, in their original order. Rows that
     * have filter types are grouped by the first one, and each group starts with a synthetic title
     * row. Groups come out in HashMap order, not source order. Example: A(drinks), B(none),
     * C(drinks), D(snacks) become B, then [drinks title, A, C] and [snacks title, D] in either
     * order.
     */
    private void bindOrderRows() {
        for (Question question : userActivity.getPaper().getQuestions()) {
            if (question.getType().equals("order_table")) {
                // Only the first order_table question is used; the loop stops there.
                questionId = question.getId();
                // The content comes from the DAO's resetOrderContent, and its rows are the source
                // for the grid.
                orderContent = OrderContentDao.getInstance().resetOrderContent(
                        activityId, question.getOrder_content());
                break;
            }
        }
        if (userActivity.getFileDir() != null) {
            File file = new File(userActivity.getFileDir());
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        List<OrderRow> rows = orderContent.getRows();
        List<String> images = new ArrayList<>();
        HashMap<String, List<OrderRow>> hashMap = new HashMap<>();
        int size = rows.size();
        for (int i = 0; i < size; i++) {
            OrderRow row = rows.get(i);
            // Each image hash is collected once, so a shared image is downloaded only once.
            if (!images.contains(row.getGoods_image())) {
                images.add(row.getGoods_image());
            }
            if (row.getFilter_types() != null && row.getFilter_types().size() > 0) {
                String key = row.getFilter_types().get(0);
                if (hashMap.containsKey(key)) {
                    hashMap.get(key).add(row);
                } else {
                    List<OrderRow> newRows = new ArrayList<>();
                    OrderRow titleRow = new OrderRow();
                    titleRow.isTitle = true;
                    titleRow.setFilter_types(row.getFilter_types());
                    newRows.add(titleRow);
                    newRows.add(row);
                    hashMap.put(key, newRows);
                }
            } else {
                this.rows.add(row);
            }
        }

        for (Map.Entry<String, List<OrderRow>> entry : hashMap.entrySet()) {
            this.rows.addAll(entry.getValue());
        }

        // 计算每个商品在所属分类中每行的位置
        int countInRow = 0;
        for (OrderRow row : this.rows) {
            if (row.isTitle) {
                countInRow = 0;
            } else {
                row.positionType = countInRow % 4;
                countInRow++;
            }
        }

        goodsAdapter.notifyDataSetChanged();
        loadingDialog.dismiss();
        // Downloads start after the grid is shown and the dialog is dismissed.
        downloadGoodsImages(images);
    }

    private void refreshTotals() {
        // Both labels are filled from format strings, with the price sum and the item count.
        totalPriceText.setText(getString(R.string.total_price, totalPrice));
        confirmText.setText(getString(R.string.order_task_confirm, totalCount));
    }

    private void downloadGoodsImages(List<String> images) {
        if (images == null || images.size() == 0) {
            return;
        }
        // Each image is stored under its hash inside dataDir. Files already present are skipped,
        // and download errors are only printed.
        for (String fileHash : images) {
            File file = new File(dataDir + "/" + fileHash);
            if (!file.exists()) {
                ApiClient.getInstance().downloadFileTo(ImageUrls.getUrl(fileHash), file, new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
            }
        }
    }

    /**
     * The popup is created once and reused for every row. It sends new counts to the handler
     * field, and dismissing it hides the mask.
     */
    private void showGoodsPopup(OrderRow row) {
        if (orderPopup == null) {
            orderPopup = new KeypadPopupWindow(this, dataDir, handler);
            orderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    maskImage.setVisibility(View.GONE);
                }
            });
        }

        orderPopup.bindRow(row);
        // Anchored to the bottom centre of the main layout, with the mask shown behind it.
        orderPopup.showAtLocation((View) findViewById(R.id.rlMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        maskImage.setVisibility(View.VISIBLE);
    }

    /**
     * Asks before leaving only when at least one item has a count. Only message 2 from the dialog
     * finishes the screen; any other leaves it open.
     */
    private void confirmExit() {
        if (totalCount > 0) {
            DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.give_place_order),
                    getString(R.string.cancel), getString(R.string.confirm), false, true, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 2) {
                                finish();
                            }
                        }
                    });
        } else {
            finish();
        }
    }

    /**
     * Collects the non-title rows and saves them with LitePal on a worker thread. It then opens
     * the confirm screen from the main-thread handler. Title rows are built in bindOrderRows and
     * are not part of the order content, so they are left out of the save.
     */
    private void goToConfirm() {
        final Handler confirmHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = new Intent(context, ShopPlaceOrderConfirmActivity.class);
                intent.putExtra("ua_name", userActivity.getTitle());
                intent.putExtra("activity_id", activityId);
                intent.putExtra("questionPrimaryKey", questionId);
                intent.putExtra("private_poi_id", privatePoiId);
                intent.putExtra("startAnswerTime", startAnswerTime);
                intent.putExtra("file_dir", userActivity.getFileDir());
                startActivityForResult(intent, REQUEST_CODE_CONFIRM);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<OrderRow> saveRows = new ArrayList<>();
                for (OrderRow row : rows) {
                    if (!row.isTitle) {
                        saveRows.add(row);
                    }
                }
                DataSupport.saveAll(saveRows);
                confirmHandler.sendEmptyMessage(0);
            }
        }).start();

    }

    // 输入面板修改数量后，更新所选商品数量及总价
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                int newCount = msg.arg1;
                int oldCount = rows.get(selectedPosition).getCount();
                totalCount += newCount - oldCount;
                totalPrice += (newCount - oldCount) * rows.get(selectedPosition).getPrice();

                refreshTotals();
                rows.get(selectedPosition).setCount(newCount);
                goodsAdapter.notifyItemChanged(selectedPosition);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open popup, then goes through the same exit prompt as the header
        // button. It returns true, so the default finish never runs directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (orderPopup != null && orderPopup.isShowing()) {
                orderPopup.dismiss();
            } else  {
                confirmExit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A confirmed order closes this screen as well; other results go to the base class.
        if (requestCode == REQUEST_CODE_CONFIRM && resultCode == RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
