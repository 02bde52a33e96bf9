/*
 * Captures survey photos: each picture's bytes are written to the directory named in the intent,
 * optionally rescaled, recorded as a pending upload, and attached either to a price row or to the
 * stored Question. Two layouts share one CameraView.Callback: a normal preview with a drag-down
 * black mask that dims the screen, and a disguise layout, swapped by long-press. Each swap stops
 * the other camera first. Disk and database work runs in order on one lazily created background
 * HandlerThread, and photoKeys is the list handed back to the caller when finishCapture runs.
 * setupNormalCamera reads createPriceRow and useOriginalImage, so the values from readIntent must
 * already be set.
 */
package com.galdelio.sszq.common.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.util.ImageUtils;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.data.PriceRowDao;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.google.android.cameraview.CameraView;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.litepal.crud.DataSupport;

// 拍照界面
public class CustomCameraActivity extends SSZQBaseActivity {
    private static final String TAG = "CustomCameraActivity";

    /**
     * The setup methods null whichever view they leave, so after a swap at most one of these two
     * is non-null. onResume, onPause and showErrorDialog check cameraView first.
     */
    CameraView cameraView;
    CameraView disguiseCameraView;
    RelativeLayout tipsLayout;
    RelativeLayout parentLayout;
    RelativeLayout bottomLayout;

    /**
     * Shared by the preview and mask touch listeners and reset to 0 after each ACTION_UP, so each
     * gesture starts from a fresh down position.
     */
    private float touchDownY = 0.0F;
    private float touchUpY = 0.0F;
    /**
     * System brightness (0 to 255) read before the mask can change it, and restored when the mask
     * is swiped away.
     */
    private int originalBrightness;
    /**
     * Target passed to ImageUtils when rescaling. It is 150 when the intent has no "photo_size".
     */
    private int photoSize;
    private long questionPrimaryKey;
    /**
     * True while compressPhoto runs on the background thread; finishCapture refuses to close
     * during that time.
     */
    private boolean compressing;
    /**
     * Persisted under "isUseOriginalImage" with default true. When true, onPictureTaken rewrites
     * the file through compressPhoto. The checkbox shows the inverse.
     */
    private boolean useOriginalImage;
    private String questionTitle;
    private String poiName;

    TextView exitText;
    ImageView backButton;

    RelativeLayout takePhotoLayout;
    ImageView maskView;
    ImageView disguiseView;
    CheckBox compressCheckBox;

    private String activityId;
    private String questionId;

    /**
     * Read only when createPriceRow is false, with default 1.
     */
    private int maxPhotoCount;
    /**
     * Keeps onResume from starting the camera a second time on launch, since the setup method
     * already started it; cleared by the first onPause.
     */
    private boolean firstLaunch = true;
    private Handler backgroundHandler;
    /**
     * Seeded with keys the caller passes in, so the limit counts earlier photos too. For example,
     * 2 passed keys with a limit of 3 allow one more shot, which then ends the screen.
     */
    private ArrayList<String> photoKeys = new ArrayList<>();
    /**
     * Tap guard: set right after takePicture and cleared when picture data arrives, so repeated
     * taps do not queue extra captures.
     */
    private boolean photoInProgress;
    private Question question;
    private String fileDir;
    private String activityName;
    private String questionType;
    /**
     * When true there is no photo limit, no Question update and no result intent; each photo
     * becomes its own price row instead.
     */
    private boolean createPriceRow;

    /**
     * One callback serves both camera views, so photos from either layout follow the same save
     * path.
     */
    private CameraView.Callback cameraCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {

        }

        @Override
        public void onCameraClosed(CameraView cameraView) {

        }

