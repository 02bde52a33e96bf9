/*
 * Abstract base for one survey question page. Arguments are read in onAttach, onCreateView
 * computes a one-third-screen item width, and a subclass calls initView to fill the header and
 * build the taken-photo, picked-photo and barcode lists before its own loadAnswer runs. Camera,
 * gallery and scan clicks are allowed only for editable questions; they store the file and grid
 * position in the hosting AnswerActivity and start activities whose results return to
 * onActivityResult. refreshAnswerState checks pending uploads and the type-specific answer, stores
 * the outcome on the question and sends a commit or unCommit QuestionEvent.
 */
package com.galdelio.shunshouzhuanqian.fragment.question;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.adapter.table.BarcodeAdapter;
import com.galdelio.shunshouzhuanqian.adapter.table.DescriptionPhotoAdapter;
import com.galdelio.shunshouzhuanqian.adapter.table.PickerPhotoAdapter;
import com.galdelio.shunshouzhuanqian.adapter.table.TakePhotoAdapter;
import com.galdelio.shunshouzhuanqian.activity.AnswerActivity;
import com.galdelio.shunshouzhuanqian.entity.Branch;
import com.galdelio.shunshouzhuanqian.entity.FileEntity;
import com.galdelio.shunshouzhuanqian.entity.Question;
import com.galdelio.shunshouzhuanqian.entity.TableRow;
import com.galdelio.shunshouzhuanqian.entity.UploadFile;
import com.galdelio.shunshouzhuanqian.entity.eventBus.QuestionEvent;
import com.galdelio.shunshouzhuanqian.fragment.BaseFragment;
import com.galdelio.shunshouzhuanqian.util.AppUtils;
import com.galdelio.shunshouzhuanqian.util.DensityUtil;
import com.galdelio.shunshouzhuanqian.util.StringUtil;
import com.galdelio.shunshouzhuanqian.view.InScrollViewGridView;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Description:基本问题
 */
public abstract class BaseQFragment extends BaseFragment {

    protected View rootView;
    /**
     * The grids and text views are filled by bindViews; they stay null until initView runs.
     */
    public InScrollViewGridView descriptionGrid;
    public InScrollViewGridView takePhotoGrid;
    public InScrollViewGridView pickerPhotoGrid;
    public InScrollViewGridView barcodeGrid;
    public TextView titleView;
    public TextView descriptionView;
    DescriptionPhotoAdapter descriptionAdapter;
    TakePhotoAdapter takePhotoAdapter;
    PickerPhotoAdapter pickerPhotoAdapter;
    BarcodeAdapter barcodeAdapter;
    /**
     * The three lists are rebuilt by initGrids from the question and shared with their adapters,
     * so edits to them show up after notifyDataSetChanged.
     */
    public List<FileEntity> takePhotoList;
    public List<FileEntity> pickerPhotoList;
    public List<FileEntity> barcodeList;
    /**
     * Read from arguments in onAttach and replaced by the edited copy when an edit-question result
     * comes back.
     */
    protected Question question;
    private String activityId;//当前活动的ID
    protected boolean isPreview;//预览模式，不能修改
    /**
     * Set by createCameraFile before the camera or gallery is opened; the intent is only started
     * when it is not null.
     */
    protected File tempImageFile;//照片输出路径
    /**
     * onActivityResult copies this into a final local before starting work, so that work keeps the
     * entity it was started for.
     */
    protected FileEntity currentFile;//当前正在操作的图片的FileEntity
    protected int screenWidth = 0;
    /**
     * A third of the screen width with integer division, e.g. 1080 px gives 360 and 1081 px also
     * gives 360.
     */
    protected int itemWidth = 0;
    public static final int REQUEST_CAMERA = 10;
    public static final int REQUEST_GALLERY = 20;
    public static final int REQUEST_SCAN = 30;
    /**
     * Checked first in onActivityResult; it reloads the answer and shows no loading dialog.
     */
    public static final int REQUEST_EDIT_QUESTION = 100;//编辑题目页面请求码
    public static final int REQUEST_PREVIEW = 40;
    /**
     * Names of the last files made by createCameraFile and createPickerFile; prepareCaptureUri
     * passes cameraFileName to the activity.
     */
    protected String cameraFileName;
    protected String pickerFileName;
    protected int pageIndex;//显示在题目前面的
    protected boolean isFreshman;//是否为新手引导
    protected boolean userVisible;//当前fragment是否可见

