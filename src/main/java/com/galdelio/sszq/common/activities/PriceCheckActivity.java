/*
 * Lets the user view and edit one goods row of a price question, and can step through the other
 * rows of a list passed in by the caller. readIntent reads the context, loadData resolves the row,
 * and showRow fills the header and builds a new cell adapter for the row's cells. Saving goes
 * through saveRow, which checks the required cells, stores the row and posts a progress event. A
 * photo request from the adapter starts the camera. The result is scaled, rotated, saved, queued
 * for upload, and handed back to the adapter as an event. When disableOperation is true, nothing
 * is saved or deleted.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.ImageUtils;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapters.PriceCellAdapter;
import com.galdelio.sszq.common.data.PriceRowDao;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.eventBus.OtherEvent;
import com.galdelio.sszq.common.entities.eventBus.TableTakePhotoEvent;
import com.galdelio.sszq.common.preferences.CameraHelper;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Edits one goods row of a price question: its cells (typed, choice and photo), saved once every
 * required cell is filled. Opened from a list of rows, it also steps to the previous or next row of
 * that list. The result's checkType tells the caller "rowChange" (rows were saved) or "rowDelete"
 * (with the deleted row's id).
 */
public class PriceCheckActivity extends SSZQBaseActivity {
    /**
     * Request code that matches the camera result in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 10;
    /**
     * Must match the message the cell adapter sends to this handler to ask for a photo.
     */
    private static final int MSG_TAKE_PHOTO = 100;

    private String activityId;
    private String questionId;
    private String uaName;
    private String questionTitle;
    private String poiName;
    private int photoSize;
    private boolean disableOperation;
    private String fileDir;
    private boolean isScan;
    /**
     * Replaced whenever the user steps to another row. Every save and delete acts on the row shown
     * at that moment.
     */
    private PriceRow priceRow;
    /**
     * The position of the shown row in priceRowIdList. A value of -1 (the default) disables
     * stepping.
     */
    private int currentIndex;
    private ArrayList<Integer> priceRowIdList;

    /** Set once a row has been saved here, so the caller reloads its list. */
    private boolean changed;

    /**
     * Kept between takePhoto and the camera result, so the finished photo goes to the cell that
     * asked for it.
     */
    private int photoPosition;
    private String photoName;
    private File photoFile;

    TextView titleView;
    TextView goodsNameView;
    TextView goodsSpecView;
    TextView skuCodeView;
    TextView deleteButton;
    TextView previousButton;
    TextView nextButton;
    ListView cellList;
    View parentView;
    PriceCellAdapter cellAdapter;

