/*
 * Base fragment for one question page. It reads the question and its settings from the fragment
 * arguments and renders the title, the description text, the description pictures, video and
 * audio, and up to three answer grids for taken photos, gallery photos and scanned barcodes. New
 * media arrive through onActivityResult from the camera, the system picker or the scanner. They
 * are written into the in-memory Question, and picked photos also into LitePal upload rows; each
 * change ends in updateAnswerState, which recomputes the answered flag and posts a commit or
 * unCommit EventBus event. Subclasses provide the type-specific answer UI through the abstract
 * hooks and must assign rootView before calling setupViews. Media can be added only when the
 * question needs an answer, is not a preview, and has status none or a started redo; saveQuestion
 * persists the result off the main thread.
 */
package com.galdelio.sszq.common.fragments.question;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.util.DeviceStateChecker;
import com.galdelio.common.util.HardwareChecker;
import com.galdelio.common.util.ImageUtils;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.common.util.StringUtils;
import com.galdelio.common.view.InScrollViewGridView;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapters.DescriptionAdapter;
import com.galdelio.sszq.common.adapters.PhotoGridAdapter;
import com.galdelio.sszq.common.activities.CustomCameraActivity;
import com.galdelio.sszq.common.activities.PlayVideoActivity;
import com.galdelio.sszq.common.activities.SSZQAnswerActivity;
import com.galdelio.sszq.common.activities.ScannerActivity;
import com.galdelio.sszq.common.data.PriceRowDao;
import com.galdelio.sszq.common.data.QuestionManager;
import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.ImgOrVideoDescriptionModel;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.eventBus.QuestionEvent;
import com.galdelio.sszq.common.fragments.SSZQBaseFragment;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Subclasses extend this for each question type. The protected fields are shared state read and
 * written by both the base methods and the subclass hooks. The grid adapters are given the
 * Question's own lists and are refreshed with notifyDataSetChanged after those lists change.
 */
public abstract class BaseQFragment extends SSZQBaseFragment {
    // 请求码: 相机
    public static final int REQUEST_CAMERA       = 10;
    // 请求码: 图片选择
    public static final int REQUEST_PICK_PHOTO   = 20;
    // 请求码，扫码
    public static final int REQUEST_SCAN         = 30;

    // 题目的标题和描述
    public TextView titleView, descriptionView;

    /**
     * Must be set by the subclass before setupViews runs, because bindQuestionData looks up the
     * audio views through this field rather than through the root argument.
     */
    protected View rootView;

    /**
     * Unparceled from the arguments in onAttach and null before that, which setUserVisibleHint and
     * updateAnswerState check for.
     */
    protected Question question;

    /**
     * Printed in front of the title followed by a period and a space.
     */
    protected int pageIndex;
    /**
     * When true, the click handlers launch no camera, picker or scanner, and the full-screen
     * viewers get no delete handler.
     */
    protected boolean isPreview;
    // 新手案例任务标记
    protected boolean isFreshmanUA;
    // 当前Fragment是否在当前页
    protected boolean isUserVisible;

    // 相册图片保存的文件
    protected File photoFile;

    // 相册中选择图片对应的文件名
    protected String currentImageName;

    // 第一行的描述列表
    protected List<ImgOrVideoDescriptionModel> descriptionItems;
    /**
     * Created only when the question has at least one description picture or a video with a
     * non-empty key.
     */
    protected DescriptionAdapter descriptionAdapter;

    // 第二三四行的图片列表
    protected PhotoGridAdapter takePhotoAdapter;
    /**
     * Filled by findViews. The three answer grids get an adapter only when their minimum count is
     * nonzero, so with a zero minimum the matching adapter field stays null.
     */
    public InScrollViewGridView takePhotoGrid, pickerPhotoGrid, barcodeGrid, descriptionGrid;
    /**
     * Shares the Question's picker_photos list; the completion of handlePickedPhoto refreshes it
     * after a key is appended.
     */
    protected PhotoGridAdapter pickerPhotoAdapter;
    protected PhotoGridAdapter barcodeAdapter;

    // 活动id
    protected String activityId;
    // 活动名称
    protected String uaName;
    // POI点名称
    protected String poiName;
    /**
     * Set in onCreateView. gridColumnWidth is a third of the screen width, so a 1080 px screen
     * gives 360.
     */
    protected int screenWidth, gridColumnWidth;

    // 拍照相关
    // 拍照结果是否以文件列表返回
    protected boolean isBatchResult;
    // 照片大小上限
    protected int photoMaxSize = 50;

    // 结果数据是否发生变化
    public boolean dataChanged;

    /**
     * Directory from the file_dir argument. createPhotoFile builds new picked-photo files in it,
     * and it is also handed to the camera and the full-screen viewers.
     */
    protected String fileDir;

    // 在线音频相关
    protected LinearLayout audioPlayLayout;
    /**
     * Together with the views around it, this is looked up in bindQuestionData and used only when
     * the question has description audio.
     */
    protected RelativeLayout audioBgLayout;
    protected SimpleDraweeView audioIcon;
    protected TextView audioDurationView;
    /**
     * Registered with the answer activity in setupAudioDescription and removed in onDestroyView.
     * When the activity calls cleanup, the icon is reset to the static play image.
     */
    protected SSZQAnswerActivity.Cleanup audioStateListener;