    /**
     * Order matters: views must be bound before the header and grids write to them, and loadAnswer
     * comes last so subclasses find the lists already built.
     */
    public void initView(View view) {
        bindViews(view);
        showQuestionHeader();
        initGrids();
        loadAnswer();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Mirrors the hint so subclasses can tell whether this page is the visible one.
        userVisible = isVisibleToUser;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // All values come from arguments, which must be set before attach; "isFreshmanUA" defaults
        // to false and "pageIndex" to 0 when absent.
        question = getArguments().getParcelable("question");
        activityId = getArguments().getString("activity_id");
        isPreview = getArguments().getBoolean("isPreview");
        isFreshman = getArguments().getBoolean("isFreshmanUA", false);
        pageIndex = getArguments().getInt("pageIndex");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Computed here so subclasses can size grid items; they must inflate their own layout,
        // since the base Fragment's onCreateView returns null.
        screenWidth = DensityUtil.getScreenWidth(getActivity());
        itemWidth = screenWidth / 3;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Starts at true and only ever turns false; the lists must already be built by initGrids. A
     * file entry counts as pending when its type is "min" and it has no file key yet.
     */
    public void refreshAnswerState() {
        boolean hasAnswer = true;
        //判断本地照片选择
        if(takePhotoList.size()> 0) {
            //查找照片里是否有尚未完成上传的
            for (FileEntity fe : takePhotoList) {
                // Branch-linked photos (those with a branch id) are skipped, since they come from
                // the question's branches rather than from a new upload.
                if(StringUtil.isEmpty(fe.getBranch_id())) {
                    if(fe.getType().equals("min") && StringUtil.isEmpty(fe.getFile_key())) {
                        hasAnswer = false;
                        break;
                    }
                }
            }
        }
        if(pickerPhotoList.size() >  0) {
            //查找照片里是否有尚未完成上传的
            for (FileEntity fe : pickerPhotoList) {
                if(fe.getType().equals("min") && StringUtil.isEmpty(fe.getFile_key())) {
                    hasAnswer = false;
                    break;
                }
            }
        }

        if(barcodeList.size() > 0) {
            //查找条码里是否有尚未完成上传的
            for (FileEntity fe : barcodeList) {
                if(fe.getType().equals("min") && StringUtil.isEmpty(fe.getFile_key())) {
                    hasAnswer = false;
                    break;
                }
            }
        }
        // Types with no case here, such as "operation", depend on the file checks alone. Example:
        // a "multi" question whose two branches are both unselected gives selectedCount 0, so the
        // result is false.
        switch (question.getType()) {
            case "single":
            case "multi":
            case "picture_single":
            case "picture_multi":
                int selectedCount = 0;
                for(Branch branch: question.getBranches()) {
                    if(branch.isSelected()) {
                        selectedCount ++;
                    }
                }
                //没有任何一个选择项
                if(selectedCount == 0) {
                    hasAnswer = false;
                    // This break only leaves the switch; the outcome is already set.
                    break;
                }
                break;
            case "audio":
                if(StringUtil.isEmpty(question.getAudio_answer())) {
                    hasAnswer = false;
                    break;
                }
                break;
            case "table":
                //每一行都需要作答
                for(TableRow tr: question.getTable_content().getRows()) {
                    if(!tr.isAnswer) {
                        hasAnswer = false;
                        break;
                    }
                }
                break;

            case "blank":
                if(StringUtil.isEmpty(question.getString_answer())) {
                    hasAnswer = false;
                }
                break;
            case "number_blank":
                if(StringUtil.isEmpty(question.getNumber_answer())) {
                    hasAnswer = false;
                }
                break;
        }

        // Stored on the question before the event is built, so the event carries the updated
        // state.
        question.setAnswer(hasAnswer);
        QuestionEvent questionEvent;
        if(hasAnswer) {
            questionEvent = new QuestionEvent(question, "commit");

        } else {
            questionEvent = new QuestionEvent(question, "unCommit");
        }
        org.greenrobot.eventbus.c_2.a().d(questionEvent);
    }

    //将文件加入UploadFile等待上传
    protected void saveUploadFile(String fileKey, String fileType, String size) {
        // An empty key queues nothing. Otherwise a LitePal row is saved with status "waiting" for
        // this activity and question.
        if(!StringUtil.isEmpty(fileKey)) {
            UploadFile uploadFile = new UploadFile();
            uploadFile.setActivity_id(activityId);
            uploadFile.setQuestion_id(question.getQuestion_id());
            uploadFile.setFile_key(fileKey);
            uploadFile.setStatus("waiting");
            uploadFile.setType(fileType);
            // For audio, any earlier audio row for the same activity and question is deleted
            // first, so a new recording replaces the old one; only audio rows get the title and
            // size, and size is ignored for other types.
            if(fileType.equals("audio")) {
                DataSupport.deleteAll(UploadFile.class, "activity_id=? and question_id = ? and type = ?", activityId, question.getQuestion_id(), "audio");
                uploadFile.setQuestion_name(question.getTitle());
                uploadFile.setFile_size(size);
            }
            uploadFile.save();
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped without touching state.
        if(resultCode != Activity.RESULT_OK) return;
        //编辑题目完成返回,需要更新数据
        if(requestCode == REQUEST_EDIT_QUESTION) {
            question = data.getParcelableExtra("question");
            loadAnswer();
            return;
        }
        AnswerActivity activity = (AnswerActivity) getActivity();
        // Made non-cancellable so the user waits for the result; BaseFragment also dismisses it on
        // pause or view destruction.
        loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // fe and currentFile are the same object, so changes made through either are seen by the
        // callbacks.
        final FileEntity fe = currentFile;
        if(requestCode == REQUEST_CAMERA) {
            // The camera task gets this fragment and the activity, and the chain ends in an
            // ImageUploadCallback holding fe; the other calls in the chain are passed in as they
            // stand.
            rx.bg.a(new CameraCaptureTask(this, activity))
                    .d(rx.g.c_2.e())
                    .a(rx.a.b.a_2.a())
                    .b(new ImageUploadCallback(this, activity, fe));
        } else if (requestCode == REQUEST_GALLERY) {
            // Same chain as the camera case, but the task also gets the returned intent, since the
            // picked image is only known from data.
            rx.bg.a(new GalleryPickTask(this, data, activity))
                    .d(rx.g.c_2.e())
                    .a(rx.a.b.a_2.a())
                    .b(new GalleryPickCallback(this, activity, fe));

        } else if(requestCode == REQUEST_SCAN) {
            // The scanned text becomes the entity's file key, which also makes it count as
            // uploaded in refreshAnswerState.
            String result = data.getExtras().getString("result");
            currentFile.setFile_key(result);
            // The click index was set by onScanClick from its argument, so it is the grid
            // position; it must be within barcodeList's size for set to succeed.
            int index = activity.getClickIndex();
            barcodeList.set(index, fe);

            // The code is appended to the question's barcode list, which is created on the first
            // scan.
            if(question.getBarcodes() != null) {
                question.getBarcodes().add(fe.getFile_key());
            } else {
                List<String> list = new ArrayList<>();
                list.add(fe.getFile_key());
                question.setBarcodes(list);
            }
            // barcodeAdapter exists only when the question allows barcodes, so this path relies on
            // getMax_barcode_count being above 0.
            barcodeAdapter.notifyDataSetChanged();
            refreshAnswerState();
            loadingDialog.dismiss();
        }
    }

    protected File createCameraFile(int requestCode) throws IOException {
        // The name is "android" + request code + first 4 chars of the user id + first 4 chars of
        // the question id + a timestamp with 4 digits of milliseconds; e.g. code 10, user id
        // "1234..." and question id "5678..." give "android1012345678" followed by the timestamp.
        // Both ids must have at least 4 chars.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(new Date());

        File file = new File(SSZQApplication.cameraPhotoDir);
        if(!file.exists()) {
            file.mkdirs();
        }

        cameraFileName = "android" + requestCode + SSZQApplication.getUser().getUser_id().substring(0,4) + question.getQuestion_id().substring(0,4) + timeStamp;

        return new File(SSZQApplication.cameraPhotoDir + "/" + cameraFileName);
    }

    protected File createPickerFile(int requestCode) throws IOException {

        // Same naming as createCameraFile, but in the picker directory and stored in
        // pickerFileName.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(new Date());

        File file = new File(SSZQApplication.pickerPhotoDir);
        if(!file.exists()) {
            file.mkdirs();
        }

        pickerFileName = "android" + requestCode + SSZQApplication.getUser().getUser_id().substring(0,4) + question.getQuestion_id().substring(0,4) + timeStamp;

        return new File(SSZQApplication.pickerPhotoDir + "/" + pickerFileName);
    }
    /**
     * Stores the file URI, name, path and click index in the activity so the result handlers can
     * find them after the external activity returns; tempImageFile must be set.
     */
    private Uri prepareCaptureUri(int requestCode) {
        AnswerActivity activity = (AnswerActivity) getActivity();
        Uri uri = Uri.fromFile(tempImageFile);
        activity.setPhotoUri(uri);
        activity.setPhotoName(cameraFileName);
        activity.setPhotoPath(tempImageFile.getAbsolutePath());
        activity.setClickIndex(requestCode);
        return uri;
    }
    protected void onTakePhotoClick(int requestCode) {
        // Only questions with status "none" or "redo" can be changed, and never in preview mode.
        if(!(question.getStatus().equals("redo") || question.getStatus().equals("none")) || isPreview) {
            return;
        }
        // A "redo" question stays locked until startRedo has set the start-redo flag.
        if(question.getStatus().equals("redo") && !question.isStartRedo()) {
            return;
        }
        // Blocks capture when AppUtils reports free space under 5, before any file is created.
        if(AppUtils.getSdFreeSpace() < 5) {
            showToast(getString(R.string.sd_space_is_full), Toast.LENGTH_SHORT);
            return;
        }
        PackageManager pm = getActivity().getPackageManager();
        if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            showToast(getString(R.string.no_camera), Toast.LENGTH_SHORT);
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(getString(R.string.no_sdcard), Toast.LENGTH_SHORT);
            return;
        }
        try {
            tempImageFile = createCameraFile(REQUEST_CAMERA);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT below makes the camera write the full image to tempImageFile instead of
        // returning a thumbnail.
        intent.putExtra("orientation", 0);

        if(tempImageFile != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, prepareCaptureUri(requestCode));
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    protected void onPickPhotoClick(int requestCode) {
        // Same edit checks as onTakePhotoClick, but without the camera and storage checks.
        if(!(question.getStatus().equals("redo") || question.getStatus().equals("none")) || isPreview) {
            return;
        }
        if(question.getStatus().equals("redo") && !question.isStartRedo()) {
            return;
        }
        if(AppUtils.getSdFreeSpace() < 5) {
            showToast(getString(R.string.sd_space_is_full), Toast.LENGTH_SHORT);
            return;
        }

        try {
            tempImageFile = createCameraFile(REQUEST_GALLERY);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The URI is stored in the activity but not put on the intent; the picked image comes back
        // in data instead.
        if(tempImageFile != null) {
            prepareCaptureUri(requestCode);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    }


    protected void onScanClick(int requestCode) {
        // Same edit checks as the photo clicks; no file is created, since the scan result is text.
        if(!(question.getStatus().equals("redo") || question.getStatus().equals("none")) || isPreview) {
            return;
        }
        if(question.getStatus().equals("redo") && !question.isStartRedo()) {
            return;
        }

        ((AnswerActivity)getActivity()).setClickIndex(requestCode);
        startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_SCAN);
    }


    //绑定各个视图
    private void bindViews(View view) {
        descriptionGrid = (InScrollViewGridView) view.findViewById(R.id.gvDescriptionPhotos);
        takePhotoGrid = (InScrollViewGridView) view.findViewById(R.id.gvTakePhotos);
        pickerPhotoGrid = (InScrollViewGridView) view.findViewById(R.id.gvPickerPhotos);
        barcodeGrid = (InScrollViewGridView) view.findViewById(R.id.gvBarcodes);
        titleView = (TextView) view.findViewById(R.id.tvQuestionTitle);
        descriptionView = (TextView) view.findViewById(R.id.tvQuestionDescription);
    }



    public void startRedo() {
        // Setting the flag is what unlocks the click handlers for a "redo" question; the UI is
        // redrawn before the event is sent.
        question.setStartRedo(true);
        refreshUi();
        QuestionEvent questionEvent = new QuestionEvent(question, "startRedo");
        org.greenrobot.eventbus.c_2.a().d(questionEvent);
    }

    //显示题目题干和描述部分
    public void showQuestionHeader() {
        StringBuilder sb = new StringBuilder();
        // The title reads "index. label title", e.g. page 3 of a single choice question gives "3.
        // " + the single-choice label + " " + the title; unknown types get no label but keep the
        // space.
        sb.append(pageIndex + ". ");
        switch (question.getType()) {
            case "single":
                sb.append(getString(R.string.question_single));
                break;
            case "multi":
                sb.append(getString(R.string.question_multi));
                break;
            case "picture_single":
                sb.append(getString(R.string.question_picture_single));
                break;
            case "picture_multi":
                sb.append(getString(R.string.question_picture_multi));
                break;
            case "blank":
                sb.append(getString(R.string.question_blank));
                break;
            case "number_blank":
                sb.append(getString(R.string.question_number_blank));
                break;
            case "operation":
                sb.append(getString(R.string.question_operation));
                break;
            case "table":
                sb.append(getString(R.string.question_table));
                break;
            case "audio":
                sb.append(getString(R.string.question_record));
                break;
        }
        sb.append(" " + question.getTitle());
        titleView.setText(sb.toString());
        sb.setLength(0);
        if(!StringUtil.isEmpty(question.getDescription())) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(question.getDescription());
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        // The description grid is shown only when there is at least one picture, and a new adapter
        // is made on each call.
        if(question.getDescription_pictures() != null && question.getDescription_pictures().size() > 0) {
            descriptionGrid.setVisibility(View.VISIBLE);
            descriptionAdapter = new DescriptionPhotoAdapter(getContext(), question.getDescription_pictures());
            descriptionGrid.setAdapter(descriptionAdapter);
            descriptionGrid.setOnItemClickListener(new DescriptionPhotoClickListener(this));

        } else {
            descriptionGrid.setVisibility(View.GONE);
        }
    }

    public void initGrids() {
        // Each call replaces all three lists with new ones built from question, so earlier list
        // contents are dropped.
        initTakePhotoGrid();
        initPickerGrid();
        initBarcodeGrid();
    }

    public void initTakePhotoGrid() {
        takePhotoList = new ArrayList<>();
        if(question.getBranches() != null) {
            // Photos stored on branches come first, each wrapped as an "about_branch" entity
            // carrying its branch id; empty URLs are skipped.
            for (Branch b : question.getBranches()) {
                //将关联的选项照片添加到第一组FileEntity中，有branchId
                if (b.getTake_photos() != null && b.getTake_photos().size() > 0) {
                    for (String url : b.getTake_photos()) {
                        if(!StringUtil.isEmpty(url)) {
                            FileEntity fileEntity = new FileEntity();
                            fileEntity.setBranch_id(b.getBranch_id());
                            fileEntity.setFile_key(url);
                            fileEntity.setType("about_branch");
                            takePhotoList.add(fileEntity);
                        }
                    }
                }
            }
        }

        if(question.getTakePhotoFEs() != null && question.getTakePhotoFEs().size() > 0) {
            for(FileEntity fe: question.getTakePhotoFEs()) {
                // Entries with a branch id are skipped here, so branch photos come only from the
                // branches above and are not listed twice.
                if(StringUtil.isEmpty(fe.getBranch_id())) {
                    takePhotoList.add(fe);
                }
            }
        }

        takePhotoAdapter = new TakePhotoAdapter(getContext(), takePhotoList);
        takePhotoGrid.setAdapter(takePhotoAdapter);
        takePhotoGrid.setOnItemClickListener(new TakePhotoClickListener(this));
    }

    public void initPickerGrid() {
        // The list is always created, even when empty, but the adapter and click listener are set
        // only when the question allows picked photos.
        pickerPhotoList = new ArrayList<>();
        if(question.getMax_picker_photo_count() > 0) {
            if(question.getPickerPhotoFEs() != null && question.getPickerPhotoFEs().size() > 0) {
                pickerPhotoList.addAll(question.getPickerPhotoFEs());
            }
            pickerPhotoAdapter = new PickerPhotoAdapter(getContext(), pickerPhotoList);
            pickerPhotoGrid.setAdapter(pickerPhotoAdapter);
            pickerPhotoGrid.setOnItemClickListener(new PickerPhotoClickListener(this));
        }
    }

    public void initBarcodeGrid() {
        // As with picker photos, barcodeAdapter stays null when the maximum is 0, and the grid
        // gets no adapter.
        barcodeList = new ArrayList<>();
        if(question.getMax_barcode_count() > 0) {
            if(question.getBarcodeFEs() != null && question.getBarcodeFEs().size() > 0) {
                barcodeList.addAll(question.getBarcodeFEs());
            }
            barcodeAdapter = new BarcodeAdapter(getContext(), barcodeList);
            barcodeGrid.setAdapter(barcodeAdapter);
            barcodeGrid.setOnItemClickListener(new BarcodeClickListener(this));
        }
    }

    /**
     * Subclasses redraw their answer area here; startRedo calls it after unlocking the question.
     */
    public abstract void refreshUi();
    public abstract void onUploadSuccess(String fileKey);
    public abstract void onUploadFailed(String errorMessage);
    /**
     * Called last by initView and again after an edited question returns, so it must rebuild the
     * answer from question.
     */
    public abstract void loadAnswer();

}