    /**
     * What 100 from the cell adapter asks for a photo for the cell at arg1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the position of the cell that requested the photo.
            if (msg.what == MSG_TAKE_PHOTO) {
                photoPosition = msg.arg1;
                takePhoto();
            }
        }
    };

    @Override
    public void readIntent() {
        // Created here, before any view, because onActivityResult shows it while the photo is
        // being processed.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        Intent intent = getIntent();
        activityId = intent.getStringExtra("activity_id");
        questionId = intent.getStringExtra("question_id");
        uaName = intent.getStringExtra("ua_name");
        questionTitle = intent.getStringExtra("question_title");
        poiName = intent.getStringExtra("poi_name");
        // photoSize defaults to 50. It is passed both to scaling and to JPEG saving.
        photoSize = intent.getIntExtra("photo_size", 50);
        disableOperation = intent.getBooleanExtra("isDisableOperation", false);
        fileDir = intent.getStringExtra("file_dir");
        isScan = intent.getBooleanExtra("isScan", false);
        priceRow = intent.getParcelableExtra(PriceRow.PRICE_ROW);
        currentIndex = intent.getIntExtra("currentIndex", -1);
        priceRowIdList = intent.getIntegerArrayListExtra("priceRowIdList");
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_price_check);
        parentView = findViewById(R.id.llParent);
        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(questionTitle);
        goodsNameView = (TextView) findViewById(R.id.tvGoodsName);
        goodsSpecView = (TextView) findViewById(R.id.tvGoodsSpec);
        skuCodeView = (TextView) findViewById(R.id.tvSkuCode);
        cellList = (ListView) findViewById(R.id.lvCells);

        findViewById(R.id.tvDefaultHeaderLeft).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                exit();
            }
        });
        findViewById(R.id.tvSave).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // In read-only mode, Save just leaves. Otherwise the screen closes only if the row
                // passed the required check and was stored.
                if (disableOperation || saveRow()) {
                    finishWithResult();
                }
            }
        });
        deleteButton = (TextView) findViewById(R.id.tvDelete);
        deleteButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, getString(R.string.confirm_delete_goods),
                        getString(R.string.cancel), getString(R.string.delete), true, true, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Only the right button (Delete) acts. Cancel or dismissing the
                                // dialog keeps the row.
                                if (msg.what == DialogUtils.ACTION_RIGHT) {
                                    deleteRow();
                                }
                            }
                        });
            }
        });
        previousButton = (TextView) findViewById(R.id.tvPrevious);
        previousButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The buttons are shown only when a list and an index were passed in, so stepTo is
                // not reached without them.
                stepTo(currentIndex - 1);
            }
        });
        nextButton = (TextView) findViewById(R.id.tvNext);
        nextButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                stepTo(currentIndex + 1);
            }
        });
    }

    @Override
    public void loadData() {
        // A stored row is read back with its cells; a new one gets cells from the column defines.
        priceRow = PriceRowDao.getInstance().resolvePriceRow(priceRow);
        showRow();
    }

    private void showRow() {
        goodsNameView.setText(priceRow.getGoods_name());
        StringBuilder spec = new StringBuilder();
        if (!TextUtils.isEmpty(priceRow.getGoods_spec())) spec.append(priceRow.getGoods_spec());
        // Example: spec "500ml" and unit "bottle" give "500ml / bottle". A unit alone shows
        // without the separator.
        if (!TextUtils.isEmpty(priceRow.getGoods_unit())) spec.append(spec.length() > 0 ? " / " : "").append(priceRow.getGoods_unit());
        goodsSpecView.setText(spec);
        skuCodeView.setText(TextUtils.isEmpty(priceRow.getSku_code()) ? null : getString(R.string.sku_code, priceRow.getSku_code()));

        // Only goods added by the user can be deleted.
        deleteButton.setVisibility(!disableOperation && priceRow.is_new() ? View.VISIBLE : View.GONE);

        // Stepping needs both a list and a non-negative index. Previous is disabled on the first
        // row and Next on the last.
        boolean stepping = priceRowIdList != null && currentIndex >= 0;
        previousButton.setVisibility(stepping ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(stepping ? View.VISIBLE : View.GONE);
        if (stepping) {
            previousButton.setEnabled(currentIndex > 0);
            nextButton.setEnabled(currentIndex < priceRowIdList.size() - 1);
        }

        // Each adapter registers itself for photo events; the one it replaces stops listening.
        if (cellAdapter != null) {
            // Without this, the replaced adapter would keep receiving photo events meant for the
            // new row.
            EventBus.getDefault().unregister(cellAdapter);
        }
        cellAdapter = new PriceCellAdapter(this, fileDir, parentView, disableOperation, handler, priceRow.getCells());
        cellList.setAdapter(cellAdapter);
    }

    /**
     * Saves the row when every required cell is filled; otherwise shows what is missing.
     *
     * @return whether the row was saved.
     */
    private boolean saveRow() {
        // A non-null message names what is missing, and the row is not stored.
        String error = PriceRowDao.getInstance().getRequiredError(this, priceRow.getCells());
        if (error != null) {
            showShortToast(error);
            return false;
        }
        // The scan flag is only ever set here, never cleared, so a row saved once from a scan
        // stays marked.
        if (isScan) {
            priceRow.setIs_scan(true);
        }
        PriceRowDao.getInstance().savePriceRow(activityId, questionId, priceRow);
        // Clears the edited flag so that exit and stepTo no longer treat the row as unsaved.
        cellAdapter.setModified(false);
        changed = true;
        // Tells listeners that this activity's price question progress changed.
        EventBus.getDefault().post(new OtherEvent<>("upload_price_question_progress", activityId));
        return true;
    }