    // 设置Fragment数据
    public void setupViews(View root) {
        // Order matters. findViews fills titleView and the grids that bindQuestionData and
        // setupGrids use, and initData runs last so that subclasses see a fully bound page.
        findViews(root);
        bindQuestionData();
        setupGrids();

        initData();
        // The dialog is created only once and cannot be cancelled, so it stays up until one of the
        // photo handlers dismisses it.
        if(loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
            loadingDialog.setCancelable(false);
        }
    }

    /**
     * Subclass hook, run from setupViews after the title, descriptions and grids are bound.
     */
    public abstract void initData();
    // 开始重做时的回调
    public abstract void onRedoStarted();
    // 照片选择完毕时的回调
    public abstract void onPhotosSelected(List<String> photoKeys);

    /**
     * Subclass hook that receives an answered flag.
     */
    public abstract void onAnswerChanged(boolean isAnswered);

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;
        // Only a visible page refreshes the audio icon. The question null check covers hints
        // delivered before onAttach, and the activity type check covers hosts other than the
        // answer activity.
        if(isVisibleToUser && question != null && getActivity() instanceof SSZQAnswerActivity) {
            // When the activity reports this question id as the one playing, the animated icon is
            // loaded through a Fresco controller with autoplay; otherwise the static play icon is
            // shown.
            if(((SSZQAnswerActivity) getActivity()).isPlayingKey(question.getQuestion_id())) {
                final Uri uri = Uri.parse("res://" + getContext().getPackageName() + "/" + R.mipmap.ic_playing_audio);
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true).setUri(uri).build();
                audioIcon.setController(controller);
            } else {
                final Uri uri = Uri.parse("res://" + getContext().getPackageName() + "/" + R.drawable.ic_play_audio);
                audioIcon.setImageURI(uri);
            }
        }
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
        // Every argument is read here, so getArguments must return a bundle.
        question = getArguments().getParcelable("question");
        activityId = getArguments().getString("activity_id");
        isPreview = getArguments().getBoolean("isPreview");
        isFreshmanUA = getArguments().getBoolean("isFreshmanUA", false);
        pageIndex = getArguments().getInt("pageIndex");
        // getInt returns 0 when photoMaxSize is missing, which replaces the field's initial 50.
        photoMaxSize = getArguments().getInt("photoMaxSize");
        uaName = getArguments().getString("ua_name");
        poiName = getArguments().getString("poi_name");
        fileDir = getArguments().getString("file_dir");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Measured on each view creation, so the column width follows the current screen width.
        screenWidth = ScreenUtil.getScreenWidth(getActivity());
        gridColumnWidth = screenWidth / 3;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the cleanup listener added in setupAudioDescription, so the activity stops
        // calling into this fragment's views once they are destroyed.
        if(getActivity() instanceof SSZQAnswerActivity) {
            ((SSZQAnswerActivity) getActivity()).removeTouchListener(audioStateListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 更新答题状态
     */
    public void updateAnswerState() {
        // The photo and barcode minimums are checked first, and the type-specific answer is
        // examined only when all three are met. For example, with min_take_photo_count 2 and one
        // photo taken, the result is false whatever the answer is. A question that does not need
        // an answer always counts as answered.
        boolean isAnswer = false;
        if(question != null) {

            if(question.isNeedAnswer()) {
                // 先检查照片/条码数量
                isAnswer = question.getTake_photo_objects().size() >= question.getMin_take_photo_count();
                if(question.getPicker_photos().size() < question.getMin_picker_photo_count()) {
                    isAnswer = false;
                }
                if(question.getBarcodes().size() < question.getMin_barcode_count()) {
                    isAnswer = false;
                }
                // Types not listed here, such as operation, keep the true left by the count
                // checks.
                if(isAnswer) {
                    // 检查答案
                    switch (question.getType()) {
                        case "single":
                        case "picture_single":
                        case "multi":
                        case "picture_multi":
                        case "logic_single":
                            // 判断至少有一个选项被选中
                            int selectedCount = 0;
                            // Choice types pass when at least one branch is selected, whatever the
                            // total.
                            for(Branch branch : question.getBranches()) {
                                if (branch.isSelected()) {
                                    selectedCount++;
                                }
                            }
                            if(selectedCount == 0) {
                                isAnswer = false;
                            }
                            break;

                        case "blank":
                        case "scan_code":
                            // Blank and scan-code answers share the string answer; null or empty
                            // means unanswered.
                            if(TextUtils.isEmpty(question.getString_answer())) {
                                isAnswer = false;
                            }
                            break;

                        case "number_blank":
                            if(TextUtils.isEmpty(question.getNumber_answer())) {
                                isAnswer = false;
                            }
                            break;

                        case "audio":
                            if(TextUtils.isEmpty(question.getAudio_answer())) {
                                isAnswer = false;
                            }
                            break;

                        case "table":
                            // The table, price and order types replace the flag with their own
                            // check instead of combining it with the counts, but they are reached
                            // only after the counts have passed.
                            isAnswer = question.isAnswer();
                            break;

                        // Passes only when PriceRowDao reports every price row for this activity
                        // and question as answered.
                        case "price_table":
                            // 价格题是所有的价目行都完成才行
                            isAnswer = PriceRowDao.getInstance().allRowsAnswered(activityId,
                                    question.getQuestion_id());
                            break;
                        // A total price of exactly 0 counts as unanswered; any positive total
                        // passes.
                        case "order_table":
                            // 订单总金额大于0即可
                            isAnswer = question.getOrder_content().getTotal_price() > 0;
                            break;
                    }
                }
            } else {
                isAnswer = true;
            }
            // The flag is stored on the Question and announced through EventBus as commit or
            // unCommit. A null question skips both steps and posts nothing.
            question.setAnswer(isAnswer);
            QuestionEvent event;
            if(isAnswer) {
                event = new QuestionEvent("commit");
            } else {
                event = new QuestionEvent("unCommit");
            }
            EventBus.getDefault().post(event);
        }
    }

    /**
     * 选择图片成功之后调用此方法把照片信息保存到
     * 数据库等待上传
     */
    protected boolean saveUploadFile(String photoKey) {
        // An empty or null key returns false without touching the database. Otherwise one
        // UploadFile row is written with status waiting and type picture, tied to this activity,
        // question and title, and the boolean returned by LitePal's save is passed back.
        boolean saveSuccess;
        if(TextUtils.isEmpty(photoKey)) {
            saveSuccess = false;
        } else {
            UploadFile uploadFile = new UploadFile();
            uploadFile.setActivity_id(activityId);
            uploadFile.setQuestion_id(question.getQuestion_id());
            uploadFile.setActivity_name(uaName);
            // The POI name is set only when the argument was present.
            if(poiName != null) {
                uploadFile.setPoi_name(poiName);
            }
            uploadFile.setFile_key(photoKey);
            uploadFile.setQuestion_type(question.getType());
            uploadFile.setStatus("waiting");
            uploadFile.setType("picture");
            uploadFile.setQuestion_name(question.getTitle());
            saveSuccess = uploadFile.save();
            // A failed save is reported through TCAgent.onEvent. The user fields are added only
            // when a current user exists, so the map may be empty.
            if(!saveSuccess) {
                HashMap<String, String> map = new HashMap<>();
                User user = SSZQBaseApplication.getCurrentUser();
                if(user != null) {
                    map.put("user_nickname", user.getNickname());
                    map.put("mobile_phone", user.getMobile_phone() + "");
                    map.put("question_title", question.getTitle());
                }
                TCAgent.onEvent(getContext(), "101", "save_upload_file_data", map);
            }
        }
        return saveSuccess;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only successful results are handled, and each of them marks dataChanged before the
        // request code is dispatched.
        if (resultCode == Activity.RESULT_OK) {
            dataChanged = true;
            // 处理拍照按钮
            if(requestCode == REQUEST_CAMERA) {
                // isBatchResult decides between handing the file_key_list extra to the subclass
                // and reloading the photos from the database. onTakePhotoClick sets it false
                // before launching the camera.
                if(isBatchResult) {
                    // The key list goes straight to onPhotosSelected; this branch does no adapter
                    // refresh and no answer-state update.
                    List<String> photoKeys = data.getStringArrayListExtra("file_key_list");
                    onPhotosSelected(photoKeys);
                } else {
                    reloadTakePhotos();
                }
            } else if(requestCode == REQUEST_PICK_PHOTO) {
                // The dialog is shown here and dismissed later by the completion, error or failure
                // paths of handlePickedPhoto.
                loadingDialog.show();
                //处理从相册中选择照片
                handlePickedPhoto(data);
            } else if(requestCode == REQUEST_SCAN) {
                handleBarcodeResult(data);
            } else {
                // Any other request code only dismisses the dialog.
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Re-reads the question and its associated rows from LitePal on a worker thread using eager
     * loading, then refreshes the grid on the main thread.
     */
    private void reloadTakePhotos()  {
        loadingDialog.show();
        // A Handler created without a Looper binds to the calling thread, which here is the main
        // thread inside onActivityResult, so handleMessage may touch the adapter and the dialog.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                takePhotoAdapter.notifyDataSetChanged();
                updateAnswerState();
                loadingDialog.dismiss();
                // 如果拍照已经达到上限，则提示一下
                if(question.getTake_photo_objects().size() == question.getMax_take_photo_count()) {
                    // Shown only when the count equals the maximum exactly, for example 5 of 5.
                    showToast(getString(R.string.commit_take_photos));
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // question1 is a separate copy loaded by primary key; only its two photo lists are
                // copied over.
                Question question1 = DataSupport.find(Question.class, question.getId(), true);
                // The lists are cleared and refilled in place rather than replaced, so any code
                // holding these list objects, including the grid adapter, sees the new contents.
                question.getTake_photo_objects().clear();
                question.getTake_photo_objects().addAll(question1.getTake_photo_objects());
                question.getTake_photos().clear();
                question.getTake_photos().addAll(question1.getTake_photos());
                // Signals the main-thread handler after both lists are refilled.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * The decode, compress and save steps run on an io thread, and the result is delivered on the
     * main thread. Nothing is emitted when photoFile is null, when the decode returns null, when
     * reading fails, or when the upload row cannot be saved.
     */
    private void handlePickedPhoto(final Intent data) {
        Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object value) {
                // A raw OnSubscribe receives an untyped subscriber, which is cast so that Boolean
                // results can be pushed to it.
                subscribeTo((Subscriber<? super Boolean>) value);
            }

            public void subscribeTo(Subscriber<? super Boolean> subscriber) {
                // photoFile is set by onPickPhotoClick before the picker opens; without it there
                // is no target file to write.
                if (photoFile == null) {
                    loadingDialog.dismiss();
                    return;
                }
                // The URI returned by the picker is read through the ContentResolver, so content
                // from other apps can be decoded.
                ContentResolver cr = getContext().getContentResolver();
                // 获取到这个图片的uri
                Uri imageUri = data.getData();
                try {
                    // 根据uri这个媒体id和ContentResolver将所得的图片文件转为bitmap对象
                    Bitmap bm = MediaStore.Images.Media.getBitmap(cr, imageUri);
                    // The image is compressed toward photoMaxSize, then written as JPEG to
                    // photoFile at quality 100 under the same limit. The original bitmap is
                    // recycled afterwards.
                    if (bm != null) {
                        // 先压缩到指定大小
                        Bitmap bitmap = ImageUtils.compressBitmapToMaxKb(bm, photoMaxSize);
                        // 再以100%品质保存
                        boolean saveSuccess = ImageUtils.saveBitmapAsJpeg(
                                bitmap, photoFile.getAbsolutePath(), 100, photoMaxSize);

                        bm.recycle();
                        //保存数据到数据库
                        if (saveSuccess && !saveUploadFile(currentImageName)) {
                            // Because of the short-circuit, the upload row is written only after a
                            // successful JPEG save. A failed JPEG save emits false instead, which
                            // the subscriber turns into the picker_photo_failed toast.
                            showToast(getString(R.string.save_upload_file_sql_data_err));
                        } else {
                            subscriber.onNext(saveSuccess);
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A missing source or a read failure dismisses the dialog and emits nothing,
                    // so the picker list stays unchanged.
                    loadingDialog.dismiss();
                    e.printStackTrace();
                } catch (IOException e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {

            @Override
            public void onNext(Object value) {
                // Runs on the main thread because of observeOn.
                onPhotoSaved((Boolean) value);
            }

            @Override
            public void onCompleted() {
                // Refreshes the picker grid and the answer state, then hides the dialog.
                pickerPhotoAdapter.notifyDataSetChanged();
                updateAnswerState();
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                // Errors only hide the dialog; no toast is shown and no key is added.
                loadingDialog.dismiss();
            }

            public void onPhotoSaved(Boolean saveSuccess) {
                // On success, the name built by createPhotoFile is appended to the picker list,
                // and onCompleted is called directly to refresh the grid and the state.
                if (saveSuccess) {
                    question.getPicker_photos().add(currentImageName);
                    onCompleted();
                } else {
                    showToast(getString(R.string.picker_photo_failed), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void handleBarcodeResult(Intent data) {
        // The scanner returns its text in the result extra. The text is appended without a
        // duplicate check, so scanning the same code twice lists it twice.
        String result = data.getExtras().getString("result");
        question.getBarcodes().add(result);
        barcodeAdapter.notifyDataSetChanged();
        updateAnswerState();
    }

    protected File createPhotoFile(int requestCode) {
        //使用系统当前日期加以调整作为照片的名称
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
        // The name joins android_img_, the request code, the first four characters of the current
        // user id and of the question id, and a timestamp down to the millisecond; request code 20
        // therefore starts it with android_img_20. Both ids need at least four characters and a
        // current user must exist, otherwise substring or the user lookup throws.
        String str = dateFormat.format(new Date());
        String type = "android";
        int randomNumber = requestCode;
        currentImageName = type + "_img_" + randomNumber +
                SSZQBaseApplication.getCurrentUser().getUser_id().substring(0, 4) + question.getQuestion_id().substring(0, 4) + str;
        // The name is also stored in currentImageName, which handlePickedPhoto uses as the upload
        // file key. The file sits directly in fileDir and has no extension.
        return new File(fileDir + "/" + currentImageName);
    }


    /**
     * 点击拍照按钮时启动拍照功能
     */
    public void onTakePhotoClick() {
        // 已提交的答案无法再修改
        if(question.isNeedAnswer() && (question.getStatus().equals("redo") || question.getStatus().equals("none")) && !isPreview) {
            // The checks run in order: a redo not yet started, the photo limit reached, then
            // getSdFreeSpace below 5. The camera opens only when all of them pass.
            if (question.getStatus().equals("redo") && !question.isStartRedo()) {
                showToast(getString(R.string.click_redo_button));
            } else if (question.getTake_photo_objects().size() == question.getMax_take_photo_count()) {
                showToast(getString(R.string.commit_take_photo_count));
            } else if (DeviceInfo.getSdFreeSpace() < 5) {
                showToast(getString(R.string.sd_space_is_full), Toast.LENGTH_SHORT);
            } else {
                // Single mode: the camera result leads to a database reload rather than a key
                // list.
                isBatchResult = false;
                Intent intent = new Intent(getContext(), CustomCameraActivity.class);
                intent.putExtra("file_dir", fileDir);
                intent.putExtra("activity_id", activityId);
                intent.putExtra("photo_size", photoMaxSize);
                intent.putExtra("is_create_price_row", false);
                // Tells the camera how many more photos it may take; a maximum of 6 with 2 already
                // taken allows 4.
                intent.putExtra("most_take_photo_number", question.getMax_take_photo_count() - question.getTake_photo_objects().size());
                // The LitePal primary key of the question is passed, the same id that
                // reloadTakePhotos later looks up.
                intent.putExtra("questionPrimaryKey", question.getId());
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        }
    }

    /**
     * 点击相册照片选择时启动选择功能
     */
    public void onPickPhotoClick() {
        // Same gate as onTakePhotoClick, except that free space is checked before the picker
        // limit.
        if(question.isNeedAnswer() && (question.getStatus().equals("redo") || question.getStatus().equals("none")) && !isPreview) {
            if(question.getStatus().equals("redo") && !question.isStartRedo()) {
                showToast(getString(R.string.click_redo_button));
            } else {
                if(DeviceInfo.getSdFreeSpace() < 5) {
                    showToast(getString(R.string.sd_space_is_full));
                } else if(question.getPicker_photos().size() == question.getMax_picker_photo_count()) {
                    showToast(getString(R.string.commit_pick_photo_count));
                } else {
                    // READ_EXTERNAL_STORAGE is requested through RxPermissions; if it is denied,
                    // nothing happens.
                    RxPermissions permissions = RxPermissions.getInstance(getContext());
                    permissions.request(android.Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean value) {
                            onPermissionResult(value);
                        }

                        public void onPermissionResult(Boolean value) {
                            if (value) {
                                // 新建文件以存放相册中的照片
                                photoFile = createPhotoFile(REQUEST_PICK_PHOTO);
                                if (photoFile != null) {
                                    //启动系统相册选择，设置MIME类型为图片
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    // CATEGORY_OPENABLE limits the chooser to content the
                                    // ContentResolver can open as a stream, which getBitmap then
                                    // reads.
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    intent.setType("image/*");
                                    startActivityForResult(intent, REQUEST_PICK_PHOTO);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 扫描条码按钮被点击
     */
    public void onScanClick() {
        if(question.isNeedAnswer() && (question.getStatus().equals("redo") || question.getStatus().equals("none")) && !isPreview) {
            // This is the redo-started check of the other click handlers written as a positive
            // condition. Here a redo that has not started does nothing and shows no toast.
            if (!question.getStatus().equals("redo") || question.isStartRedo()) {
                if(question.getBarcodes().size() == question.getMax_barcode_count()) {
                    showToast(getString(R.string.commit_scan_code_count));
                } else {
                    // On API 23 and above the camera permission is requested at runtime. Below
                    // that, availability is probed with HardwareChecker, and a prompt offers the
                    // app's settings page.
                    if(Build.VERSION.SDK_INT >= 23) {
                        RxPermissions permissions = RxPermissions.getInstance(getContext());
                        permissions.request(android.Manifest.permission.CAMERA).subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean value) {
                                onPermissionResult(value);
                            }

                            public void onPermissionResult(Boolean value) {
                                if (value) {
                                    launchScanner();
                                }
                            }
                        });
                    } else {
                        boolean isCameraAvailable = HardwareChecker.isCameraAvailable();
                        if(!isCameraAvailable) {
                            // 用户未打开相机权限
                            DialogUtils.showPromptDialog(getContext(), R.drawable.bg_prompt, null, getString(R.string.not_camera_permission),
                                    null, getString(R.string.to_open), false, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            // Only message code 2 from the prompt opens the app
                                            // details settings for this package.
                                            if(msg.what == 2) {
                                                Uri uri = Uri.parse("package:" + getContext().getPackageName());
                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                        } else {
                            launchScanner();
                        }
                    }
                }
            }
        }
    }

    /**
     * The scanner result comes back through onActivityResult with REQUEST_SCAN.
     */
    private void launchScanner() {
        Intent intent1 = new Intent(getActivity(), ScannerActivity.class);
        startActivityForResult(intent1, REQUEST_SCAN);
    }

    /**
     * The ids must exist in the given root layout, and the casts assume that they hold these view
     * types.
     */
    private void findViews(View root) {

        descriptionGrid = (InScrollViewGridView) root.findViewById(R.id.gvDescriptionPhotos);
        takePhotoGrid = (InScrollViewGridView) root.findViewById(R.id.gvTakePhotos);
        pickerPhotoGrid = (InScrollViewGridView) root.findViewById(R.id.gvPickerPhotos);
        barcodeGrid = (InScrollViewGridView) root.findViewById(R.id.gvBarcodes);
        titleView = (TextView) root.findViewById(R.id.tvQuestionTitle);
        descriptionView = (TextView) root.findViewById(R.id.tvQuestionDescription);
    }

    /**
     * 当前题目开始重做时调用
     */
    public void startRedo() {
        // Marks dataChanged and sets startRedo, which unlocks the click handlers for a redo
        // status. The subclass hook runs next, and a startRedo event is posted last.
        dataChanged = true;
        // 设置startRedo的标记为true
        question.setStartRedo(true);
        onRedoStarted();

        QuestionEvent event = new QuestionEvent("startRedo");
        EventBus.getDefault().post(event);
    }

    public void bindQuestionData() {
        // 第一行的Title
        StringBuilder builder = new StringBuilder();
        // The title is pageIndex, a period, a label for the type and the question title, so page 3
        // of a single question reads "3. ", then the single label, a space and the title. Unknown
        // types get no label.
        builder.append(pageIndex + ". ");
        switch (question.getType()) {
            case "single":
                builder.append(getString(R.string.question_single));
                break;
            case "multi":
                builder.append(getString(R.string.question_multi));
                break;
            case "picture_single":
                builder.append(getString(R.string.question_picture_single));
                break;
            case "picture_multi":
                builder.append(getString(R.string.question_picture_multi));
                break;
            case "blank":
                builder.append(getString(R.string.question_blank));
                break;
            case "number_blank":
                builder.append(getString(R.string.question_number_blank));
                break;
            case "operation":
                builder.append(getString(R.string.question_operation));
                break;
            case "table":
                builder.append(getString(R.string.question_table));
                break;
            case "audio":
                builder.append(getString(R.string.question_record));
                break;
            case "logic_single":
                builder.append(getString(R.string.question_logic));
                break;
            case "scan_code":
                builder.append(getString(R.string.question_scan_code));
                break;
            case "order_table":
                builder.append(getString(R.string.question_order_task));
                break;
            case "price_table":
                builder.append(getString(R.string.question_price_task));
                break;
        }
        builder.append(" " + question.getTitle());

        // Text between [[ and ]] is highlighted in red. The int cast applies to the density before
        // the multiplication, so a density of 2.75 becomes 2 and gives a size of 36.
        SpannableStringBuilder titleText = StringUtils.highlightKeywords(builder.toString(), "[[", "]]",
                Color.RED, (int) ScreenUtil.getDensity(getContext()) * 18, true, true);
        titleView.setText(titleText);
        builder.setLength(0);

        // 第一行的描述
        if(!TextUtils.isEmpty(question.getDescription())) {
            // The description text is shown only when it is non-empty and gets the same
            // highlighting as the title.
            descriptionView.setVisibility(View.VISIBLE);
            SpannableStringBuilder descriptionText = StringUtils.highlightKeywords(question.getDescription(), "[[", "]]",
                    Color.RED, (int) ScreenUtil.getDensity(getContext()) * 18, true, true);
            descriptionView.setText(descriptionText);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // 第二行的图片
        descriptionItems = new ArrayList<>();
        // Pictures are added first with type 1, so for those entries the grid position equals the
        // index into description_pictures, which the click handler relies on.
        if(question.getDescription_pictures() != null && question.getDescription_pictures().size() > 0) {
            for (String photoKey : question.getDescription_pictures()) {
                ImgOrVideoDescriptionModel model = new ImgOrVideoDescriptionModel();
                model.setType(1);
                // Picture keys are turned into URLs through ImageUrls.
                model.setImgUrl(ImageUrls.getUrl(photoKey));
                descriptionItems.add(model);
            }
        }
        // A video is added only when its video key is non-empty. It becomes a single type 2 entry
        // after the pictures, carrying the cover image URL, the video URL and the file size.
        if (question.getDescription_video() != null && !TextUtils.isEmpty(question.getDescription_video().getVideo_key())) {
            ImgOrVideoDescriptionModel model = new ImgOrVideoDescriptionModel();
            model.setType(2);
            // 视频封面图片
            model.setImgUrl(ImageUrls.getUrl(question.getDescription_video().getImage_key()));
            model.setVideoUrl(ImageUrls.getUrl(question.getDescription_video().getVideo_key()));
            model.setFile_size(question.getDescription_video().getFile_size());
            descriptionItems.add(model);
        }

        if (descriptionItems.size() > 0) {
            descriptionGrid.setVisibility(View.VISIBLE);
            descriptionAdapter = new DescriptionAdapter(getContext(), descriptionItems);
            descriptionGrid.setAdapter(descriptionAdapter);
            descriptionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Description clicks do nothing when the question does not need an answer.
                    if (question.isNeedAnswer()) {
                        final ImgOrVideoDescriptionModel item = descriptionItems.get(position);
                        if (item.getType() == 1) {
                            // The picture is looked up again by its key in description_pictures at
                            // the same position.
                            DialogUtils.showFullScreenImage(getContext(), fileDir, question.getDescription_pictures().get(position), null);
                        } else if (item.getType() == 2) {
                            // When not on Wi-Fi, a prompt asks first, and only message code 2 from
                            // it starts playback.
                            if (DeviceStateChecker.isWifiEnabled2(getContext())) {
                                //继续播放
                                playVideo(item.getVideoUrl());
                            } else {
                                DialogUtils.showPromptDialog(getContext(), R.drawable.bg_prompt, null, getString(R.string.connect_not_wifi),
                                        getString(R.string.cancel), getString(R.string.confirm), true, true, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                if (msg.what == 2) {
                                                    //继续播放
                                                    playVideo(item.getVideoUrl());
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
            });
        } else {
            // With no pictures and no video the grid is hidden and gets no adapter.
            descriptionGrid.setVisibility(View.GONE);
        }

        // 设置音频描述
        audioPlayLayout = (LinearLayout) rootView.findViewById(R.id.llAudioPlay);
        // These views are looked up from rootView, not from the root passed to setupViews, so
        // rootView must already be assigned.
        audioBgLayout = (RelativeLayout) rootView.findViewById(R.id.rlAudioBg);
        audioIcon = (SimpleDraweeView) rootView.findViewById(R.id.sdAudio);
        audioDurationView = (TextView) rootView.findViewById(R.id.tvAudioDuration);
        // The audio row is shown only when the description audio exists and has a non-empty key.
        if(question.getDescription_audio() != null && !TextUtils.isEmpty(question.getDescription_audio().getKey())) {
            // 有音频描述
            audioPlayLayout.setVisibility(View.VISIBLE);
            setupAudioDescription();
        } else {
            audioPlayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置音频描述数据
     */
    private void setupAudioDescription() {
        // A click asks the answer activity to play this audio under the question id, and its
        // return value chooses between the animated playing icon and the static play icon.
        audioPlayLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The checks skip the click when the host is not the answer activity or when the
                // fragment is detached and has no context.
                if(getActivity() instanceof SSZQAnswerActivity && getContext() != null) {
                    boolean isPlaying = ((SSZQAnswerActivity) getActivity()).playAudioFile(ImageUrls.getUrl(question.getDescription_audio().getKey()),
                            question.getQuestion_id());

                    if (isPlaying) {
                        final Uri uri = Uri.parse("res://" + getContext().getPackageName() + "/" + R.mipmap.ic_playing_audio);
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true).setUri(uri).build();
                        audioIcon.setController(controller);
                    } else {
                        final Uri uri = Uri.parse("res://" + getContext().getPackageName() + "/" + R.drawable.ic_play_audio);
                        audioIcon.setImageURI(uri);
                    }
                }
            }
        });
        // 设置音频时间长度
        int duration = question.getDescription_audio().getDuration();
        String durationText;
        // Durations over 60 are split into minutes and seconds, so 125 becomes 2'5''. Exactly 60
        // stays 60''.
        if (duration > 60) {
            int minute = duration / 60;
            int second = duration - minute * 60;
            durationText = minute + "'" + second + "''";
        } else {
            durationText = duration + "''";
        }
        audioDurationView.setText(durationText);

        // 设置播放图标
        final Uri uri = Uri.parse("res://" + getContext().getPackageName() + "/" + R.drawable.ic_play_audio);
        audioIcon.setImageURI(uri);

        // 设置监听器
        audioStateListener = new SSZQAnswerActivity.Cleanup() {
            @Override
            public void cleanup() {
                // The context check skips the reset once the fragment is detached.
                if(getContext() != null) {
                    final Uri uri = Uri.parse("res://" + getContext().getPackageName() + "/" + R.drawable.ic_play_audio);
                    audioIcon.setImageURI(uri);
                }
            }
        };
        // Registration happens only under the answer activity, which is also the only host
        // onDestroyView unregisters from.
        if(getActivity() instanceof SSZQAnswerActivity) {
            ((SSZQAnswerActivity) getActivity()).addTouchListener(audioStateListener);
        }
    }

    private void playVideo(String videoUrl) {
        Intent videoIntent = new Intent(getContext(), PlayVideoActivity.class);
        // The video is opened in PlayVideoActivity through the video path of NetworkManager's base
        // URL, with the video URL appended as the url query parameter.
        Uri mUri = Uri.parse(NetworkManager.getBaseUrl() + "video?url="
                + videoUrl);
        videoIntent.putExtra("url", mUri.toString());
        startActivity(videoIntent);
    }

    /**
     * 初始化等比九宫格
     */
    public void setupGrids() {
        // Each grid is set up only when its minimum count is nonzero; otherwise that adapter stays
        // null and the grid gets none.
        setupTakePhotoGrid();
        setupPickerGrid();
        setupBarcodeGrid();
    }

    /**
     * 拍照格的初始化
     */
    public void setupTakePhotoGrid() {
        if(this.question.getMin_take_photo_count() != 0) {
            // Take-photo cells are a quarter of the screen width after 110 dp are removed. With a
            // 1080 px screen and 330 px for the 110 dp, each cell is 187 px after integer
            // division.
            int columnWidth = (ScreenUtil.getScreenWidth(getContext()) - ScreenUtil.dp2px(getContext(), 110)) / 4;
            // Mode 0 marks the take-photo adapter. Position 0 of each grid is the add button, so
            // list item i sits at position i + 1.
            takePhotoAdapter = new PhotoGridAdapter<TakePhotoObject>(getContext(), fileDir,
                    question.getTake_photo_objects(),
                    0,
                    question.getMin_take_photo_count(),
                    question.getMax_take_photo_count(),
                    columnWidth);
            takePhotoGrid.setAdapter(takePhotoAdapter);
            takePhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The add cell goes through onTakePhotoClick, so its own status and limit
                    // checks apply.
                    if (position == 0) {
                        // 点击了拍照按钮
                        onTakePhotoClick();
                    } else {
                        final TakePhotoObject photo = question.getTake_photo_objects().get(position - 1);
                        //显示大图
                        if (!TextUtils.isEmpty(photo.getKey())) {
                            // The viewer is read-only when previewing, when the status is neither
                            // redo nor none, or when a redo has not started; in that case it gets
                            // no delete handler.
                            if (isPreview || (!question.getStatus().equals("redo") && !question.getStatus().equals("none")) || (question.getStatus().equals("redo") && !question.isStartRedo())) {
                                DialogUtils.showFullScreenImage(getContext(), fileDir, photo.getKey(), null);
                            } else {
                                DialogUtils.showFullScreenImage(getContext(), fileDir, photo.getKey(), new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        switch (msg.what) {
                                            case 0:
                                                // Message 0 from the viewer deletes the photo: its
                                                // upload rows by file key, its own record, and its
                                                // entries in both in-memory lists. The grid and the
                                                // answer state are refreshed afterwards.
                                                dataChanged = true;
                                                //删除图片
                                                // 删除照片资料附属的字段和关联关系
                                                DataSupport.deleteAll(UploadFile.class, "file_key = ?", photo.getKey());
                                                photo.delete();
                                                question.getTake_photo_objects().remove(photo);
                                                question.getTake_photos().remove(photo.getKey());
                                                takePhotoAdapter.notifyDataSetChanged();
                                                updateAnswerState();
                                                break;
                                        }
                                    }
                                });

                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 照片选择的初始化
     */
    public void setupPickerGrid() {
        if(question.getMin_picker_photo_count() != 0) {
            // Gallery photos are plain file keys and use mode 1.
            pickerPhotoAdapter = new PhotoGridAdapter<>(getContext(), fileDir,
                    question.getPicker_photos(),
                    1,
                    question.getMin_picker_photo_count(),
                    question.getMax_picker_photo_count());
            pickerPhotoGrid.setAdapter(pickerPhotoAdapter);
            pickerPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        // 点击了选择按钮
                        onPickPhotoClick();
                    } else {
                        final String photoKey = question.getPicker_photos().get(position - 1);
                        //显示大图
                        if (!TextUtils.isEmpty(photoKey)) {
                            if (isPreview || (!question.getStatus().equals("redo") && !question.getStatus().equals("none")) || (question.getStatus().equals("redo") && !question.isStartRedo())) {
                                DialogUtils.showFullScreenImage(getContext(), fileDir, photoKey, null);
                            } else {
                                DialogUtils.showFullScreenImage(getContext(), fileDir, photoKey, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        switch (msg.what) {
                                            case 0:
                                                // The upload rows for the key are deleted before it
                                                // is removed from the list.
                                                dataChanged = true;
                                                //删除图片
                                                DataSupport.deleteAll(UploadFile.class, "file_key = ?", photoKey);
                                                // List.remove drops the first equal key.
                                                question.getPicker_photos().remove(photoKey);
                                                pickerPhotoAdapter.notifyDataSetChanged();
                                                updateAnswerState();
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

            });
        }
    }

    /**
     * 条码扫描
     */
    public void setupBarcodeGrid() {
        if(question.getMin_barcode_count() != 0) {
            // Barcodes are plain strings and use mode 2.
            barcodeAdapter = new PhotoGridAdapter<String>(getContext(), fileDir,
                    question.getBarcodes(),
                    2,
                    question.getMin_barcode_count(),
                    question.getMax_barcode_count());
            barcodeGrid.setAdapter(barcodeAdapter);
            barcodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        // 点击了扫码按钮
                        onScanClick();
                    } else {
                        final String code = question.getBarcodes().get(position - 1);
                        if (!TextUtils.isEmpty(code)) {
                            // In read-only mode the code is passed to showFullScreenImage as its
                            // key. In editable mode the barcode dialog can delete it.
                            if (isPreview || (!question.getStatus().equals("redo") && !question.getStatus().equals("none")) || (question.getStatus().equals("redo") && !question.isStartRedo())) {
                                DialogUtils.showFullScreenImage(getContext(), fileDir, code, null);
                            } else {
                                DialogUtils.showBarcodeDialog(getContext(), code, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        switch (msg.what) {
                                            case 0:
                                                // Removes the first equal code. Barcodes live only
                                                // in the Question, so no database rows are deleted
                                                // here.
                                                dataChanged = true;
                                                //删除条码
                                                question.getBarcodes().remove(code);
                                                barcodeAdapter.notifyDataSetChanged();
                                                updateAnswerState();
                                                break;
                                        }
                                    }
                                });

                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 保存问题答案
     */
    public void saveQuestion(final Handler handler) {
        // The save runs on a new thread. dataChanged is cleared only after saveQuestionContent
        // returns, and a non-null handler then receives message 0 on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                QuestionManager.getInstance().saveQuestionContent(question);
                dataChanged = false;
                if(handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }
}
