/*
 * Drives a price-collection question: the user finds goods by typing or scanning a barcode, taking
 * a photo, or adding a blank row, and most of these paths end in PriceCheckActivity opened for one
 * PriceRow. initData picks one of two modes from the question's manual-row flag, wires the
 * matching listeners and decides which inputs are enabled, while onResume refreshes the answered
 * counts from PriceRowDao. Typed and scanned codes both reach searchBySkuCode, which merges
 * locally stored rows with a remote SKU search and then opens one row, offers a popup of several,
 * or reports that nothing was found. initData and onResume use the widgets bound in onCreateView,
 * so they rely on it having run first.
 */
package com.galdelio.sszq.common.fragments.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.StringUtils;
import com.galdelio.sszq.common.activities.CustomCameraActivity;
import com.galdelio.sszq.common.activities.PriceCheckActivity;
import com.galdelio.sszq.common.activities.ScannerActivity;
import com.galdelio.sszq.common.activities.SearchGoodsActivity;
import com.galdelio.sszq.common.data.PriceRowDao;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.galdelio.sszq.common.widgets.SkuPopup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.litepal.crud.DataSupport;

import rx.Subscriber;

public class PriceFragment extends BaseQFragment {
    /**
     * Request code for ScannerActivity; onActivityResult checks it together with RESULT_OK before
     * reading the scanned result.
     */
    private static final int REQUEST_SCAN2 = 101;
    TextView addGoodButton;

    TextView answerCountText;

    TextView progressText;

    ImageView scanButton;

    ImageView takePhotoButton;

    RelativeLayout takePhotoLayout;

    ImageView searchButton;

    RelativeLayout scanLayout;

    EditText barCodeInput;

    ProgressBar progressBar;

    LinearLayout noTableLayout;

    LinearLayout haveTableLayout;