        @Override
        public void onPictureTaken(final CameraView cameraView, final byte[] data) {
            // Checked before anything is saved. On this path photoInProgress stays set while the
            // error dialog, which stops the camera, is shown.
            if (DeviceInfo.getSdFreeSpace() < 5) {
                showErrorDialog(getString(R.string.sd_space_is_full));
                return;
            }

            // Cleared before the disk work so the next shot can start while this one is still
            // being saved.
            photoInProgress = false;
            DeviceInfo.vibrate(context, 50);
            // All file and database work is posted to the single background looper, so photos are
            // processed one at a time in capture order.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The key is also the file name: a fixed prefix, the first four characters of
                    // the current user's id, and the millisecond time. substring(0, 4) needs an id
                    // of at least four characters.
                    String fileKey = "android_img_10" + SSZQBaseApplication.getCurrentUser().getUser_id().substring(0, 4) + "_" + System.currentTimeMillis();
                    // Added before writing so the limit check sees it at once; it is removed again
                    // only when rescaling fails.
                    photoKeys.add(fileKey);
                    File file = new File(fileDir + "/" + fileKey);
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        os.write(data);
                        os.close();

                        if (useOriginalImage) {
                            // 压缩图片到指定大小
                            boolean compressSuccessful = compressPhoto(fileKey);
                            if (!compressSuccessful) {
                                showErrorDialog(getString(R.string.catch_error_with_take_photo));
                                photoKeys.remove(fileKey);
                                return;
                            }
                        }
                        // The upload record is written whether or not a Question or price row is
                        // updated afterwards.
                        saveUploadRecord(fileKey);

                        // 添加到问卷flow价格类数据或者实时问卷对象数组
                        if (createPriceRow) {
                            // 添加到问卷flow价格类数据
                            updatePriceRow(fileKey);
                        } else {
                            // question is null when the intent had no questionPrimaryKey. The
                            // photo is then kept only in photoKeys and the upload record.
                            if (question != null) {
                                TakePhotoObject photoObject = new TakePhotoObject();
                                photoObject.setKey(fileKey);
                                photoObject.setServerActivityId(activityId);
                                photoObject.setServerQuestionId(questionId);
                                photoObject.setTime(System.currentTimeMillis());
                                photoObject.save();

                                // The eager load in readIntent fills these lists, so the new
                                // object and key are appended to the saved ones before
                                // question.save().
                                question.getTake_photo_objects().add(photoObject);
                                question.getTake_photos().add(fileKey);

                                question.save();
                            }

                            // Ends the screen once the limit is reached; with the default limit of
                            // 1, the first photo closes it.
                            if (photoKeys.size() == maxPhotoCount) {
                                finishCapture();
                            }
                        }
                    } catch (IOException e) {
                        showErrorDialog(getString(R.string.catch_error_with_take_photo));
                        e.printStackTrace();
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                showErrorDialog(getString(R.string.catch_error_with_take_photo));
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    };

    public static final String FILE_KEY_LIST_EXTRA = "file_key_list";
    public static final String MOST_TAKE_PHOTO_NUMBER_EXTRA = "most_take_photo_number";
    public static final String IS_CREATE_PRICE_ROW_EXTRA = "is_create_price_row";

