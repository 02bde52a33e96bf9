/*
 * Shows a table-type question as a grid with fixed headers, lets the user narrow the rows by a
 * one- or two-level class or by a keyword, takes a photo for a tapped cell, and saves the answers
 * on exit. loadData needs readIntent (loading dialog, ids, empty lists) and initViews (views) to
 * have run first. It reads the activity and question on a worker thread, then a Handler on the
 * calling thread builds the columns, the TableAdapter and the class popups. allRows keeps every
 * row, while displayedRows is the list the adapter shows, so every filter refills it in place. A
 * cell tap comes back through handler, starts the camera, and onActivityResult compresses the
 * photo off the main thread before posting a TableTakePhotoEvent.
 */
package com.galdelio.sszq.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.listener.SimpleTextWatcher;
import com.galdelio.common.util.ImageUtils;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.adapters.TableAdapter;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.data.QuestionManager;
import com.galdelio.sszq.common.entities.ClassDefines;
import com.galdelio.sszq.common.entities.ColumnDefine;
import com.galdelio.sszq.common.entities.PhotoQuality;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TableRow;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.eventBus.TableTakePhotoEvent;
import com.galdelio.sszq.common.preferences.CameraHelper;
import com.galdelio.sszq.common.widgets.ClassPopupWindow;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.inqbarna.tablefixheaders.TableFixHeaders;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TableQuestionActivity extends SSZQBaseActivity {
    /**
     * The only message code handler acts on: arg1 carries the row and arg2 the column of the
     * tapped cell.
     */
    public static final int MSG_CELL_SELECTED = 100;

    TextView backButton;
    TextView rightButton;
    TextView titleView;
    TableFixHeaders tableView;

    TextView firstClassView;
    TextView secondClassView;

    EditText searchEdit;
    TextView clearSearchView;

    ClassPopupWindow firstClassPopup;
    ClassPopupWindow secondClassPopup;


    protected String activityId;
    private long questionPrimaryKey;

    protected String photoName;

    public boolean isPreview;//是否是预览界面
    /**
     * True in preview, or when the question status is submit, passed or unpassed; it is passed to
     * the adapter, and when true, saveAnswersAndExit skips persisting.
     */
    public boolean readOnly;
    public boolean getPhoto;// 是否已经获取过图片

    protected Question question;

    protected File photoFile;

    protected List<ColumnDefine> columnDefines;

    /**
     * Every row of the question, loaded once; the filters read it but never change it.
     */
    protected List<TableRow> allRows;
    /**
     * The same list instance is given to TableAdapter, so filters clear and refill it and then
     * call notifyDataSetChanged instead of assigning a new list.
     */
    protected List<TableRow> displayedRows;

    protected int photoQualitySize;// 压缩质量

    TableAdapter tableAdapter;

    protected String fileDir;

    /**
     * Cell the pending photo belongs to; it is kept in the saved instance state so the camera
     * result can still be tied to the right cell.
     */
    protected int photoRow;
    protected int photoColumn;

    protected UserActivity activity2;

    /**
     * Display names shown in the class selectors when no class is picked; selectedFirstClass and
     * selectedSecondClass hold the active filter, null meaning none.
     */
    protected String defaultFirstClass;
    protected String defaultSecondClass;
    protected String selectedFirstClass;
    protected String selectedSecondClass;
    private List<String> firstClassNames;

    /**
     * Given to TableAdapter so that a cell tap can report its coordinates here and launch the
     * camera.
     */
    protected Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == MSG_CELL_SELECTED){
                photoRow = msg.arg1;
                photoColumn = msg.arg2;
                takePhoto();
            }
        }

    };

    private void exitWithResult() {
        // In preview no result is set, so the caller receives Android's default RESULT_CANCELED.
        if (!isPreview) {
            setResult(Activity.RESULT_OK);
        }

        finish();
    }

    @Override
    public void readIntent() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        activityId = getIntent().getStringExtra("activity_id");
        questionPrimaryKey = getIntent().getLongExtra("questionPrimaryKey", 0l);
        // finish() only schedules closing; the rest of this method still runs, so the lists below
        // are still created.
        if (TextUtils.isEmpty(activityId) || (questionPrimaryKey == 0l)) {
            finish();
        }
        // The current field value is the fallback, which is false unless it was already set.
        isPreview = getIntent()
                .getBooleanExtra("isPreview", isPreview);
        allRows = new ArrayList<>();
        displayedRows = new ArrayList<>();
        columnDefines = new ArrayList<>();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_table_question);

        findViewById(R.id.rlDefaultHeaderParent)
                .setBackgroundResource(android.R.color.white);

        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        rightButton = (TextView) findViewById(R.id.tvDefaultHeaderRight);

        backButton.setBackgroundResource(R.drawable.button_back_light);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                saveAnswersAndExit();
            }
        });

        rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundResource(R.drawable.ic_landscape);
        rightButton.setTextColor(ContextCompat.getColor(this, R.color.red));
        rightButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Any orientation other than landscape, including unspecified, switches to
                // landscape; otherwise it goes to sensor portrait.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    rightButton.setBackgroundResource(R.drawable.ic_landscape);
                }else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    rightButton.setBackgroundResource(R.drawable.ic_portrait);
                }
            }
        });

        titleView.setText(R.string.table);
        titleView.setTextColor(ContextCompat.getColor(this, android.R.color.black));

        tableView = (TableFixHeaders) findViewById(R.id.table);
        firstClassView = (TextView) findViewById(R.id.tvFirstClass);
        secondClassView = (TextView) findViewById(R.id.tvSecondClass);

        searchEdit = (EditText) findViewById(R.id.etSearchKey);
        searchEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String content = searchEdit.getText().toString();
                // Empty text is ignored, so the setText("") calls in resetSearch and filterByClass
                // fire this watcher without undoing their own filtering.
                if (!TextUtils.isEmpty(content)) {
                    filterByKeyword(content);
                }
            }
        });

        clearSearchView = (TextView) findViewById(R.id.tvClearSearch);
        clearSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSearch();
            }
        });
    }

    @Override
    public void loadData() {
        // Created here, so handleMessage runs on the thread that called loadData, and it may touch
        // views after the worker thread finishes.
        final Handler loadHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // If either lookup failed, the screen closes instead of building an empty table.
                if (activity2 == null || question == null) {
                    loadingDialog.dismiss();
                    finish();
                    return;
                }

                if (!isPreview && !question.getStatus().equals("submit")
                        && !question.getStatus().equals("passed")
                        && !question.getStatus().equals("unpassed")) {
                    readOnly = false;
                } else {
                    readOnly = true;
                }

                getPhoto = false;

                PhotoQuality photoQualityObject = activity2.getPhoto_quality();
                // A missing quality object or a size of 0 falls back to 50; for example, a size of
                // 80 is used as is.
                photoQualitySize = (photoQualityObject == null || photoQualityObject.getSize() == 0) ? 50
                        : photoQualityObject.getSize();

                fileDir = activity2.getFileDir();

                allRows.addAll(question.getTable_content().getRows());
                displayedRows.addAll(allRows);

                // Column 0 is titled with first_title and column 1 with the "found it" label; the
                // question's own column defines follow from index 2 on.
                ColumnDefine columnDefine = new ColumnDefine();
                columnDefine.setColumn_title(question.getTable_content().getFirst_title());
                columnDefines.add(columnDefine);

                columnDefine = new ColumnDefine();
                columnDefine.setColumn_title(getString(R.string.is_find_it));
                columnDefines.add(columnDefine);

                columnDefines.addAll(question.getTable_content().getColumn_defines());

                tableAdapter = new TableAdapter(TableQuestionActivity.this, activity2.getActivity_id(),
                        question.getQuestion_id(), fileDir, columnDefines,
                        displayedRows, readOnly, handler);
                tableView.setAdapter(tableAdapter);

                // The class selectors appear only when the table defines classes; otherwise both
                // are hidden.
                if (question.getTable_content().getClass_defines().size() > 0) {
                    List<String> classDisplayNames = question.getTable_content().getClass_display_names();
                    // The first display name labels the first-level selector and the second labels
                    // the second-level one.
                    if (classDisplayNames.size() > 0) {
                        defaultFirstClass = classDisplayNames.get(0);
                        firstClassView.setText(defaultFirstClass);
                    }

                    if (classDisplayNames.size() > 1) {
                        defaultSecondClass = classDisplayNames.get(1);
                        secondClassView.setText(defaultSecondClass);
                    }

                    firstClassNames = new ArrayList<>();
                    // The second-level selector is shown only if at least one first class has
                    // second classes.
                    boolean hasSecondClass = false;
                    for (ClassDefines define : question.getTable_content().getClass_defines()) {
                        firstClassNames.add(define.getFirst_class());
                        if (define.getSecond_classes().size() > 0) {
                            hasSecondClass = true;
                        }
                    }
                    if (hasSecondClass) {
                        secondClassView.setVisibility(View.VISIBLE);
                    }else{
                        secondClassView.setVisibility(View.GONE);
                    }
                    initClassPopups();

                    firstClassView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Drops the list 10 dp below the label, scaled by screen density.
                            firstClassPopup.showAsDropDown(firstClassView, 0, (int)(10 * ScreenUtil.getDensity(context)));
                        }
                    });

                    secondClassView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The second popup is filled only after a first class is picked, so it
                            // stays closed until then.
                            if (!TextUtils.isEmpty(selectedFirstClass)) {
                                secondClassPopup.showAsDropDown(secondClassView, 0, (int)(10 * ScreenUtil.getDensity(context)));
                            }
                        }
                    });
                } else {
                    firstClassView.setVisibility(View.GONE);
                    secondClassView.setVisibility(View.GONE);
                }

                loadingDialog.dismiss();
            }
        };

        loadingDialog.show();
        // The store lookups run off the calling thread, and an empty message hands control back to
        // loadHandler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                activity2 = ActivityStore.getInstance().getActivity(activityId);

                question = QuestionManager.getInstance().loadQuestion(
                        questionPrimaryKey, activityId, true);

                loadHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Clears both class selections and the keyword, restores the default labels, and shows every
     * row again.
     */
    private void resetSearch() {
        selectedFirstClass = null;
        selectedSecondClass = null;
        firstClassView.setText(defaultFirstClass);
        secondClassView.setText(defaultSecondClass);
        searchEdit.setText("");
        displayedRows.clear();
        displayedRows.addAll(allRows);
        tableAdapter.notifyDataSetChanged();
    }

    private void initClassPopups() {
        // msg.obj is the picked name. The "all" entry resets everything. Any other name loads the
        // second classes of the first matching define into the second popup, drops the second
        // selection, and filters.
        firstClassPopup = new ClassPopupWindow(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                selectedFirstClass = (String) msg.obj;
                if (selectedFirstClass.equals(getString(R.string.all))) {
                    resetSearch();
                }else{
                    for (ClassDefines classDefine : question.getTable_content().getClass_defines()) {
                        if (classDefine.getFirst_class().equals(selectedFirstClass)) {
                            secondClassPopup.setData(classDefine.getSecond_classes(), null);
                            break;
                        }
                    }
                    selectedSecondClass = null;
                    if (!TextUtils.isEmpty(defaultSecondClass)) {
                        secondClassView.setText(defaultSecondClass);
                    }

                    firstClassView.setText(selectedFirstClass);
                    filterByClass();
                }
            }
        });
        firstClassPopup.setData(firstClassNames, null);

        // The "all" entry removes only the second-level filter; in either case the rows are
        // filtered again under the current first class.
        secondClassPopup = new ClassPopupWindow(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (((String) msg.obj).equals(getString(R.string.all))) {
                    selectedSecondClass = null;
                    secondClassView.setText(defaultSecondClass);
                }else{
                    selectedSecondClass = (String) msg.obj;
                    secondClassView.setText(selectedSecondClass);
                }
                filterByClass();
            }
        });
    }

    /**
     * The keyword is cleared first because class and keyword filters are exclusive. A row is kept
     * when its first class equals the selection, and also its second class when one is chosen. For
     * example, selecting A then B keeps only rows (A,B), and A alone keeps (A,B) and (A,C). A null
     * first selection matches no row.
     */
    private void filterByClass() {
        searchEdit.setText("");
        List<TableRow> newDisplayedRows = new ArrayList<>();
        for (TableRow row : allRows) {
            if (row.getFirst_class().equals(selectedFirstClass)) {
                if (!TextUtils.isEmpty(selectedSecondClass)) {
                    if (selectedSecondClass.equals(row.getSecond_class())) {
                        newDisplayedRows.add(row);
                    }
                }else {
                    newDisplayedRows.add(row);
                }
            }
        }
        displayedRows.clear();
        displayedRows.addAll(newDisplayedRows);
        tableAdapter.notifyDataSetChanged();
    }

    /**
     * Any class selection is dropped and the labels revert, then rows whose first_name contains
     * the key are kept. The match is a case-sensitive substring, so "ab" matches "cab" but not
     * "AB".
     */
    private void filterByKeyword(String key) {
        if (!TextUtils.isEmpty(selectedFirstClass)) {
            selectedFirstClass = null;
            selectedSecondClass = null;
            if (!TextUtils.isEmpty(defaultFirstClass)) {
                firstClassView.setText(defaultFirstClass);
            }
            if (!TextUtils.isEmpty(defaultSecondClass)) {
                secondClassView.setText(defaultSecondClass);
            }
        }

        List<TableRow> rowsMatched = new ArrayList<>();
        for (TableRow row : allRows) {
            if (row.getFirst_name().contains(key)) {
                rowsMatched.add(row);
            }
        }
        displayedRows.clear();
        displayedRows.addAll(rowsMatched);
        tableAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The server time is fetched only while lastSyncTime is still 0 and never in preview.
        if (!isPreview && SSZQBaseApplication.lastSyncTime == 0) {
            SSZQBaseApplication.fetchServerTime((Handler) null);
        }
    }

    protected void takePhoto() {
        // The name is a fixed prefix, the first four characters of the user id and of the question
        // id, and a timestamp whose SSSS part is milliseconds padded to four digits. Both ids need
        // at least four characters or substring throws.
        SimpleDateFormat _formater = new SimpleDateFormat(
                "yyyyMMddHHmmssSSSS");
        String timeStamp = _formater.format(new java.util.Date());
        photoName = "android_img_10"
                + SSZQBaseApplication.getCurrentUser().getUser_id().substring(0, 4)
                + question.getQuestion_id().substring(0, 4) + timeStamp;

        photoFile = new File(fileDir + "/" + photoName);
        // Request code 10 is the value onActivityResult checks for.
        CameraHelper.takePhoto(this, photoFile, 10);
    }

    protected void saveUploadRecord(String fileKey) {
        // An empty key records nothing. A POI name is added only for offline activities, and the
        // record starts in the waiting state.
        if (!TextUtils.isEmpty(fileKey)) {
            UploadFile uploadFile = new UploadFile();
            uploadFile.setActivity_id(activity2.getActivity_id());
            uploadFile.setQuestion_id(question.getQuestion_id());
            uploadFile.setActivity_name(activity2.getTitle());
            if (activity2.getType().equals("offline")) {
                uploadFile.setPoi_name(activity2.getPoi().getName());
            }
            uploadFile.setFile_key(fileKey);
            uploadFile.setQuestion_type(question.getType());
            uploadFile.setQuestion_name(question.getTitle());
            uploadFile.setType("picture");
            uploadFile.setStatus("waiting");
            uploadFile.save();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only a successful camera result for request 10 is handled; cancelling leaves the table
        // unchanged.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            loadingDialog.show();
            Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> sub) {
                    // Runs on the io scheduler: the photo is scaled to the quality size, rotated
                    // per its EXIF tag and written back over the same file. An upload record is
                    // saved only if that write succeeded.
                    Bitmap sizedBitmap = ImageUtils
                            .loadScaledBitmap(photoFile.getAbsolutePath(), photoQualitySize);

                    int exifRotation = ImageUtils
                            .getExifRotation(photoFile.getAbsolutePath());
                    sizedBitmap = ImageUtils.rotateBitmap(exifRotation, sizedBitmap);

                    boolean isSaved = ImageUtils.saveBitmapAsJpeg(sizedBitmap,
                            photoFile.getAbsolutePath(), 100, photoQualitySize);

                    if (isSaved) {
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
                    loadingDialog.dismiss();
                }

                @Override
                public void onNext(Boolean isSaved) {
                    if (isSaved) {
                        TableTakePhotoEvent tableTakePhotoEvent = new TableTakePhotoEvent(
                                "getPhoto", photoRow, photoColumn);
                        tableTakePhotoEvent.setKey(photoName);
                        EventBus.getDefault().post(tableTakePhotoEvent);
                    } else {
                        showToast2(getString(R.string.take_photo_failed),
                                Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only once the adapter exists, that is, after loading has finished.
        if (tableAdapter != null) {
            outState.putParcelable("question", question);
            outState.putBoolean("isPreview", isPreview);
            outState.putString("photoName", photoName);
            outState.putBoolean("getPhoto", getPhoto);
            outState.putInt("row", photoRow);
            outState.putInt("column", photoColumn);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved question replaces the current one, and the adapter receives its rows only if
        // it has already been built.
        if (savedInstanceState.containsKey("question")) {
            question = savedInstanceState.getParcelable("question");

            if (savedInstanceState.containsKey("getPhoto")){
                getPhoto = savedInstanceState.getBoolean("getPhoto");
            }

            if (savedInstanceState.containsKey("photoName")){
                photoName = savedInstanceState.getString("photoName");
            }
            if (savedInstanceState.containsKey("row")){
                photoRow = savedInstanceState.getInt("row");
            }
            if (savedInstanceState.containsKey("column")){
                photoColumn = savedInstanceState.getInt("column");
            }

            if (tableAdapter != null) {
                tableAdapter.setRows(question.getTable_content().getRows());
            }
        }
        if (savedInstanceState.containsKey("isPreview")) {
            isPreview = savedInstanceState.getBoolean("isPreview");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void saveAnswersAndExit() {
        // An absent row counts as answered, and a present row counts only if answered. For
        // example, rows (absent), (present, answered) and (present, unanswered) give answerNumber
        // 2 and allFilled false.
        boolean allFilled = true;
        int answerNumber = 0;
        for (TableRow tableRow : question.getTable_content().getRows()) {
            if (tableRow.is_exist()) {
                if (!tableRow.isAnswer()){
                    allFilled = false;
                }else {
                    answerNumber ++;
                }
            }else {
                answerNumber ++;
            }
        }

        // These flags are set on the in-memory question even when readOnly is true, but they are
        // saved only when it is false.
        question.setSeen(true);
        question.setAnswer(allFilled);
        question.getTable_content().setAnswerNumber(answerNumber);
        if (!readOnly) {
            loadingDialog.show();
            final Handler saveHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    loadingDialog.dismiss();
                    exitWithResult();
                }
            };
            // Saving runs on a worker thread, and saveHandler closes the dialog and exits once it
            // is done.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    QuestionManager.getInstance().saveQuestionWithTable(activityId, question);

                    saveHandler.sendEmptyMessage(0);
                }
            }).start();
        } else {
            exitWithResult();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (tableAdapter != null) {
            tableAdapter.notifyDataSetChanged();
            tableView.scrollTo(0, 0);

            // Only the first popup is refreshed after a rotation.
            if (firstClassPopup != null || secondClassPopup != null) {
                firstClassPopup.refresh();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is always consumed here so that answers are counted and saved before the screen
        // closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
            saveAnswersAndExit();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