    /**
     * Popup for choosing among several matching rows; showRowChoices creates it on first use and
     * reuses it, replacing its rows on each call.
     */
    private SkuPopup priceRowPopup;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept, so the layout is inflated only once, but the widgets are looked up
        // again on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fm_question_price, container, false);
        }

        //assgin all widgets bind with ui here.
        noTableLayout = (LinearLayout) rootView.findViewById(R.id.llNoTable);
        haveTableLayout = (LinearLayout) rootView.findViewById(R.id.llHaveTable);
        scanLayout = (RelativeLayout) rootView.findViewById(R.id.rlScan);
        takePhotoLayout = (RelativeLayout) rootView.findViewById(R.id.rlTakePhoto);
        addGoodButton = (TextView) rootView.findViewById(R.id.tvAddNewGood);
        answerCountText = (TextView) rootView.findViewById(R.id.tvAnswerCount1);
        progressText = (TextView) rootView.findViewById(R.id.tvAnswerCount2);
        searchButton = (ImageView) rootView.findViewById(R.id.ivSearch);
        barCodeInput = (EditText) rootView.findViewById(R.id.etBarCode);
        // Only digits can be typed, so the length check in launchScanner is a count of digits.
        barCodeInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        scanButton  =(ImageView) rootView.findViewById(R.id.ivScan);
        takePhotoButton =(ImageView) rootView.findViewById(R.id.ivTakePhoto);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbRate);

        setupViews(rootView);

        return rootView;
    }

    /**
     * Refreshes the question answer rate.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Two counts taken with the flag true and false; the display uses the first as numerator
        // and their sum as denominator. Example: counts 3 and 2 give "3/5" on a yellow background,
        // while 3 and 0 give "3/3" on green.
        int answerCount = PriceRowDao.getInstance().countPriceRows(activityId, question.getQuestion_id(), true);
        int totalCount = PriceRowDao.getInstance().countPriceRows(activityId, question.getQuestion_id(), false);
        if (question.getPrice_content().isAllow_manual_create_row()) {
            answerCountText.setText(getString(R.string.answer_count, answerCount, answerCount + totalCount));
            if (totalCount == 0) {
                answerCountText.setBackgroundResource(R.drawable.radius_25dp_col_green_border_black);
            } else {
                answerCountText.setBackgroundResource(R.drawable.radius_25dp_col_yellow_border_black);
            }
        } else {
            // In table mode initData sets the bar's max to the stored PriceRow count, so this
            // progress is measured against that max.
            progressBar.setProgress(answerCount);
            progressText.setText(answerCount + "/" + (answerCount + totalCount));
        }

        // The answer state is refreshed only after the counts above have been updated.
        if (question != null)
            updateAnswerState();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onRedoStarted() {
        // Starting a redo re-enables all five inputs that initData disables while a redo is
        // pending.
        scanButton.setEnabled(true);
        takePhotoButton.setEnabled(true);
        searchButton.setEnabled(true);
        barCodeInput.setEnabled(true);
        addGoodButton.setEnabled(true);
    }

    @Override
    public void initData() {
        // The flag selects the mode: with it, the user scans, searches and adds rows freely;
        // without it, a fixed table is shown whose summary opens SearchGoodsActivity.
        if (question.getPrice_content().isAllow_manual_create_row()) {
            haveTableLayout.setVisibility(View.GONE);
            noTableLayout.setVisibility(View.VISIBLE);
            scanButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {

                    Intent intent = new Intent(PriceFragment.this.getActivity(), ScannerActivity.class);
                    // Started for a result, so the scanned code comes back through
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_SCAN2);

                }
            });
            takePhotoButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    Intent intent = new Intent(getContext(), CustomCameraActivity.class);
                    intent.putExtra("file_dir", fileDir);
                    intent.putExtra("activity_id", activityId);
                    intent.putExtra("question_id", question.getQuestion_id());
                    intent.putExtra("poi_name", uaName);
                    intent.putExtra("question_type", question.getType());
                    intent.putExtra("question_title", question.getTitle());
                    intent.putExtra("photo_size", photoMaxSize);
                    // The camera screen is asked to create a new price row; it is started without
                    // a result, so nothing returns to this fragment.
                    intent.putExtra("is_create_price_row", true);
                    startActivity(intent);

                }
            });

            barCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the keyboard's search action triggers a lookup; other actions return
                    // false and are left to the system.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        launchScanner();
                        handled = true;
                    }
                    return handled;
                }
            });
            searchButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    launchScanner();
                }
            });
            addGoodButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // The blank row carries only activity and question ids; openPriceCheck marks
                    // it as new because this branch runs only in manual mode.
                    PriceRow priceRow = new PriceRow();
                    priceRow.setActivity_id(activityId);
                    priceRow.setQuestion_id(question.getQuestion_id());
                    openPriceCheck(priceRow, false);
                }
            });
            answerCountText.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {

                    reloadTakePhotos();
                }
            });


        } else {
            haveTableLayout.setVisibility(View.VISIBLE);
            noTableLayout.setVisibility(View.GONE);
            haveTableLayout.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View view) {
                    reloadTakePhotos();
                }
            });
            // LitePal count of all stored PriceRow records for this activity and question; it
            // becomes the progress max that onResume fills.
            int totalCount = DataSupport.where("activity_id = ? and question_id = ?", activityId, question.getQuestion_id())
                    .count(PriceRow.class);
            progressBar.setMax(totalCount);
        }


        // Preview leaves only the add button enabled; a question in "redo" status whose redo has
        // not started locks every input until onRedoStarted.
        if (isPreview) {
            // for preview case, the question defaults disabled scan code and take picture
            scanButton.setEnabled(false);
            searchButton.setEnabled(false);
            barCodeInput.setEnabled(false);
            takePhotoButton.setEnabled(false);
            addGoodButton.setEnabled(true);
        } else if (question.getStatus().equals("redo") && !question.isStartRedo()) {
            scanButton.setEnabled(false);
            takePhotoButton.setEnabled(false);
            searchButton.setEnabled(false);
            barCodeInput.setEnabled(false);
            addGoodButton.setEnabled(false);
        } else {
            scanButton.setEnabled(true);
            takePhotoButton.setEnabled(true);
            searchButton.setEnabled(true);
            barCodeInput.setEnabled(true);
            addGoodButton.setEnabled(true);
        }
    }

    @Override
    public void onAnswerChanged(boolean chosen) {
        // Any exception while toggling is printed and swallowed, so it does not propagate to the
        // caller.
        try {
            scanButton.setEnabled(chosen);
            takePhotoButton.setEnabled(chosen);
            searchButton.setEnabled(chosen);
            barCodeInput.setEnabled(chosen);
            addGoodButton.setEnabled(chosen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPhotosSelected(List<String> filePaths) {

    }

    private void openPriceCheck(PriceRow row, boolean isScan) {
        // Same redo guard as initData: the editor is refused with a toast until the redo is
        // started.
        if (question.getStatus().equals("redo") && !question.isStartRedo()) {
            Toast.makeText(getContext(), getString(R.string.click_redo_button), Toast.LENGTH_SHORT).show();
        } else {
            // In manual mode every opened row is flagged new, including rows found in local
            // storage.
            if (question.getPrice_content().isAllow_manual_create_row()) {
                row.setIs_new(true);
            }


            Intent intent = new Intent(getActivity(), PriceCheckActivity.class);
            intent.putExtra("activity_id", activityId);
            intent.putExtra("question_id", question.getQuestion_id());

            intent.putExtra("ua_name", uaName);
            intent.putExtra("question_title", question.getTitle());
            if (poiName != null)
                intent.putExtra("poi_name", poiName);
            intent.putExtra("photo_size", photoMaxSize);
            // The editor becomes read-only in preview or once the status is "submit", "passed" or
            // "unpassed"; any other status keeps it editable.
            boolean disableOperation = false;
            if (isPreview || question.getStatus().equals("submit") || question.getStatus().equals("passed") || question.getStatus().equals("unpassed")) {
                disableOperation = true;
            }

            intent.putExtra("isDisableOperation", disableOperation);
            intent.putExtra("file_dir", fileDir);

            intent.putExtra("isScan", isScan);
            intent.putExtra("priceRow", row);
            startActivity(intent);
        }
    }

    private void reloadTakePhotos() {
        // Passes the question's primary key from getId, not question_id as openPriceCheck does.
        Intent intent = new Intent(getActivity(), SearchGoodsActivity.class);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("questionPrimaryKey", question.getId());
        intent.putExtra("ua_name", uaName);
        if (poiName != null)
            intent.putExtra("poi_name", poiName);
        intent.putExtra("photo_size", photoMaxSize);
        intent.putExtra("isPreview", isPreview);
        intent.putExtra("file_dir", fileDir);

        startActivity(intent);
    }

    private void showRowChoices(List<PriceRow> existingRows) {
        if (priceRowPopup == null) {
            // Any message dismisses the popup; only what == 1 carries a selected row in obj, which
            // is resolved to its stored copy by findMatchingRow and opened with that row's own
            // is_scan flag.
            priceRowPopup = new SkuPopup(getActivity(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (priceRowPopup != null)
                        priceRowPopup.dismiss();

                    if (msg.what == 1) {
                        PriceRow row = (PriceRow) msg.obj;
                        row = PriceRowDao.getInstance().findMatchingRow(row, activityId, question.getQuestion_id());
                        openPriceCheck(row, row.is_scan());
                    }
                }
            });
        }
        priceRowPopup.setPriceRows(existingRows);

        // Shown anchored to the add button's window, at the bottom and horizontally centred.
        priceRowPopup.showAtLocation(addGoodButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void searchBySkuCode(final String skuCode, final boolean isScaned) {
        // The loading dialog is created lazily, reused, and dismissed in both onError and onNext.
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();

        final List<PriceRow> priceRows = new ArrayList<>();

        // Local matches are collected synchronously before the remote search, so stored rows come
        // first in the combined list.
        List<PriceRow> matchedRows = PriceRowDao.getInstance().findPriceRowsBySku(activityId, question.getQuestion_id(), skuCode);
        priceRows.addAll(matchedRows);
        UserActivityApi.getInstance().searchSku(skuCode, new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.dismiss();
                e.printStackTrace();
                NetworkManager.handleNetworkError(e, PriceFragment.this.getActivity(), null, false);
            }

            @Override
            public void onNext(Object ei) {
                loadingDialog.dismiss();
                handleSearchResult((ErrorInfo) ei);
            }

            public void handleSearchResult(ErrorInfo ei) {
                if (ei.getType().equals("success")) {
                    List<PriceRow> onlineRows = (List<PriceRow>) ei.object;
                    // Iterator.remove is used because removing inside a for-each loop would throw
                    // ConcurrentModificationException. An online row is dropped when any local row
                    // has the same sku_code. Example: local [A] and online [A, B] leave online
                    // [B], giving combined [A, B] and a popup.
                    Iterator<PriceRow> itPriceRow = onlineRows.iterator();
                    while (itPriceRow.hasNext()) {
                        PriceRow onlineRow = itPriceRow.next();

                        for (PriceRow row : priceRows) {
                            if (onlineRow.getSku_code().equals(row.getSku_code())) {
                                // remove matched online row from list
                                itPriceRow.remove();
                                break;
                            }
                        }
                    }
                    // Only online rows receive the scan flag; local rows keep their stored value.
                    for (PriceRow row : onlineRows) {
                        row.setIs_scan(isScaned);
                    }
                    priceRows.addAll(onlineRows);
                    // The combined size picks the outcome: several show the popup, one is resolved
                    // and opened, none from a scan opens a new row for that code, and none from
                    // typing shows a not-found toast.
                    if (priceRows.size() > 1) {
                        showRowChoices(priceRows);
                    } else if (priceRows.size() == 1) {
                        PriceRow row = priceRows.get(0);

                        row = PriceRowDao.getInstance().findMatchingRow(row, activityId, question.getQuestion_id());
                        openPriceCheck(row, isScaned);
                    } else if (isScaned) {
                        PriceRow newRow = new PriceRow();
                        newRow.setSku_code(skuCode);
                        newRow.setIs_new(true);
                        newRow.setIs_scan(isScaned);
                        newRow = PriceRowDao.getInstance().findMatchingRow(newRow, activityId, question.getQuestion_id());
                        openPriceCheck(newRow, true);
                    } else {
                        showToast(getString(R.string.un_find_goods));
                    }
                } else {
                    // On a non-success result the prompt message is shown and auth handling is
                    // passed to NetworkManager.
                    showToast(ei.getPromptMsg(getContext()), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(getContext(), ei);
                }
            }
        });
    }

    /**
     * Despite its name, this only reads the typed code and starts a non-scan search; no scanner is
     * opened.
     */
    private void launchScanner() {
        String skuCode = barCodeInput.getText().toString();

        // skuCode must >=5
        if (TextUtils.isEmpty(skuCode) || skuCode.length() < 5) {
            showToast(getString(R.string.pls_input_number_least_five));// 请输入至少5个数字
        } else {
            searchBySkuCode(skuCode, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCAN2 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            // A scanned result that fails StringUtils.isDigits is rejected with a toast.
            if (!StringUtils.isDigits(result))
                showToast(getString(R.string.pls_scan_bar_code));// 请扫描条形码
            else {
                // Exactly one stored row with this code opens directly without a network call;
                // zero or several stored matches go to searchBySkuCode with the scan flag, which
                // also queries the remote search and then picks an outcome from the merged list.
                final List<PriceRow> priceRows = DataSupport.where("activity_id = ? and question_id = ? and sku_code = ?"
                        , activityId, question.getQuestion_id(), result)
                        .find(PriceRow.class);

                if (priceRows != null && priceRows.size() == 1) {
                    PriceRow row = priceRows.get(0);
                    row = PriceRowDao.getInstance().findMatchingRow(row, activityId, question.getQuestion_id());
                    openPriceCheck(row, true);
                } else {
                    searchBySkuCode(result, true);
                }

            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

}