    @Override
    public void readIntent() {// 读取Intent数据
        originalBrightness = readScreenBrightness();

        fileDir = getIntent().getStringExtra("file_dir");
        File dir = new File(fileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        activityId = getIntent().getStringExtra("activity_id");
        questionId = getIntent().getStringExtra("question_id");

        activityName = getIntent().getStringExtra("ua_name");
        poiName = getIntent().getStringExtra("poi_name");
        questionType = getIntent().getStringExtra("question_type");
        questionTitle = getIntent().getStringExtra("question_title");

        photoSize = getIntent().getIntExtra("photo_size", 150);
        createPriceRow = getIntent().getBooleanExtra(IS_CREATE_PRICE_ROW_EXTRA, false);
        questionPrimaryKey = getIntent().getLongExtra("questionPrimaryKey", 0);
        if (questionPrimaryKey != 0) {
            // The true argument makes LitePal load the question eagerly with its associations, so
            // the photo lists exist when onPictureTaken appends to them.
            question = DataSupport.find(Question.class, questionPrimaryKey, true);
        }
        useOriginalImage = SpUtils.getBoolean2("isUseOriginalImage", true);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {// 初始化界面信息
        // The limit and existing keys matter only for question photos; price-row mode takes any
        // number of shots.
        if (!createPriceRow) {
            maxPhotoCount = getIntent().getIntExtra(MOST_TAKE_PHOTO_NUMBER_EXTRA, 1);
            ArrayList<String> fileKeyList = getIntent().getStringArrayListExtra(FILE_KEY_LIST_EXTRA);
            if (fileKeyList != null) {
                photoKeys.addAll(fileKeyList);
            }
        }
        // Called before setContentView so the window flags are set when the layout first appears.
        setFullScreen(true);
        setContentView(R.layout.act_custom_camera);

        parentLayout = (RelativeLayout) findViewById(R.id.rlParent);
        setupNormalCamera();
    }

    /**
     * Stops and drops the disguise camera before inflating, so it releases the hardware before
     * this preview starts at the end of the method. On the first call nothing is removed.
     */
    private void setupNormalCamera() {
        // 释放相机
        if (disguiseCameraView != null) {
            disguiseCameraView.stop();
            disguiseCameraView = null;
            parentLayout.removeAllViews();
        }
        View view = getLayoutInflater().inflate(R.layout.normal_camera, null);
        parentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        exitText = (TextView) findViewById(R.id.tvOut);
        exitText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                finishCapture();
            }
        });

        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finishCapture();
            }
        });

        bottomLayout = (RelativeLayout) findViewById(R.id.rlBottom);
        takePhotoLayout = (RelativeLayout) findViewById(R.id.rlTakePhoto);
        // Tapping the shutter area is refused with a toast once photoKeys reaches the limit,
        // counting keys the caller passed in.
        takePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraView != null && !photoInProgress) {// 防连击
                    if (!createPriceRow && photoKeys.size() >= maxPhotoCount) {
                        showShortToast(getString(R.string.commit_take_photos));
                    } else {
                        cameraView.takePicture();
                        photoInProgress = true;
                    }
                }
            }
        });

        cameraView = (CameraView) findViewById(R.id.mCamera);
        if (cameraView != null) {
            cameraView.addCallback(cameraCallback);
            // Dragging down on the preview grows the mask from the top to follow the finger.
            // Returning false leaves the event to the view, so the long-click still fires.
            cameraView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            touchDownY = event.getY();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            float y = event.getY();
                            ViewGroup.LayoutParams lp = maskView.getLayoutParams();
                            lp.height = (int) (y - touchDownY);
                            maskView.setLayoutParams(lp);
                            maskView.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            touchUpY = event.getY();
                            ViewGroup.LayoutParams lp = maskView.getLayoutParams();
                            // For example, a press at y=100 released after moving to y=350 gives
                            // height 250, which is over 200. The mask then fills the screen and
                            // brightness drops to 1/255; shorter drags collapse it to 0.
                            if (lp.height > 200) {
                                lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                                setScreenBrightness(0);
                            } else {
                                lp.height = 0;
                            }
                            touchDownY = 0;
                            touchUpY = 0;
                            maskView.setLayoutParams(lp);
                            break;
                        }
                    }
                    return false;
                }
            });
            // A long press swaps to the disguise layout, which stops this camera and nulls
            // cameraView.
            cameraView.setLongClickable(true);
            cameraView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setupDisguiseCamera();
                    return true;
                }
            });
        }

        compressCheckBox = (CheckBox) findViewById(R.id.cbCompress);
        compressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means useOriginalImage is false, which skips compressPhoto for later
                // shots; the value is saved in onDestroy.
                useOriginalImage = !isChecked;
            }
        });
        // setChecked fires the listener above, which writes back the same value, so the box and
        // the field start in step.
        compressCheckBox.setChecked(!useOriginalImage);

        maskView = (ImageView) findViewById(R.id.ivMask);
        // While the mask covers the screen, a tap on it still takes a picture, with the same guard
        // and limit as the shutter.
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraView != null && !photoInProgress) {// 防连击
                    if (!createPriceRow && photoKeys.size() >= maxPhotoCount) {
                        showShortToast(getString(R.string.commit_take_photos));
                    } else {
                        cameraView.takePicture();
                        photoInProgress = true;
                    }
                }
            }
        });

        // Swiping up on the full mask shrinks it from the bottom: height is screen height minus
        // upward travel. With a 1920-pixel screen, a press at 1500 and a move to 1200 give 1620.
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean interruptFlag = false;
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float y = event.getY();
                    if (y < touchDownY) {
                        ViewGroup.LayoutParams lp = maskView.getLayoutParams();
                        lp.height = (int) (ScreenUtil.getScreenHeight(CustomCameraActivity.this) - (touchDownY - y));
                        maskView.setLayoutParams(lp);
                        maskView.invalidate();
                    }
                    interruptFlag = true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownY = event.getY();
                    interruptFlag = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchUpY = event.getY();
                    ViewGroup.LayoutParams lp = maskView.getLayoutParams();
                    // A tap with no movement skips this branch and returns false, so the click
                    // listener above takes the photo.
                    if (touchDownY != touchUpY) {
                        // Upward travel over 300 pixels removes the mask and restores the saved
                        // brightness; shorter swipes snap it back to full screen. Returning true
                        // here consumes the release, so no click follows.
                        if (touchDownY - touchUpY > 300) {
                            lp.height = 0;
                            setScreenBrightness(originalBrightness);
                        } else {
                            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        }
                        maskView.setLayoutParams(lp);
                        maskView.invalidate();
                        interruptFlag = true;
                    }
                    touchDownY = 0;
                    touchUpY = 0;
                }
                return interruptFlag;
            }
        });

        tipsLayout = (RelativeLayout) findViewById(R.id.rlTips);

        if (cameraView != null) {
            cameraView.start();
        }
    }

    /**
     * Stops and drops the normal camera and its views before inflating the disguise layout, so
     * only this view holds the camera when it starts below.
     */
    private void setupDisguiseCamera() {
        // 释放相机
        if (cameraView != null) {
            cameraView.stop();
            cameraView = null;
            parentLayout.removeAllViews();
        }

        parentLayout.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.disguise_camera, null);
        parentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        disguiseView = (ImageView) findViewById(R.id.ivDisguise);
        // The disguise image and the preview (below) both shoot on tap, with the same guard and
        // limit as the normal layout.
        disguiseView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (disguiseCameraView != null && !photoInProgress) {// 防连击
                    if (!createPriceRow && photoKeys.size() >= maxPhotoCount) {
                        showShortToast(getString(R.string.commit_take_photos));
                    } else {
                        disguiseCameraView.takePicture();
                        photoInProgress = true;
                    }
                }
            }
        });
        disguiseCameraView = (CameraView) findViewById(R.id.mCamera2);
        if (disguiseCameraView != null) {
            disguiseCameraView.addCallback(cameraCallback);

            disguiseCameraView.setLongClickable(true);
            // A long press returns to the normal layout, which stops this camera first.
            disguiseCameraView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setupNormalCamera();
                    return true;
                }
            });

            disguiseCameraView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (disguiseCameraView != null && !photoInProgress) {// 防连击
                        if (!createPriceRow && photoKeys.size() >= maxPhotoCount) {
                            showShortToast(getString(R.string.commit_take_photos));
                        } else {
                            disguiseCameraView.takePicture();
                            photoInProgress = true;
                        }
                    }
                }
            });
        }

        if (disguiseCameraView != null) {
            disguiseCameraView.start();
        }
    }

    @Override
    public void loadData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts whichever camera onPause stopped; skipped on the first resume, because the
        // setup method already started it.
        if (cameraView != null && !firstLaunch) {
            cameraView.start();
        } else if (disguiseCameraView != null && !firstLaunch) {
            disguiseCameraView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.stop();
        } else if (disguiseCameraView != null) {
            disguiseCameraView.stop();
        }
        firstLaunch = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The compression choice is saved here, so the next camera screen starts with the same
        // checkbox state.
        SpUtils.putBoolean2("isUseOriginalImage", useOriginalImage);

        if (backgroundHandler != null) {
            // quitSafely, available from API 18, lets messages already due finish, such as a photo
            // still being written; older versions stop at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundHandler.getLooper().quitSafely();
            } else {
                backgroundHandler.getLooper().quit();
            }
            backgroundHandler = null;
        }
    }

    /**
     * Created on first use, from the first onPictureTaken, and shared by every later photo until
     * onDestroy quits its looper.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    /**
     * Loads a bitmap scaled by photoSize and overwrites the same file as a JPEG at quality 100.
     * compressing is set for the whole run so finishCapture cannot close midway.
     */
    private boolean compressPhoto(String fileKey) {// 返回是否成功
        compressing = true;
        boolean saveSuccessful = false;
        File file = new File(fileDir + "/" + fileKey);
        // 缩放图片到指定大小
        Bitmap bitmap = ImageUtils.loadScaledBitmap(file.getAbsolutePath(), photoSize);
        // 覆盖原图
        saveSuccessful = ImageUtils.saveBitmapAsJpeg(bitmap, file.getAbsolutePath(), 100, photoSize);
        bitmap.recycle();
        compressing = false;

        return saveSuccessful;
    }

    /**
     * Creates a price row for the photo, stores any required-field error text as its descriptor
     * (empty when none), then saves it under the current activity and question.
     */
    private void updatePriceRow(String fileKey) {
        PriceRow row = PriceRowDao.getInstance().createPhotoRow(fileKey, activityId, questionId);
        if (row != null) {
            String errMsg = PriceRowDao.getInstance().getRequiredError(this, row.getCells());
            if (!TextUtils.isEmpty(errMsg)) {
                row.setDescriptor(errMsg);
            } else {
                row.setDescriptor("");
            }
            PriceRowDao.getInstance().savePriceRow(activityId, questionId, row);
        }
    }

    /**
     * Queues the photo for upload with status "waiting" and type "picture". An empty key returns
     * false without saving. A failed save is reported as an analytics event with user details when
     * a user is known.
     */
    private boolean saveUploadRecord(String fileKey) {
        boolean isSaved = false;
        if (TextUtils.isEmpty(fileKey)) {
            return isSaved;
        }

        UploadFile file = new UploadFile();
        file.setActivity_id(activityId);
        file.setQuestion_id(questionId);
        file.setActivity_name(activityName);
        if (poiName != null) {
            file.setPoi_name(poiName);
        }
        file.setFile_key(fileKey);
        file.setQuestion_type(questionType);
        file.setQuestion_name(questionTitle);
        file.setStatus("waiting");
        file.setType("picture");
        isSaved = file.save();
        if(!isSaved){
            HashMap<String, String> map = new HashMap<>();
            User user = SSZQBaseApplication.getCurrentUser();
            if(user != null) {
                map.put("user_nickname", user.getNickname());
                map.put("mobile_phone", user.getMobile_phone() + "");
                map.put("question_title", questionTitle);
            }
            TCAgent.onEvent(this, "101", "save_upload_file_data", map);
        }
        return isSaved;
    }

    /**
     * Returns 0 when the setting cannot be read; Android keeps this value in the range 0 to 255.
     */
    private int readScreenBrightness() {
        int value = 0;
        ContentResolver cr = getContentResolver();
        try {
            value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * -1 hands brightness back to the system. Other values are scaled from 0..255 to 0..1, with 0
     * or below raised to 1. For example, 0 gives 1/255 (about 0.004), and 128 gives about 0.502.
     */
    public void setScreenBrightness(int value) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置当前窗口的屏幕亮度值,0.0f-1.0f之间
        if (value == -1) {
            lp.screenBrightness = -1;
        } else {
            lp.screenBrightness = (value <= 0 ? 1 : value) / 255f;
        }
        window.setAttributes(lp);
    }

    /**
     * Shared exit for back, the exit text and the back icon, error dialogs and reaching the limit.
     * While compressing it only shows a toast. Only question mode returns photoKeys, including
     * keys passed in, as the result.
     */
    private void finishCapture() {
        if (compressing) {
            showShortToast(getString(R.string.compressing));
        } else {
            // 返回数据
            if(!createPriceRow){
                Intent result = new Intent();
                result.putStringArrayListExtra(FILE_KEY_LIST_EXTRA, photoKeys);
                setResult(RESULT_OK, result);
            }
            finish();
        }
    }

    private void setFullScreen(boolean isFullScreen) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (isFullScreen) {
            // From API 19 sticky immersive mode hides the bars and lets them hide again after a
            // swipe; API 12 to 18 take the other branch.
            if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
                getWindow().getDecorView().setSystemUiVisibility(View.GONE);
            } else if (Build.VERSION.SDK_INT >= 19) {
                //for new api versions.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
                getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
            } else if (Build.VERSION.SDK_INT >= 19) {
                getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean interruptFlag = false;
        // Back goes through finishCapture, so the result intent is set and the compressing guard
        // holds.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishCapture();
            interruptFlag = true;
        } else {
            interruptFlag = super.onKeyDown(keyCode, event);
        }

        return interruptFlag;
    }

    /**
     * Vibrates, stops the active camera, then shows a prompt whose handler calls finishCapture on
     * message 2, so the result intent is still built before the screen closes.
     */
    private void showErrorDialog(String message) {
        DeviceInfo.vibratePattern(context, new long[]{200, 50, 200, 50, 200, 50}, false);
        if (cameraView != null) {
            cameraView.stop();
        } else if (disguiseCameraView != null) {
            disguiseCameraView.stop();
        }
        DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, message, null,
                getString(R.string.exit), false, true, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 2:
                                finishCapture();
                                break;
                        }
                    }
                });
    }
}