    private void deleteRow() {
        long priceRowId = priceRow.getId();
        // With an id of 0, nothing is deleted from storage. The caller still gets rowDelete with
        // id 0 and can drop its own copy.
        if (priceRowId != 0) {
            PriceRowDao.getInstance().deletePriceRows(Collections.singletonList(priceRow));
            EventBus.getDefault().post(new OtherEvent<>("upload_price_question_progress", activityId));
        }
        Intent intent = new Intent();
        intent.putExtra("checkType", "rowDelete");
        intent.putExtra(PriceRow.PRICE_ROW_ID, priceRowId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Moves to another row of the caller's list, saving this one first when it was edited.
     */
    private void stepTo(int index) {
        // Out-of-range indexes are ignored, and the disabled buttons keep the index within bounds.
        if (index < 0 || index >= priceRowIdList.size()) {
            return;
        }
        // An edited row must pass saveRow before leaving it. If a required cell is missing, the
        // user stays on the current row.
        if (!disableOperation && cellAdapter.isModified() && !saveRow()) {
            return;
        }
        currentIndex = index;
        // The next row is looked up by its stored id, not resolved like the first row in loadData.
        priceRow = PriceRowDao.getInstance().findPriceRow(priceRowIdList.get(index));
        showRow();
    }

    private void finishWithResult() {
        // Without a save, no result is set, so the caller gets the default cancelled result.
        if (changed) {
            Intent intent = new Intent();
            intent.putExtra("checkType", "rowChange");
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Leaving with unsaved edits asks whether to save them.
     */
    private void exit() {
        // Unedited or read-only rows leave at once, carrying any earlier rowChange result.
        if (disableOperation || !cellAdapter.isModified()) {
            finishWithResult();
            return;
        }
        DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.save_goods_changes),
                getString(R.string.discard), getString(R.string.save), true, true, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Left (Discard) leaves without saving. Right (Save) leaves only if the
                        // save succeeds, otherwise the error toast shows and the screen stays.
                        if (msg.what == DialogUtils.ACTION_LEFT || (msg.what == DialogUtils.ACTION_RIGHT && saveRow())) {
                            finishWithResult();
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the same unsaved-edits check as the header's back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void takePhoto() {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(new java.util.Date());
        // The file name joins a fixed prefix, the first four characters of the user id, the first
        // four of the question id, and a timestamp. The same name becomes the upload key.
        photoName = "android_img_10" + SSZQBaseApplication.getCurrentUser().getUser_id().substring(0, 4)
                + questionId.substring(0, 4) + timeStamp;
        // The photo is written into the folder the caller passed, where the cell adapter also
        // looks for files.
        photoFile = new File(fileDir + "/" + photoName);
        CameraHelper.takePhoto(this, photoFile, REQUEST_TAKE_PHOTO);
    }

    /**
     * Queues the photo for upload, as the other question screens do.
     */
    private void saveUploadRecord(String fileKey) {
        // The record is saved with status waiting, so the upload queue picks it up by activity and
        // question.
        UploadFile uploadFile = new UploadFile();
        uploadFile.setActivity_id(activityId);
        uploadFile.setQuestion_id(questionId);
        uploadFile.setActivity_name(uaName);
        uploadFile.setPoi_name(poiName);
        uploadFile.setFile_key(fileKey);
        uploadFile.setQuestion_type("price_table");
        uploadFile.setQuestion_name(questionTitle);
        uploadFile.setType("picture");
        uploadFile.setStatus("waiting");
        uploadFile.save();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request, or a cancelled camera, goes to the superclass.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            loadingDialog.show();
            Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> sub) {
                    // Runs on an IO thread: it loads the photo scaled by photoSize, rotates it by
                    // its EXIF angle, and overwrites the same file as JPEG.
                    Bitmap sizedBitmap = ImageUtils.loadScaledBitmap(photoFile.getAbsolutePath(), photoSize);
                    sizedBitmap = ImageUtils.rotateBitmap(ImageUtils.getExifRotation(photoFile.getAbsolutePath()), sizedBitmap);
                    boolean isSaved = ImageUtils.saveBitmapAsJpeg(sizedBitmap, photoFile.getAbsolutePath(), 100, photoSize);
                    if (isSaved) {
                        // An upload record is saved only when the JPEG was written.
                        saveUploadRecord(photoName);
                    }
                    sub.onNext(isSaved);
                    sub.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                    loadingDialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    // An error just closes the dialog. No event is posted and no toast is shown.
                    loadingDialog.dismiss();
                }

                @Override
                public void onNext(Boolean isSaved) {
                    if (isSaved) {
                        // The cell adapter puts the photo on the cell at the event's row.
                        TableTakePhotoEvent event = new TableTakePhotoEvent("getPhoto", photoPosition, 1);
                        event.setKey(photoName);
                        EventBus.getDefault().post(event);
                    } else {
                        showToast2(getString(R.string.take_photo_failed), Toast.LENGTH_SHORT);
                    }
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the last adapter from receiving events after the screen is gone.
        if (cellAdapter != null) {
            EventBus.getDefault().unregister(cellAdapter);
        }
        super.onDestroy();
    }
}
