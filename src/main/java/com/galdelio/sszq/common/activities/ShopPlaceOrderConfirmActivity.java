/*
 * Shows the goods rows of an order question that have a positive count and lets the user change
 * counts through a keypad popup, attach an electronic signature and submit the order. readIntent
 * reads the extras that initViews and loadData depend on. loadData fetches the question from the
 * server for an already placed order (read-only), or from local storage on a worker thread
 * otherwise. Both routes end in a main-thread Handler that fills orderRows and the running totals.
 * orderRows is shared with OrderAdapter, and edits go to that list and to the matching row inside
 * question. A successful submit releases the waiting upload records for this activity to
 * FileUploadService.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapters.OrderAdapter;
import com.galdelio.sszq.common.data.QuestionManager;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.OrderRow;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.galdelio.sszq.common.services.FileUploadService;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.KeypadPopupWindow;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

import rx.Subscriber;

public class ShopPlaceOrderConfirmActivity extends SSZQBaseActivity {
    /**
     * Request code that onActivityResult matches to recognise the result coming back from
     * SignatureActivity.
     */
    public static final int REQUEST_CODE_SIGNATURE = 100;
    public static final String EXTRA_START_ANSWER_TIME = "startAnswerTime";
    public static final String EXTRA_IS_PLACED_ORDER = "isPlacedOrder";

    TextView backButton;
    TextView titleView;
    TextView signatureButton;
    TextView totalPriceView;
    TextView confirmButton;
    EditText remarkInput;
    ImageView maskView;

    RecyclerView goodsList;
    View footerView;
    SimpleDraweeView signatureImage;

    OrderAdapter goodsAdapter;
    KeypadPopupWindow orderRowPopup;

    /**
     * True when showing an order that was already placed: the screen is read-only and the question
     * is fetched from the server instead of local storage.
     */
    private boolean placedOrder;
    private String activityId;
    private String activityName;
    private String fileDir;
    private String activityDir;
    private String privatePoiId;
    private long questionPrimaryKey;
    private String signatureKey;
    private Question question;
    /**
     * Index into orderRows of the row open in the keypad popup; updateHandler reads it when the
     * new count arrives.
     */
    private int selectedIndex;
    // order info
    private int totalCount = 0;
    /**
     * Kept in step with totalCount as the sum of count * price over orderRows, and updated by
     * deltas rather than recomputed.
     */
    private double totalPrice = 0.0;

    /**
     * The same list instance is handed to OrderAdapter, so it must be changed in place and the
     * adapter notified; it holds only rows whose count was above zero when loaded.
     */
    private List<OrderRow> orderRows = new ArrayList<>();

    /**
     * Sent to placeOrder as the answer start time; falls back to the moment the intent is read
     * when the extra is absent.
     */
    private long startAnswerTime;

    @Override
    public void readIntent() {
        loadingDialog = new LoadingDialog(this);

        activityId = getIntent().getStringExtra("activity_id");
        fileDir = getIntent().getStringExtra("file_dir");
        placedOrder = getIntent().getBooleanExtra(EXTRA_IS_PLACED_ORDER, false);

        // These extras are needed only for a new order; the placed-order view uses just the
        // activity id and file directory.
        if (!placedOrder) {
            activityName = getIntent().getStringExtra("ua_name");
            questionPrimaryKey = getIntent().getLongExtra("questionPrimaryKey", 0L);
            privatePoiId = getIntent().getStringExtra("private_poi_id");
            startAnswerTime = getIntent().getLongExtra(EXTRA_START_ANSWER_TIME,
                    System.currentTimeMillis());
        }
        // Per-activity directory under the app files dir, passed to the keypad popup.
        activityDir = SSZQBaseApplication.FILES_DIR + "/" + activityId;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_shop_place_confirm);

        maskView = (ImageView) findViewById(R.id.ivMask);
        // The mask is made visible only by showRowEditor, after the popup exists, so orderRowPopup
        // is not null when it is clicked.
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(orderRowPopup.isShowing()) {
                    orderRowPopup.dismiss();
                }
                maskView.setVisibility(View.GONE);
            }
        });

        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_light);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(R.string.order_confirm);

        signatureButton = (TextView) findViewById(R.id.tvDefaultHeaderRight);
        signatureButton.setText(R.string.electronic_signature);
        signatureButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(context,
                        SignatureActivity.class);
                intent.putExtra("file_dir", fileDir);
                // Passing the current key lets SignatureActivity show the existing signature
                // instead of an empty pad.
                if (signatureKey != null) {
                    intent.putExtra("signatureKey", signatureKey);
                }
                startActivityForResult(intent, REQUEST_CODE_SIGNATURE);
            }
        });

        totalPriceView = (TextView) findViewById(R.id.tvTotalPrice);

        confirmButton = (TextView) findViewById(R.id.tvConfirm);
        confirmButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // submitOrder runs only when the prompt reports its confirm button (what == 2);
                // cancelling does nothing.
                DialogUtils.showPromptDialog(context,
                        R.drawable.bg_prompt,
                        null,
                        getString(R.string.set_order_confirm),
                        getString(R.string.cancel),
                        getString(R.string.confirm),
                        false, true, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // 2: the confirm button of the prompt was pressed
                                if (msg.what == 2) {
                                    submitOrder();
                                }
                            }
                        });
            }
        });

        remarkInput = (EditText) findViewById(R.id.etRemark);

        goodsList = (RecyclerView) findViewById(R.id.rvGoods);
        goodsAdapter = new OrderAdapter(this, orderRows);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        goodsList.setLayoutManager(layoutManager);
        goodsList.setAdapter(goodsAdapter);


        // Inflated once without attaching; it is added to the adapter only when a signature
        // exists.
        footerView = LayoutInflater.from(this).inflate(R.layout.footer_signature,
                goodsList, false);
        signatureImage = (SimpleDraweeView) footerView.findViewById(R.id.sdSignature);

        // In read-only mode no item listener is set, so the keypad editor can never open.
        if (placedOrder) {
            confirmButton.setVisibility(View.GONE);
            signatureButton.setVisibility(View.GONE);
            remarkInput.setEnabled(false);
        } else {
            goodsAdapter.setItemClickListener(new OrderAdapter.OrderItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // view type 2 is an order row
                    if (goodsAdapter.getItemViewType(position) == 2) {
                        OrderRow orderRow = orderRows.get(position);
                        selectedIndex = position;
                        showRowEditor(orderRow);
                    }
                }
            });
        }
    }

    @Override
    public void loadData() {
        loadingDialog.show();

        // Bound to the thread that calls loadData, so handleMessage runs there even when the
        // message is sent from the worker thread of the local-load branch.
        final Handler dataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The stored signature is restored only inside this branch, when a remark is
                // present; a local file under fileDir is preferred, otherwise the image is loaded
                // from the URL ImageUrls builds for the key.
                if (question.getOrder_content().getOrder_salesman_remark() != null) {
                    remarkInput.setText(question.getOrder_content().getOrder_salesman_remark());

                    if (question.getOrder_content().getOrder_signature() != null) {
                        signatureKey = question.getOrder_content().getOrder_signature().getKey();
                        if (signatureKey != null) {
                            File signatureFile = new File(fileDir + "/" + signatureKey);
                            if (signatureFile.exists()) {
                                Uri uri = Uri.fromFile(signatureFile);
                                signatureImage.setImageURI(uri);
                                goodsAdapter.setFooterView(footerView);
                            } else {
                                Uri uri = Uri.parse(ImageUrls.getUrl(signatureKey));
                                signatureImage.setImageURI(uri);
                                goodsAdapter.setFooterView(footerView);
                            }
                        }
                    }
                }
                // Rows with count 0 are left out of the list and the totals. Example: rows (2 at
                // 3.5) and (0 at 10.0) give one listed row, totalCount 2, totalPrice 7.0.
                for (OrderRow orderRow : question.getOrder_content().getRows()) {
                    if (orderRow.getCount() > 0) {
                        orderRows.add(orderRow);
                        totalCount += orderRow.getCount();
                        totalPrice += orderRow.getCount() * orderRow.getPrice();
                    }
                }
                goodsAdapter.notifyDataSetChanged();
                updateTotals();
                loadingDialog.dismiss();
            }
        };


        if (placedOrder) {
            // Raw Subscriber, so onNext receives Object and casts it to ErrorInfo.
            UserActivityApi.getInstance().getUserActivityDetail(activityId, new Subscriber() {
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
                public void onNext(Object object) {
                    handleResult((ErrorInfo) object);
                }

                public void handleResult(ErrorInfo errorInfo) {
                    loadingDialog.dismiss();
                    // The first question of type order_table is used; dataHandler is messaged only
                    // when one is found.
                    if (errorInfo.getType().equals("success")) {
                        List<Question> questions = ((UserActivity) errorInfo.object).getPaper().getQuestions();
                        for (Question question : questions) {
                            if (question.getType().equals("order_table")) {
                                ShopPlaceOrderConfirmActivity.this.question = question;
                                dataHandler.sendEmptyMessage(0);
                                break;
                            }
                        }
                    } else {
                        showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                        // These error types end the screen; any other failure type goes to
                        // handleAuthError.
                        if (errorInfo.getType().equals("activity_grabbed") ||
                                errorInfo.getType().equals("activity_timeout") ||
                                errorInfo.getType().equals("task_limit_out") ||
                                errorInfo.getType().equals("task_deleted") ||
                                errorInfo.getType().equals("activity_paused")) {
                            finish();
                        } else {
                            NetworkManager.handleAuthError(context, errorInfo);
                        }
                    }
                }
            });
        } else {
            // Loads the locally saved question off the main thread, then hands over to
            // dataHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    question = QuestionManager.getInstance().loadQuestion(questionPrimaryKey, activityId, true);
                    dataHandler.sendEmptyMessage(0);
                }
            }).start();
        }
    }


    /**
     * Fills the total price label and the confirm button text (count of items) from string
     * resources.
     */
    private void updateTotals() {
        totalPriceView.setText(getString(R.string.total_price, totalPrice));
        confirmButton.setText(getString(R.string.place_order, totalCount));
    }

    /**
     * Passed to KeypadPopupWindow, which sends the new count for the selected row in msg.arg1.
     */
    private Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // 0: a new count was entered for the selected row
            if(msg.what == 0){
                int newCount = msg.arg1;
                int current = orderRows.get(selectedIndex).getCount();
                // Totals move by the difference only. Example: a row at price 2.0 going from 3 to
                // 5 adds 2 to totalCount and 4.0 to totalPrice.
                totalCount += (newCount - current);
                totalPrice += (newCount - current) * orderRows.get(selectedIndex).getPrice();
                updateTotals();
                // The new count is mirrored into question, matched by order_row_id, because
                // question is what submitOrder sends.
                for(OrderRow orderRow: question.getOrder_content().getRows()){
                    if(orderRow.getOrder_row_id().equals(orderRows.get(selectedIndex).getOrder_row_id())){
                        orderRow.setCount(newCount);
                        break;
                    }
                }
                // A count of zero removes the row from the visible list, while question keeps the
                // row with count 0.
                if(newCount == 0){
                    orderRows.remove(selectedIndex);
                    goodsAdapter.notifyItemRemoved(selectedIndex);
                }else {
                    orderRows.get(selectedIndex).setCount(newCount);
                    goodsAdapter.notifyItemChanged(selectedIndex);
                }
            }
        }
    };

    private void showRowEditor(OrderRow orderRow){
        // The popup is created once and reused; bindRow loads the chosen row each time.
        if(orderRowPopup == null){
            orderRowPopup = new KeypadPopupWindow(this, activityDir, updateHandler);
            orderRowPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    maskView.setVisibility(View.GONE);
                }
            });
        }
        orderRowPopup.bindRow(orderRow);
        // Shown at the bottom of the main layout, with the mask behind it; the dismiss listener
        // hides the mask again.
        orderRowPopup.showAtLocation((View) findViewById(R.id.rlMain),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        maskView.setVisibility(View.VISIBLE);
    }

    private void submitOrder() {
        // An order with no rows left is refused with a toast and nothing is sent.
        if (orderRows.size() == 0) {
            showShortToast(getString(R.string.no_goods_choose));
        } else {
            // The remark is copied into question just before sending so the latest text is
            // included.
            question.getOrder_content().setOrder_salesman_remark(remarkInput.getText().toString());
            loadingDialog.show();
            UserActivityApi.getInstance().placeOrder(question, activityId, privatePoiId, startAnswerTime,
                    System.currentTimeMillis(), SpUtils.getLastLocation(), new Subscriber() {
                        @Override
                        public void onError(Throwable e) {
                            loadingDialog.dismiss();
                            NetworkManager.handleNetworkError(e, activity,
                                    null, true);
                            e.printStackTrace();
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onNext(Object object) {
                            handleResult((ErrorInfo) object);
                        }

                        public void handleResult(ErrorInfo errorInfo) {
                            loadingDialog.dismiss();
                            // On success, every UploadFile of this activity with status waiting is
                            // set to uploading, and the upload service is started and triggered so
                            // those files, including a new signature, get sent.
                            if (errorInfo.getType().equals("success")) {
                                UploadFile uploadFile = new UploadFile();
                                uploadFile.setStatus("uploading");
                                uploadFile.updateAll("activity_id=? and status=?", activityId,
                                        "waiting");
                                startService(new Intent(getApplicationContext(), FileUploadService.class));
                                FileUploadService.triggerUpload();
                                FileUploadService.allUAsUploading = true;
                                showShortToast(getString(R.string.place_order_success));
                                // RESULT_OK tells the caller the order was placed.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                showShortToast(errorInfo.getPromptMsg(context));
                            }
                        }
                    });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SIGNATURE && resultCode == RESULT_OK) {
            signatureKey = data.getStringExtra("signatureKey");
            File signatureFile = new File(fileDir + "/" + signatureKey);
            if (signatureFile.exists()) {
                Uri uri = Uri.fromFile(signatureFile);
                signatureImage.setImageURI(uri);
                // The first signature adds the footer; later ones refresh the last adapter item,
                // where the footer is expected to be.
                if (goodsAdapter.getFooterView() == null) {
                    goodsAdapter.setFooterView(footerView);
                } else {
                    goodsAdapter.notifyItemChanged(goodsAdapter.getItemCount() - 1);
                }
            }

            // The new signature replaces any previous one on the question; the old one's
            // UploadFile records and the old object are deleted so the replaced file is not
            // uploaded.
            TakePhotoObject signature = new TakePhotoObject();
            signature.setKey(signatureKey);
            signature.setServerActivityId(activityId);
            signature.setServerQuestionId(question.getQuestion_id());
            signature.setTime(System.currentTimeMillis());
            if (question.getOrder_content().getOrder_signature() != null) {
                DataSupport.deleteAll(UploadFile.class, "file_key = ?",
                        question.getOrder_content().getOrder_signature().getKey());
                question.getOrder_content().getOrder_signature().delete();
            }
            question.getOrder_content().setOrder_signature(signature);

            // Queued as waiting, it is switched to uploading by the success path of submitOrder.
            UploadFile photoFile = new UploadFile();
            photoFile.setActivity_name(activityName);
            photoFile.setActivity_id(activityId);
            photoFile.setQuestion_id(question.getQuestion_id());

            photoFile.setFile_key(signatureKey);
            photoFile.setStatus("waiting");
            photoFile.setType("picture");
            photoFile.save();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open keypad popup first and otherwise finishes; the key is consumed in
        // both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(orderRowPopup != null && orderRowPopup.isShowing()){
                orderRowPopup.dismiss();
            }else {
                ShopPlaceOrderConfirmActivity.this.finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
