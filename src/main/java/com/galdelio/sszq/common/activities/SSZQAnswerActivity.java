/*
 * Shows one paper's questions as swipeable pages, validates the answers and submits them, and
 * serves as the base that concrete answer screens extend by supplying onActivityLoaded and
 * grabOnline. readIntent creates the fragment list and pager adapter that initViews attaches, and
 * loadData then reads the user activity on a worker thread, picks the training or main paper and
 * builds one fragment per question. Page changes, EventBus question events and the bottom buttons
 * all work on shared state: paper, userActivity, currentPageIndex, currentQuestion and canGoNext.
 * Submitting either grades a training paper locally against its standard answers or queues local
 * upload records, submits the activity and starts the upload service. A single audio question also
 * gets a record, play and delete panel, with a proximity sensor switching playback between speaker
 * and earpiece.
 */
package com.galdelio.sszq.common.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.util.DeviceStateChecker;
import com.galdelio.common.util.FileUtil;
import com.galdelio.common.util.HardwareChecker;
import com.galdelio.common.util.MathUtils;
import com.galdelio.common.util.record.MediaRecorderController;
import com.galdelio.common.util.record.RecordFileUtil;
import com.galdelio.common.view.MViewPager;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapters.QuestionPagerAdapter;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.data.QuestionManager;
import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.OptionalQuestionBranch;
import com.galdelio.sszq.common.entities.Paper;
import com.galdelio.sszq.common.entities.PhotoQuality;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TableCell;
import com.galdelio.sszq.common.entities.TableRow;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.entities.UnUploadFileUA;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.eventBus.MsgEvent;
import com.galdelio.sszq.common.entities.eventBus.OtherEvent;
import com.galdelio.sszq.common.entities.eventBus.QuestionEvent;
import com.galdelio.sszq.common.fragments.question.BaseQFragment;
import com.galdelio.sszq.common.fragments.question.BlankFragment;
import com.galdelio.sszq.common.fragments.question.ChoiceFragment;
import com.galdelio.sszq.common.fragments.question.NumberBlankFragment;
import com.galdelio.sszq.common.fragments.question.OperationFragment;
import com.galdelio.sszq.common.fragments.question.PriceFragment;
import com.galdelio.sszq.common.fragments.question.RecordFragment;
import com.galdelio.sszq.common.fragments.question.ScanCodeFragment;
import com.galdelio.sszq.common.fragments.question.TableQFragment;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.preferences.DateUtils;
import com.galdelio.sszq.common.services.FileUploadService;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.galdelio.sszq.common.widgets.QuestionPickerPopup;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.litepal.crud.DataSupport;

import rx.Subscriber;

/**
 * Registers itself as the proximity sensor listener, but only once initMediaPlayer has created
 * sensorManager, so the sensor callbacks stay silent until the recorder panel is set up.
 * Subclasses decide what happens after a real answering session loads and how an online task is
 * grabbed.
 */
public abstract class SSZQAnswerActivity extends SSZQBaseActivity implements SensorEventListener {

    /**
     * Values of msg.what that DialogUtils prompt handlers receive; the shown handlers act on
     * MSG_RIGHT_BUTTON as the confirm or primary choice and on MSG_LEFT_BUTTON as the alternative,
     * and any other value falls through without action.
     */
    protected static final int MSG_LEFT_BUTTON = 1;
    protected static final int MSG_RIGHT_BUTTON = 2;
    protected static final int MSG_NEUTRAL_BUTTON = 3;

    /**
     * Set to true by every QuestionEvent this screen receives and set back to false after a
     * successful submission.
     */
    protected boolean hasUnsavedAnswer;

    /**
     * One-shot guard for requestGrab, so only the first grab_success push fetches the grab result;
     * a grab_failed push also sets it, which blocks any later fetch for this screen instance.
     */
    protected boolean grabRequested;

    /**
     * Read from the "activity_id" extra and kept across instance-state restore; it is the key for
     * loading the activity from ActivityStore and for persisting the audio question through
     * QuestionManager.
     */
    protected String activityId;
    protected Paper paper;
    /**
     * Filled by createPageFragments in paper order and shared with pagerAdapter; the code indexes
     * this list and paper.getQuestions() with the same currentPageIndex, which keeps them in step
     * only while every question type has a case in createPageFragments.
     */
    protected List<BaseQFragment> fragments;
    protected QuestionPagerAdapter pagerAdapter;

    /**
     * 当前问题页索引
     */
    protected int currentPageIndex;

    /**
     * Taken from the application at readIntent time; a non-empty mobile phone on it is required
     * before a regular paper can be submitted.
     */
    protected User user;
    /**
     * Stays null until the worker thread in loadData returns it; it is later replaced by a grab
     * result and re-read from ActivityStore on the upload thread.
     */
    protected UserActivity userActivity;

    /**
     * The question shown on the current page; set by createPageFragments on first load and by
     * onPageSelected afterwards, and read by the status text, bottom buttons, operation button and
     * recorder panel.
     */
    protected Question currentQuestion;
    protected InputMethodManager inputMethodManager;

    //共享参数
    public static final String IS_PREVIEW_KEY = "isPreview";
    public static final String IS_FRESHMAN_UA_KEY = "isFreshmanUA";
    public static final String PAGE_INDEX_KEY = "pageIndex";
    public static final String CURRENT_INDEX_KEY = "currentIndex";
    public static final String CURRENT_PAGE_INDEX_KEY = "currentPageIndex";
    public static final String IS_PREVIEW_TRAINING_KEY = "isPreviewTraining";
    public static final String SCAN_CODE_PREVIEW_KEY = "scanCodePreview";

    //布局相关
    protected View rootView;
    protected ImageView backImage;
    protected ImageView maskImage;
    protected ImageView shareImage;
    protected ImageView jumpToWechatImage;
    protected ImageView operationImage;
    protected ProgressBar progressBar;
    protected MViewPager viewPager;
    protected LinearLayout bottomLayout;
    protected LinearLayout numberLayout;
    protected LinearLayout changePageLayout;
    protected LinearLayout uploadAgainLayout;
    protected TextView numberText;
    protected TextView countText;
    protected TextView reviewDescriptionText;
    /**
     * 上一题
     */
    protected TextView previousText;
    protected TextView nextText;
    /**
     * 抢单、开始重做等操作
     */
    protected TextView actionText;
    protected TextView statusText;
    protected TextView unOperationCountText;
    protected TextView recordTipText;
    protected TextView recordingText;
    protected TextView recordTimeText;
    protected LinearLayout answeringRightLayout;
    protected RelativeLayout operationLayout;
    protected RelativeLayout recordLayout;
    protected Button recordButton;
    protected Button playRecordButton;
    protected Button deleteRecordButton;


    /**
     * Recomputed by updateBottomButtons; when false, no later question is enabled, so the next
     * button submits instead of turning the page even before the last page.
     */
    protected boolean canGoNext = true;
    /**
     * 操作类型：1拍照，2选照，3扫码
     */
    protected int operationType;

    /**
     * 训练试卷
     */
    protected boolean isTraining;
    protected boolean isPreviewTraining;

    /**
     * 预览
     */
    protected boolean isPreview;

    /**
     * A scan-code preview skips creating the answer folder, recording start time and the POI name,
     * and stops at a toast instead of uploading.
     */
    protected boolean isScanCodePreview;

    //音频相关
    protected Question audioQuestion;
    protected String audioFileName;
    protected int audioPageIndex;
    /**
     * 麦克风音频输出文件夹
     */
    protected String audioDir;
    /**
     * 答题文件夹
     */
    protected String fileDir;
    /**
     * 刷新录音时长
     */
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            recordingText.setText(getString(R.string.is_recoding_ing) + formatDuration(recordSeconds));
            recordTimeText.setText(formatDuration(recordSeconds));
        }
    };
    /**
     * Seconds of audio recorded so far: loaded from the saved audio duration, bumped by the timer
     * while recording, and stored back by saveAudioAnswer. For example 75 is shown as 00:01:15.
     */
    protected int recordSeconds;


    /**
     * Created on the first addTouchListener call and null before that; resetAudioPlayback calls
     * every registered cleanup when panel playback finishes or other playback has to stop.
     */
    protected List<Cleanup> listeners;

    /**
     * 跳转到某一页
     */
    protected QuestionPickerPopup questionPopup;
    /**
     * Handles the popup's picks: msg.what 1 moves the pager to the page in msg.arg1, and other
     * codes are ignored.
     */
    protected Handler handler;

    //播放相关
    protected MediaPlayer mediaPlayer;
    /**
     * Tracks only playback started from the recorder panel by playAudio; playback requested
     * through playAudioFile is tracked by playingAudioKey instead.
     */
    protected boolean isAudioPlaying;
    protected SensorManager sensorManager;
    protected Sensor proximitySensor;
    protected AudioManager audioManager;
    protected Timer recordTimer;
    protected MediaRecorderController mediaRecorder;
    /**
     * Key of the clip a fragment asked to play through playAudioFile, or null when none; playing
     * the same key again clears it and stops playback.
     */
    public String playingAudioKey = null;

    /**
     * 含价格题时，退出后通知刷新进度
     */
    protected boolean needsPriceUpdate;

    @Override
    public void readIntent() {
        fragments = new ArrayList<>();
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager(), fragments);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        // On a restart from onRestoreInstanceState this extra carries the restored page, and
        // createPageFragments treats 0 as a fresh start.
        currentPageIndex = getIntent().getIntExtra(CURRENT_PAGE_INDEX_KEY, 0);
        activityId = getIntent().getStringExtra("activity_id");
        isPreview = getIntent().getBooleanExtra(IS_PREVIEW_KEY, false);
        isPreviewTraining = getIntent().getBooleanExtra(IS_PREVIEW_TRAINING_KEY, false);
        isScanCodePreview = getIntent().getBooleanExtra(SCAN_CODE_PREVIEW_KEY,false);
        user = SSZQBaseApplication.getCurrentUser();
        EventBus.getDefault().register(this);

        // 发送停止定位的消息
        OtherEvent otherEvent = new OtherEvent();
        otherEvent.setType("stop_location");
        EventBus.getDefault().post(otherEvent);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_answer);

        rootView = findViewById(R.id.rlMain);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        viewPager = (MViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 隐藏键盘
                inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }

            @Override
            public void onPageSelected(int position) {
                //保存上页题目信息
                BaseQFragment fragment = fragments.get(currentPageIndex);
                // The loading dialog stays up until the save handler gets a message, so it covers
                // the save of the page being left.
                if (fragment.dataChanged) {
                    loadingDialog.show();
                    fragment.saveQuestion(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            loadingDialog.dismiss();
                        }
                    });
                }
                numberText.setText(position + 1 + "");

                //向右翻页
                boolean pageNext = currentPageIndex < position;

                currentPageIndex = position;
                currentQuestion = paper.getQuestions().get(currentPageIndex);

                // Every question in a training paper needs an answer; otherwise the branch
                // conditions decide through isQuestionEnabled.
                if (paper.is_training_paper()) {
                    currentQuestion.setNeedAnswer(true);
                } else {
                    currentQuestion.setNeedAnswer(isQuestionEnabled(currentQuestion));
                }

                // Decides if the fragment may edit: statuses other than "redo" or "none", and any
                // preview, lock it; a "redo" question stays locked until its redo has started;
                // otherwise it is editable exactly when the question needs an answer. For example
                // a "passed" question gives false, while a "none" question with no branch
                // conditions gives true.
                if (!currentQuestion.getStatus().equals("redo") && !currentQuestion.getStatus().equals("none") || isPreview) {
                    fragments.get(position).onAnswerChanged(false);
                } else if (currentQuestion.getStatus().equals("redo") && !currentQuestion.isStartRedo()) {
                    fragments.get(position).onAnswerChanged(false);
                } else {
                    fragments.get(position).onAnswerChanged(currentQuestion.isNeedAnswer());
                }

                // A question that needs no answer is never shown: the pager moves on in the same
                // direction, and since that triggers this callback again, a run of gated pages is
                // skipped one by one. On the last page the move always goes back.
                if (currentQuestion.isNeedAnswer() == false) {
                    if (position < paper.getQuestions().size() - 1) {
                        //不需作答则自动翻页
                        if (pageNext) {
                            viewPager.setCurrentItem(position + 1, true);
                        } else {
                            //上翻页
                            viewPager.setCurrentItem(position - 1, true);
                        }
                    } else if (position == paper.getQuestions().size() - 1) {
                        //最后一页则向前翻
                        viewPager.setCurrentItem(position - 1, true);
                    }
                } else {
                    // Only a page that stays visible gets its progress, status, answer state,
                    // recorder panel and review note refreshed.
                    updateProgressOrStatus();
                    fragments.get(position).updateAnswerState();
                    if (currentQuestion.getType().equals("audio") && currentQuestion.isNeedAnswer()) {
                        recordLayout.setVisibility(View.VISIBLE);
                    } else {
                        recordLayout.setVisibility(View.GONE);
                    }

                    // The reviewer's note is shown in red only for "unpassed" or "redo" questions
                    // that have a non-empty description.
                    if ((currentQuestion.getStatus().equals("unpassed") || currentQuestion.getStatus().equals("redo")) && !TextUtils.isEmpty(currentQuestion.getReview_description())) {
                        reviewDescriptionText.setVisibility(View.VISIBLE);
                        reviewDescriptionText.setBackgroundResource(R.color.light_red);
                        reviewDescriptionText.setTextColor(ContextCompat.getColor(context, R.color.red));
                        reviewDescriptionText.setText(currentQuestion.getReview_description());
                    } else {
                        reviewDescriptionText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        backImage = (ImageView) findViewById(R.id.ivLeft);
        backImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Leaving while the recorder is running is refused with a toast, like the hardware
                // back key in onKeyDown, so a recording is never cut off by closing the screen.
                if (mediaRecorder != null && mediaRecorder.getStatus() == MediaRecorderController.Status.STATUS_START) {
                    showToast2(getString(R.string.back_must_after_stop_record), Toast.LENGTH_SHORT);
                } else {
                    finish();
                }

            }
        });
        numberText = (TextView) findViewById(R.id.tvNumber);
        countText = (TextView) findViewById(R.id.tvCount);
        bottomLayout = (LinearLayout) findViewById(R.id.llBottom);
        previousText = (TextView) findViewById(R.id.tvBtmLeft);
        previousText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page 0 has no previous page; any other index moves back one page with animation.
                if (currentPageIndex > 0) {
                    viewPager.setCurrentItem(currentPageIndex - 1, true);
                }
            }
        });

        nextText = (TextView) findViewById(R.id.tvBtmMid);
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is ignored until loadData has set paper.
                if (paper != null) {
                    // Moves forward only when a later enabled question exists; on the last page,
                    // or when canGoNext is false, the same button submits.
                    if (currentPageIndex < paper.getQuestions().size() - 1 && canGoNext) {
                        viewPager.setCurrentItem(currentPageIndex + 1, true);
                    } else {
                        // Only the submit path goes through the isRapidClick check; page moves do
                        // not.
                        if (!DateUtils.isRapidClick()) {
                            submitAnswers();
                        }
                    }
                }
            }
        });
        actionText = (TextView) findViewById(R.id.tvBtmRight);
        actionText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (userActivity != null) {
                    // For an activity still "opening" the button grabs it; in any other state it
                    // only acts when the current question is waiting for redo.
                    if (userActivity.getStatus().equals("opening")) {
                        grabActivity();
                    } else {
                        if (currentQuestion.getStatus().equals("redo")) {
                            BaseQFragment fragment = fragments.get(currentPageIndex);
                            // After the fragment starts its redo, the buttons are rebuilt so
                            // "start redo" gives way to the normal next or upload buttons.
                            fragment.startRedo();
                            updateBottomButtons();
                        }
                    }
                }
            }
        });

        numberLayout = (LinearLayout) findViewById(R.id.llNumber);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        statusText = (TextView) findViewById(R.id.tvQuestionStatus);
        reviewDescriptionText = (TextView) findViewById(R.id.tvReviewDescription);
        maskImage = (ImageView) findViewById(R.id.ivMask);
        shareImage = (ImageView) findViewById(R.id.ivShare);
        jumpToWechatImage = (ImageView) findViewById(R.id.ivJumpToWechat);
        answeringRightLayout = (LinearLayout) findViewById(R.id.llAnsweringRight);
        operationLayout = (RelativeLayout) findViewById(R.id.rlOperation);
        operationLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the camera, photo picker or scanner for the current question, depending on
                // the operationType chosen by updateOperationButton.
                onOperationClick();
            }
        });
        uploadAgainLayout = (LinearLayout) findViewById(R.id.llUploadAgain);
        uploadAgainLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Shown after a wrong training answer, this runs the whole submit flow again,
                // including the grading.
                submitAnswers();
            }
        });
        unOperationCountText = (TextView) findViewById(R.id.tvUnOperationNumber);
        operationImage = (ImageView) findViewById(R.id.ivOperation);
        numberLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Tapping the page number opens the question picker for jumping straight to any
                // page.
                showQuestionPopup();
            }
        });
        recordLayout = (RelativeLayout) findViewById(R.id.rlRecord);
        recordingText = (TextView) findViewById(R.id.tvRecording);
        recordTipText = (TextView) findViewById(R.id.tvRecordTip);
        recordButton = (Button) findViewById(R.id.btRecord);
        playRecordButton = (Button) findViewById(R.id.btPlayRecord);
        deleteRecordButton = (Button) findViewById(R.id.btDeleteRecord);
        recordTimeText = (TextView) findViewById(R.id.tvRecordTime);
        changePageLayout = (LinearLayout) findViewById(R.id.llChangePageButtons);

    }

    @Override
    public void loadData() {
        loadingDialog.show();
        final Handler loadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Without a stored activity there is nothing to show, so the screen closes.
                if (userActivity == null) {
                    finish();
                    return;
                }
                if (isPreview) {
                    //预览状态禁用录音并隐藏右侧操作
                    recordButton.setEnabled(false);
                    deleteRecordButton.setEnabled(false);
                    answeringRightLayout.setVisibility(View.GONE);
                    if (isPreviewTraining) {
                        paper = userActivity.getTraining_paper();
                    } else {
                        paper = userActivity.getPaper();
                    }
                } else {
                    if (userActivity.getStatus().equals("answering") || userActivity.getStatus().equals("redo")) {
                        answeringRightLayout.setVisibility(View.VISIBLE);
                    } else {
                        answeringRightLayout.setVisibility(View.GONE);
                    }
                    // Outside preview, the training paper is answered until it is completed; only
                    // then does the main paper load.
                    if (userActivity.isHas_training_paper() && !userActivity.isTraining_paper_completed()) {
                        paper = userActivity.getTraining_paper();
                        isTraining = true;
                    } else {
                        paper = userActivity.getPaper();
                        isTraining = false;
                    }
                }

                fileDir = userActivity.getFileDir();

                // The answer folder is created only for real answering or redo sessions, never for
                // previews.
                if (!isScanCodePreview && !isPreview && (userActivity.getStatus().equals("answering") || userActivity.getStatus().equals("redo"))) {
                    if (fileDir != null) {
                        File file = new File(fileDir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    }
                }
                // Builds the fragments and sets the starting page; the count label and the loops
                // below need paper to be set first.
                createPageFragments();
                countText.setText("/" + paper.getQuestions().size());

                //已通过、重做的题目设置为已作答
                for (Question question1 : paper.getQuestions()) {
                    if (question1.getStatus().equals("passed") || question1.getStatus().equals("redo")) {
                        question1.setAnswer(true);
                    }
                }

                // Skipped when currentQuestion is still unset, which happens on paths where
                // createPageFragments only calls setCurrentItem and leaves currentQuestion to
                // onPageSelected.
                if (currentQuestion != null) {
                    //复核描述
                    if ((currentQuestion.getStatus().equals("unpassed") || currentQuestion.getStatus().equals("redo")) && !TextUtils.isEmpty(currentQuestion.getReview_description())) {
                        reviewDescriptionText.setVisibility(View.VISIBLE);
                        reviewDescriptionText.setText(currentQuestion.getReview_description());
                    } else {
                        reviewDescriptionText.setVisibility(View.GONE);
                    }

                    updateProgressOrStatus();
                    updateBottomButtons();
                    if (userActivity.getStatus().equals("answering") || userActivity.getStatus().equals("redo")) {
                        updateOperationButton();
                    }
                }

                // Only a real, non-training session records a start time and runs the subclass
                // hook. The start time is taken from the last server sync and kept once it is
                // non-zero, so reopening the screen keeps the first value; the activity is then
                // saved locally.
                if (!isPreview && !isTraining && !isScanCodePreview) {
                    UserActivity tempUserActivity = new UserActivity();
                    if (userActivity.getStart_answer_time() == 0) {
                        userActivity.setStart_answer_time(SSZQBaseApplication.lastSyncTime);
                        tempUserActivity.setStart_answer_time(SSZQBaseApplication.lastSyncTime);
                    }
                    if (!isTraining) {
                        onActivityLoaded();
                        userActivity.save();
                    }
                }
                loadingDialog.dismiss();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The store lookup runs off the main thread, and the empty message hands control
                // back to loadHandler on the main thread.
                userActivity = ActivityStore.getInstance().findFromPaperStore(activityId);
                loadHandler.sendEmptyMessage(1);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isPreview && SSZQBaseApplication.lastSyncTime == 0) {
            SSZQBaseApplication.fetchServerTime((Handler) null);

        }

        if (sensorManager != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        if (fragments.size() > 0) {
            if (currentPageIndex < fragments.size()) {
                BaseQFragment fragment = fragments.get(currentPageIndex);
                if (fragment.dataChanged) {
                    fragment.saveQuestion((Handler) null);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (needsPriceUpdate) {
            Intent intent = new Intent();
            intent.setAction("updateProgress");
            intent.putExtra("type", 1);
            intent.putExtra("activity_id", userActivity.getActivity_id());
            intent.putExtra("isAtOnce", true);
            sendBroadcast(intent);
        }
        //恢复定位
        OtherEvent otherEvent = new OtherEvent();
        otherEvent.setType("start_location");
        EventBus.getDefault().post(otherEvent);
        if (mediaRecorder != null) {
            //销毁录音资源
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Returning true while the recorder is running consumes the back key, so the default back
        // handling never finishes the screen mid-recording.
        if (keyCode == KeyEvent.KEYCODE_BACK && mediaRecorder != null) {
            //录音中
            if (mediaRecorder.getStatus() == MediaRecorderController.Status.STATUS_START) {
                showToast2(getString(R.string.back_must_after_stop_record), Toast.LENGTH_SHORT);
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentPageIndex != -1) {
            outState.putInt(CURRENT_INDEX_KEY, currentPageIndex);
        }
        outState.putBoolean(IS_PREVIEW_KEY, isPreview);
        outState.putString("activity_id", activityId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CURRENT_INDEX_KEY)) {
                currentPageIndex = savedInstanceState.getInt(CURRENT_INDEX_KEY);
                viewPager.setCurrentItem(currentPageIndex);
            }
            if (savedInstanceState.containsKey(IS_PREVIEW_KEY)) {
                isPreview = savedInstanceState.getBoolean(IS_PREVIEW_KEY);
            }

            if (savedInstanceState.containsKey("activity_id")) {
                activityId = savedInstanceState.getString("activity_id");
            }
            Intent intent = getIntent();
            intent.putExtra("activity_id", activityId);
            intent.putExtra(IS_PREVIEW_KEY, isPreview);
            intent.putExtra(CURRENT_PAGE_INDEX_KEY, currentPageIndex);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
        }
    }

    /**
     * A failure prompt with a single "jump to question" button; pressing it moves the pager to
     * destIndex, the zero-based index of the question at fault.
     */
    private void showErrorAndJump(String content, final int destIndex) {
        DialogUtils.showPromptDialog(this, R.drawable.bg_fail, null, content, null, getString(R.string.jump_to_question), true, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_RIGHT_BUTTON) {
                    viewPager.setCurrentItem(destIndex);
                }
            }
        });
    }

    /**
     * Called from loadData once per load, only for non-preview, non-training, non-scan-preview
     * sessions and just before the activity is saved locally.
     */
    protected abstract void onActivityLoaded();

    /**
     * 提交答案
     */
    protected void submitAnswers() {
        if (isPreview) {
            finish();
        } else {
            //录音中提示停止录音才能保存
            if (audioQuestion != null && mediaRecorder != null && mediaRecorder.getStatus() == MediaRecorderController.Status.STATUS_START) {
                DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.back_must_after_stop_record), getString(R.string.cancel), getString(R.string.confirm), false, true, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == MSG_RIGHT_BUTTON) {
                            viewPager.setCurrentItem(audioPageIndex);
                        }
                    }
                });
            } else {
                //校验
                Question question;
                // Stops at the first enabled question that is unanswered, or that waits for a redo
                // not yet started, and jumps to it. The message names the first unmet media
                // minimum, checked in the order photos taken, photos picked, codes scanned, and
                // only when all three are met a type-specific reason. For example an unanswered
                // blank question at index 2 with no media minimums gives the number 3 followed by
                // the lack-of-answer text.
                for (int i = 0; i < paper.getQuestions().size(); i++) {
                    question = paper.getQuestions().get(i);
                    if (!question.isAnswer() && isQuestionEnabled(question)) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(getString(R.string.the_number_question, (i + 1) + ""));
                        boolean needAntherSubmitTip = false;
                        if (question.getTake_photo_objects().size() < question.getMin_take_photo_count()) {
                            needAntherSubmitTip = true;
                            stringBuilder.append(getString(R.string.un_take_photo));
                        }
                        if (!needAntherSubmitTip && question.getPicker_photos().size() < question.getMin_picker_photo_count()) {
                            needAntherSubmitTip = true;
                            stringBuilder.append(getString(R.string.un_picker_photo));
                        }
                        if (!needAntherSubmitTip && question.getBarcodes().size() < question.getMin_barcode_count()) {
                            needAntherSubmitTip = true;
                            stringBuilder.append(getString(R.string.un_scan_code));
                        }
                        if (!needAntherSubmitTip) {
                            // Maps the question type to a code and then the code to a message; a
                            // type with no case gets -1 and the prompt carries only the question
                            // number.
                            int result;
                            switch (question.getType()) {
                                case "audio":
                                    result = 0;
                                    break;
                                case "blank":
                                    result = 1;
                                    break;
                                case "number_blank":
                                    result = 2;
                                    break;
                                case "single":
                                    result = 3;
                                    break;
                                case "multi":
                                    result = 4;
                                    break;
                                case "picture_single":
                                    result = 5;
                                    break;
                                case "picture_multi":
                                    result = 6;
                                    break;
                                case "logic_single":
                                    result = 7;
                                    break;
                                case "operation":
                                    result = 8;
                                    break;
                                case "table":
                                    result = 9;
                                    break;
                                case "scan_code":
                                    result = 10;
                                    break;
                                case "price_table":
                                    result = 11;
                                    break;
                                default:
                                    result = -1;
                                    break;
                            }
                            switch (result) {
                                case 0:
                                    stringBuilder.append(getString(R.string.lack_audio));
                                    break;
                                case 1:
                                case 2:
                                    stringBuilder.append(getString(R.string.lack_answer));
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    stringBuilder.append(getString(R.string.lack_branch));
                                    break;
                                case 8:
                                    stringBuilder.append(getString(R.string.have_question_un_answer));
                                    break;
                                case 9:
                                    stringBuilder.append(getString(R.string.un_see_table_question));
                                    break;
                                case 10:
                                    stringBuilder.append(getString(R.string.un_commit_scan_code_question));
                                    break;
                                case 11:
                                    stringBuilder.append(getString(R.string.have_un_finish_goods));
                                    break;
                                default:
                                    break;
                            }
                        }
                        showErrorAndJump(stringBuilder.toString(), i);
                        return;
                    } else {
                        // A question can count as answered yet still block submission when its
                        // status is "redo" and its redo has not started.
                        if (question.getStatus().equals("redo") && !question.isStartRedo()) {
                            showErrorAndJump(getString(R.string.need_redo, (i + 1) + ""), i);
                            return;
                        }
                    }
                }

                if (isScanCodePreview) {
                    showShortToast(getString(R.string.preview_can_not_upload));
                } else {
                    // Grades each question against its standard answers: every correct branch
                    // index must be selected and no other branch may be. For standard answers {1}
                    // over branches 0 to 2 with branch 0 picked, k = 0 is not correct but
                    // selected, so that question's error count rises by one, the prompt names
                    // question j + 1 and the retry control appears.
                    if (isTraining) {
                        List<Integer> rightIndexs;
                        for (int j = 0; j < paper.getQuestions().size(); j++) {
                            question = paper.getQuestions().get(j);
                            rightIndexs = new ArrayList<>();
                            for (OptionalQuestionBranch branch : question.getStandard_answer_for_branches()) {
                                rightIndexs.add(branch.getBranch_index());
                            }
                            for (int k = 0; k < question.getBranches().size(); k++) {
                                Branch branch = question.getBranches().get(k);
                                if (rightIndexs.contains(k)) {
                                    if (!branch.isSelected()) {
                                        question.setAnswer_error_count(question.getAnswer_error_count() + 1);

                                        showErrorAndJump(getString(R.string.wrong_answer, j + 1), j);

                                        uploadAgainLayout.setVisibility(View.VISIBLE);
                                        return;
                                    }
                                } else {
                                    if (branch.isSelected()) {
                                        question.setAnswer_error_count(question.getAnswer_error_count() + 1);
                                        showErrorAndJump(getString(R.string.wrong_answer, j + 1), j);
                                        uploadAgainLayout.setVisibility(View.VISIBLE);
                                        return;
                                    }
                                }
                            }
                        }

                        loadingDialog.show();
                        try {
                            UserActivityApi.getInstance().submitTrainingPaper(userActivity, new Subscriber() {
                                @Override
                                public void onNext(Object o) {
                                    handleResult((ErrorInfo) o);
                                }

                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                    loadingDialog.dismiss();
                                    NetworkManager.handleNetworkError(e, activity, null, false);
                                }

                                public void handleResult(ErrorInfo errorInfo) {
                                    loadingDialog.dismiss();
                                    // "activity_training_paper_completed" is treated as success as
                                    // well, so a training paper that was already accepted still
                                    // leads on to the detail screen.
                                    if (errorInfo.getType().equals("success") || errorInfo.getType().equals("activity_training_paper_completed")) {
                                        DialogUtils.showPromptDialog(context, R.drawable.bg_success, null, getString(R.string.commit_training_questions), null, getString(R.string.start_answer), false, true, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                openUADetail();
                                            }
                                        });
                                    } else {
                                        showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                                        NetworkManager.handleAuthError(context, errorInfo);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        //开始上传文件
                        if (!TextUtils.isEmpty(user.getMobile_phone())) {
                            DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.are_you_sure_to_submit), getString(R.string.let_me_think_2), getString(R.string.submit), false, true, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == MSG_RIGHT_BUTTON) {
                                        loadingDialog.show();
                                        BaseQFragment fragment = fragments.get(currentPageIndex);
                                        // Any pending edits on the visible page are saved first,
                                        // and the upload only begins from the save's handler,
                                        // before uploadFilesAndSubmit re-reads the activity from
                                        // ActivityStore.
                                        if (fragment.dataChanged) {
                                            fragment.saveQuestion(new Handler() {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    uploadFilesAndSubmit();
                                                }
                                            });
                                        } else {
                                            uploadFilesAndSubmit();
                                        }
                                    }
                                }
                            });
                        } else {
                            DialogUtils.showPromptDialog(SSZQAnswerActivity.this, R.drawable.bg_prompt, null, getString(R.string.answered_ua_but_unbind_mobile_phone), getString(R.string.cancel), getString(R.string.to_binding), false, true, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == MSG_RIGHT_BUTTON) {
                                        openVerifyPhone();
                                    }
                                }
                            });
                        }
                    }
                }
            }

        }
    }


    /**
     * Opens screens by implicit intent action names, so each action string must match an activity
     * declared for it elsewhere in the app.
     */
    private void openVerifyPhone() {
        Intent intent = new Intent();
        intent.setAction("VerifyPhoneActivity");
        startActivity(intent);
    }

    /**
     * CLEAR_TOP together with finish returns to the activity's detail screen, which now shows the
     * main paper after training.
     */
    private void openUADetail() {
        Intent intent = new Intent();
        intent.setAction("UADetailActivity");
        intent.putExtra("status", userActivity.getStatus());
        intent.putExtra("activity_id", userActivity.getActivity_id());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Every open screen is finished before the list opens, so it becomes the only screen in the
     * back stack.
     */
    private void openMyUAList() {
        Intent intent = new Intent();
        intent.setAction("MyUAListActivity");
        SSZQBaseApplication.finishAllActivities();
        startActivity(intent);
    }

    /**
     * Runs on a new thread: it re-reads the activity, makes one UploadFile record per local file
     * the answers refer to, stores them, adds up their sizes and submits the answers. The
     * Subscriber's callbacks then drive the dialogs and start the upload. Every record starts as
     * "waiting", and startFileUpload later switches all such records of this activity to
     * "uploading".
     */
    private void uploadFilesAndSubmit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                userActivity = ActivityStore.getInstance().getActivity(userActivity.getActivity_id());
                List<UploadFile> uploadFiles = new ArrayList<>();
                //音频
                if (audioQuestion != null && audioQuestion.isNeedAnswer()) {
                    UploadFile uploadFile = new UploadFile();
                    uploadFile.setActivity_id(userActivity.getActivity_id());
                    uploadFile.setQuestion_id(audioQuestion.getQuestion_id());
                    uploadFile.setActivity_name(userActivity.getTitle());
                    if (userActivity.getType().equals("offline")) {
                        uploadFile.setPoi_name(userActivity.getPoi().getName());
                    }
                    uploadFile.setFile_key(audioFileName);
                    uploadFile.setQuestion_type(audioQuestion.getType());
                    uploadFile.setStatus("waiting");
                    uploadFile.setType("audio");
                    uploadFiles.add(uploadFile);
                }
                Question question;
                for (int i = 0; i < userActivity.getPaper().getQuestions().size(); i++) {
                    question = userActivity.getPaper().getQuestions().get(i);
                    // Gated questions add no files, even when they hold photos from an earlier
                    // answer.
                    if (question.isNeedAnswer()) {
                        //拍照
                        if (question.getTake_photo_objects().size() > 0) {
                            for (int j = 0; j < question.getTake_photo_objects().size(); j++) {
                                TakePhotoObject photoObject = question.getTake_photo_objects().get(j);
                                UploadFile uploadFile = new UploadFile();
                                uploadFile.setActivity_id(userActivity.getActivity_id());
                                uploadFile.setQuestion_id(question.getQuestion_id());
                                uploadFile.setActivity_name(userActivity.getTitle());
                                if (userActivity.getType().equals("offline")) {
                                    uploadFile.setPoi_name(userActivity.getPoi().getName());
                                }
                                uploadFile.setFile_key(photoObject.getKey());
                                //题目类型
                                uploadFile.setQuestion_type(question.getType());
                                uploadFile.setStatus("waiting");
                                uploadFile.setType("picture");
                                uploadFile.setQuestion_name(question.getTitle());
                                uploadFiles.add(uploadFile);
                            }
                        }
                        //选照
                        if (question.getPicker_photos().size() > 0) {
                            for (int j = 0; j < question.getPicker_photos().size(); j++) {
                                String key = question.getPicker_photos().get(j);
                                UploadFile uploadFile = new UploadFile();
                                uploadFile.setActivity_id(userActivity.getActivity_id());
                                uploadFile.setQuestion_id(question.getQuestion_id());
                                uploadFile.setActivity_name(userActivity.getTitle());
                                if (userActivity.getType().equals("offline")) {
                                    uploadFile.setPoi_name(userActivity.getPoi().getName());
                                }
                                uploadFile.setFile_key(key);
                                uploadFile.setQuestion_type(question.getType());
                                uploadFile.setStatus("waiting");
                                uploadFile.setType("picture");
                                uploadFile.setQuestion_name(question.getTitle());
                                uploadFiles.add(uploadFile);
                            }
                        }
                        //表格
                        if (question.getType().equals("table")) {
                            for (TableRow row : question.getTable_content().getRows()) {
                                for (TableCell cell : row.getCells()) {
                                    if (cell.getColumn_type().equals("photo") && cell.getTake_photos() != null && cell.getTake_photos().size() > 0) {
                                        for (int j = 0; j < cell.getTake_photos().size(); j++) {
                                            String key = cell.getTake_photos().get(j);
                                            UploadFile uploadFile = new UploadFile();
                                            uploadFile.setActivity_id(userActivity.getActivity_id());
                                            uploadFile.setQuestion_id(question.getQuestion_id());
                                            uploadFile.setActivity_name(userActivity.getTitle());
                                            if (userActivity.getType().equals("offline")) {
                                                uploadFile.setPoi_name(userActivity.getPoi().getName());
                                            }
                                            uploadFile.setFile_key(key);
                                            uploadFile.setQuestion_type(question.getType());
                                            uploadFile.setStatus("waiting");
                                            uploadFile.setType("picture");
                                            uploadFile.setQuestion_name(question.getTitle());
                                            uploadFiles.add(uploadFile);
                                        }
                                    }
                                }
                            }
                        } else if (question.getType().equals("price_table")) {
                            //比价
                            for (PriceRow row : question.getPrice_content().getRows()) {
                                for (TableCell cell : row.getCells()) {
                                    if (cell.getColumn_type().equals("photo") && cell.getTake_photos() != null && cell.getTake_photos().size() > 0) {
                                        for (int j = 0; j < cell.getTake_photos().size(); j++) {
                                            String key = cell.getTake_photos().get(j);
                                            UploadFile uploadFile = new UploadFile();
                                            uploadFile.setActivity_id(userActivity.getActivity_id());
                                            uploadFile.setQuestion_id(question.getQuestion_id());
                                            uploadFile.setActivity_name(userActivity.getTitle());
                                            if (userActivity.getType().equals("offline")) {
                                                uploadFile.setPoi_name(userActivity.getPoi().getName());
                                            }
                                            uploadFile.setFile_key(key);
                                            uploadFile.setQuestion_type(question.getType());
                                            uploadFile.setStatus("waiting");
                                            uploadFile.setType("picture");
                                            uploadFile.setQuestion_name(question.getTitle());
                                            uploadFiles.add(uploadFile);
                                        }
                                    }
                                }
                            }
                        } else if (question.getType().equals("order_table")) {
                            if (question.getOrder_content().getOrder_signature() != null) {
                                UploadFile uploadFile = new UploadFile();
                                uploadFile.setActivity_id(userActivity.getActivity_id());
                                uploadFile.setQuestion_id(question.getQuestion_id());
                                uploadFile.setActivity_name(userActivity.getTitle());
                                if (userActivity.getType().equals("offline")) {
                                    uploadFile.setPoi_name(userActivity.getPoi().getName());
                                }
                                uploadFile.setFile_key(question.getOrder_content().getOrder_signature().getKey());
                                uploadFile.setQuestion_type(question.getType());
                                uploadFile.setStatus("waiting");
                                uploadFile.setType("picture");
                                uploadFile.setQuestion_name(question.getTitle());
                                uploadFiles.add(uploadFile);
                            }
                        }
                    }
                }


                // Header photos of a submitted POI are not tied to a question, so their records
                // carry no question id, type or name.
                if (userActivity.is_submit_poi() && userActivity.getUser_submit_poi_info() != null) {
                    for (String key : userActivity.getUser_submit_poi_info().getHeader_photos()) {
                        UploadFile uploadFile = new UploadFile();
                        uploadFile.setActivity_id(userActivity.getActivity_id());
                        uploadFile.setActivity_name(userActivity.getTitle());
                        if (userActivity.getType().equals("offline")) {
                            uploadFile.setPoi_name(userActivity.getPoi().getName());
                        }
                        uploadFile.setFile_key(key);
                        uploadFile.setStatus("waiting");
                        uploadFile.setType("picture");
                        uploadFiles.add(uploadFile);
                    }
                }
                // Audio sizes are read from SOUNDS_DIR/<activity id>/amr/<key> and all others from
                // fileDir/<key>. Missing files still count in fileCount but add nothing to the
                // size: four records with three 2 MB files present give fileCount 4 and a total
                // near 6 MB.
                long fileSize = 0;
                int fileCount = uploadFiles.size();
                if (fileCount > 0) {
                    File file;
                    for (UploadFile uploadFile : uploadFiles) {
                        // Upserts on file_key, so submitting again with the same keys updates
                        // existing rows instead of duplicating them; a failed save is only
                        // reported as an analytics event and the submit continues.
                        boolean result = uploadFile.saveOrUpdate("file_key = ?", uploadFile.getFile_key());
                        if (!result) {
                            HashMap<String, String> map = new HashMap<>();
                            if (user != null) {
                                map.put("user_nickname", user.getNickname());
                                map.put("mobile_phone", user.getMobile_phone() + "");
                                map.put("activity_name", uploadFile.getActivity_name());
                            }
                            TCAgent.onEvent(context, "101", "save_upload_file_data", map);
                        }
                        if (uploadFile.getType().equals("audio")) {
                            String path = SSZQBaseApplication.SOUNDS_DIR + "/" + uploadFile.getActivity_id() + "/amr/" + uploadFile.getFile_key();
                            file = new File(path);
                        } else {
                            file = new File(fileDir + "/" + uploadFile.getFile_key());
                        }
                        if (file.exists()) {
                            try {
                                fileSize += FileUtil.getFileSize(file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                try {
                    // A final copy of the size for the callbacks; fileCount is captured by the
                    // dialog handler the same way.
                    final long totalSize = fileSize;
                    UserActivityApi.getInstance().submitUserActivity(userActivity, new Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            handleResult((ErrorInfo) o);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            NetworkManager.handleNetworkError(e, activity, null, false);
                        }

                        public void handleResult(ErrorInfo errorInfo) {
                            loadingDialog.dismiss();
                            // "activity_has_submitted" also counts as success. The
                            // "updateProgress" broadcast with type 2 tells listeners about the
                            // submission, and the recorder's temp folder is removed once answers
                            // are in.
                            if (errorInfo.getType().equals("success") || errorInfo.getType().equals("activity_has_submitted")) {
                                Intent intent = new Intent();
                                intent.setAction("updateProgress");
                                intent.putExtra("type", 2);
                                sendBroadcast(intent);
                                String formatSize;
                                if (totalSize > 0) {
                                    formatSize = getString(R.string.some_data_uploading, MathUtils.formatSize(totalSize));
                                } else {
                                    formatSize = getString(R.string.submit_success_no_file);
                                }

                                if (audioQuestion != null) {
                                    //提交成功之后删除源文件
                                    FileUtil.deleteDir(new File(Environment.getExternalStorageDirectory() + "/" + audioDir + "/" + "temp" + "/"));
                                }
                                hasUnsavedAnswer = false;

                                // Off Wi-Fi, uploads above 20 MiB ask first, using whole MiB by
                                // integer division: 20.9 MiB gives 20 and uploads at once, while
                                // 21 MiB asks. The left choice uploads now; the right one records
                                // an UnUploadFileUA to upload later; both then go to the task
                                // list.
                                if (!DeviceStateChecker.isWifiEnabled2(context) && (totalSize / (1024 * 1024)) > 20) {
                                    DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, getString(R.string.upload_file_prompt, formatSize), getString(R.string.rich_man_random), getString(R.string.upload_later), false, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            if (msg.what == MSG_LEFT_BUTTON) {
                                                //开始上传文件
                                                startFileUpload();
                                            } else if (msg.what == MSG_RIGHT_BUTTON) {
                                                //稍后上传，记录到未上传文件的UA中
                                                UnUploadFileUA ua = new UnUploadFileUA();
                                                ua.setActivity_id(userActivity.getActivity_id());
                                                ua.setActivity_name(userActivity.getTitle());
                                                ua.setActivity_icon(userActivity.getPublish_group_logo());
                                                ua.setFile_number(fileCount);
                                                ua.setFiles_size(totalSize);
                                                ua.setType(1);
                                                ua.save();
                                            }
                                            openMyUAList();
                                        }
                                    });
                                } else {
                                    //开始上传文件
                                    startFileUpload();

                                    DialogUtils.showPromptDialog(context, R.drawable.bg_success, null, formatSize, null, getString(R.string.back), false, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            if (msg.what == MSG_RIGHT_BUTTON) {
                                                openMyUAList();
                                            }
                                        }
                                    });
                                }
                            } else {
                                showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                                NetworkManager.handleAuthError(context, errorInfo);
                                // Only the generic data-error prompt logs an analytics event with
                                // the error type and message and then closes the screen; other
                                // failures keep the screen open after the toast.
                                if (errorInfo.getPromptMsg(context).equals(getString(R.string.data_err))) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put(errorInfo.getType(), errorInfo.getMessage());
                                    if (user != null) {
                                        map.put("user_id", user.getUser_id());
                                        map.put("user_nickname", user.getNickname());
                                    }
                                    TCAgent.onEvent(context, "101", "upload_answer_err", map);
                                    finish();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Writes status "uploading" and the activity name onto every "waiting" record of this
     * activity, then starts FileUploadService and triggers its upload.
     */
    private void startFileUpload() {
        UploadFile uploadFile = new UploadFile();
        uploadFile.setStatus("uploading");
        uploadFile.setActivity_name(userActivity.getTitle());
        uploadFile.updateAll("activity_id=? and status=?", userActivity.getActivity_id(), "waiting");
        Intent intent = new Intent(getApplicationContext(), FileUploadService.class);
        startService(intent);
        //触发UA上传
        FileUploadService.triggerUpload();
        FileUploadService.allUAsUploading = true;
    }

    /**
     * Fetches the grab result once after a grab_success push; the response replaces userActivity
     * and shows the online-style success, whatever the task type.
     */
    protected void requestGrab() {
        if (!grabRequested) {
            grabRequested = true;
            UserActivityApi.getInstance().getGrabbedResult(userActivity.getActivity_id(), new Subscriber() {
                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    NetworkManager.handleNetworkError(e, activity, null, false);
                }

                public void handleResult(ErrorInfo errorInfo) {
                    loadingDialog.dismiss();
                    if (errorInfo.getType().equals("success")) {
                        UserActivity activity = (UserActivity) errorInfo.object;
                        // A success response without an activity object only dismisses the loading
                        // dialog.
                        if (activity != null) {
                            userActivity = activity;
                            showGrabResult(false);
                        }
                    } else {
                        showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                        NetworkManager.handleAuthError(context, errorInfo);
                    }
                }
            });
        }
    }

    /**
     * Builds one fragment per question whose type has a case, passes each its question, names,
     * folder, preview flag, 1-based page number and photo size limit, then chooses the first page
     * and sets up the recorder and player.
     */
    private void createPageFragments() {
        int size = paper.getQuestions().size();
        Question question;
        for (int i = 0; i < size; i++) {
            question = paper.getQuestions().get(i);
            Bundle bundle = new Bundle();
            bundle.putParcelable("question", question);
            bundle.putString("activity_id", userActivity.getActivity_id());
            bundle.putString("ua_name", userActivity.getTitle());
            if (!isScanCodePreview && userActivity.getType().equals("offline") && userActivity.getPoi() != null) {
                bundle.putString("poi_name", userActivity.getPoi().getName());
            }
            bundle.putString("file_dir", fileDir);
            bundle.putBoolean(IS_PREVIEW_KEY, isPreview);
            bundle.putInt(PAGE_INDEX_KEY, i + 1);
            //照片最大值
            PhotoQuality photoQuality = userActivity.getPhoto_quality();
            // 50 is used unless the activity's photo quality sets a non-zero size: a quality size
            // of 0 or none gives 50, and a size of 200 gives 200.
            int photoMaxSize = 50;
            if (photoQuality != null && photoQuality.getSize() != 0) {
                photoMaxSize = photoQuality.getSize();
            }
            bundle.putInt("photoMaxSize", photoMaxSize);
            switch (question.getType()) {
                // Remembers the audio question and its page so the shared recorder panel, the
                // submit check and the upload step can find it.
                case "audio": {
                    RecordFragment fragment = new RecordFragment();
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                    audioQuestion = question;
                    audioPageIndex = i;
                    break;
                }
                case "blank": {
                    BlankFragment fragment = new BlankFragment();
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                    break;
                }
                case "number_blank": {
                    NumberBlankFragment fragment = new NumberBlankFragment();
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                    break;
                }
                case "operation": {
                    OperationFragment fragment = new OperationFragment();
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                    break;
                }
                case "multi":
                case "picture_multi":
                case "picture_single":
                case "single":
                case "logic_single": {
                    ChoiceFragment fragment = new ChoiceFragment();
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                    break;
                }
                case "table": {
                    TableQFragment fragment = new TableQFragment();
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                    break;
                }
                case "scan_code": {
                    ScanCodeFragment fragment = new ScanCodeFragment();
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                    break;
                }
                case "price_table": {
                    needsPriceUpdate = true;
                    PriceFragment fragment = new PriceFragment();
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                    break;
                }
            }
        }
        pagerAdapter.notifyDataSetChanged();

        // Only a fresh start at page 0 chooses the page here; a restored index just moves the
        // pager and leaves the set-up to onPageSelected.
        if (currentPageIndex == 0) {
            //处理重做
            if (!isPreviewTraining && userActivity.getStatus().equals("redo")) {
                for (int i = 0; i < paper.getQuestions().size(); i++) {
                    Question question_i = paper.getQuestions().get(i);
                    if (question_i.getStatus().equals("redo")) {
                        if (i != 0) {
                            viewPager.setCurrentItem(i);
                        } else {
                            currentQuestion = paper.getQuestions().get(0);
                        }
                        setupRecorder();
                        initMediaPlayer();
                        return;
                    }
                }
            } else {
                currentQuestion = paper.getQuestions().get(0);
            }

            // A first page that needs no answer is counted as answered, and the posted "commit"
            // event refreshes progress and buttons through onQuestionEvent; unlike onPageSelected,
            // this path does not move to the next page.
            currentQuestion.setNeedAnswer(isQuestionEnabled(currentQuestion));
            //第一页不需作答，直接视为已作答
            if (currentQuestion.isNeedAnswer() == false) {
                currentQuestion.setAnswer(true);
                QuestionEvent event = new QuestionEvent(currentQuestion, "commit");
                EventBus.getDefault().post(event);
            }
        } else {
            viewPager.setCurrentItem(currentPageIndex);
        }
        // setupRecorder reads currentQuestion, so it relies on one of the branches above, or the
        // page-selected callback, having set it.
        setupRecorder();
        initMediaPlayer();
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /**
     * Shows "passed" for a training preview; otherwise maps the question status to a label and
     * border colour, with "none" read as opening or answering depending on the activity. Any other
     * status leaves the label unchanged.
     */
    private void updateStatusText() {
        if (isPreviewTraining) {
            statusText.setText(R.string.passed);
            statusText.setBackgroundResource(R.drawable.radius_45dp_col_green_border_black);
        } else {
            switch (currentQuestion.getStatus()) {
                case "none":
                    if (userActivity.getStatus().equals("opening")) {
                        statusText.setText(R.string.opening);
                    } else {
                        statusText.setText(R.string.answering);
                    }
                    statusText.setBackgroundResource(R.drawable.radius_45dp_col_white_border_black);
                    break;
                case "passed":
                    statusText.setText(R.string.passed);
                    statusText.setBackgroundResource(R.drawable.radius_45dp_col_green_border_black);
                    break;
                case "unpassed":
                    statusText.setText(R.string.unpassed);
                    statusText.setBackgroundResource(R.drawable.radius_45dp_col_red_border_black);
                    break;
                case "submit":
                    statusText.setText(R.string.auditing);
                    statusText.setBackgroundResource(R.drawable.radius_45dp_col_click_white_border_black);
                    break;
                case "redo":
                    statusText.setText(R.string.redo);
                    statusText.setBackgroundResource(R.drawable.radius_45dp_col_yellow_border_black);
                    break;
            }
        }
    }

    /**
     * First decides canGoNext: for answering, redo, submit, passed and unpassed activities it is
     * true only when some later question is enabled, and for other statuses it is always true. For
     * example on page 2 of 5 with pages 3 to 5 gated off it is false, so the next button reads
     * "upload". Then it sets the visibility and labels of the previous, next and action buttons.
     */
    protected void updateBottomButtons() {
        switch (userActivity.getStatus()) {
            case "answering":
            case "redo":
            case "submit":
            case "passed":
            case "unpassed":
                canGoNext = false;
                for (int i = currentPageIndex + 1, size = paper.getQuestions().size(); i < size; i++) {
                    Question question = paper.getQuestions().get(i);
                    if (isQuestionEnabled(question)) {
                        canGoNext = true;
                        break;
                    }
                }
                break;
            default:
                canGoNext = true;
                break;
        }
        changePageLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        // A scan-code preview never shows the action button, hides "previous" on the first and
        // last pages, and labels the last page "upload".
        if (isScanCodePreview) {
            actionText.setVisibility(View.GONE);
            if (currentPageIndex > 0 && currentPageIndex != fragments.size() - 1) {
                previousText.setVisibility(View.VISIBLE);
            } else {
                previousText.setVisibility(View.GONE);
            }
            if (currentPageIndex != fragments.size() - 1) {
                nextText.setText(R.string.next_question);
            } else {
                nextText.setText(R.string.upload_answer);
            }
        } else {
            previousText.setVisibility(View.GONE);
            switch (userActivity.getStatus()) {
                case "opening":
                    nextText.setVisibility(View.VISIBLE);
                    actionText.setVisibility(View.VISIBLE);
                    // The action label follows the task flag: a POI-finding task, an order task,
                    // or a plain grab.
                    if("find_poi".equals(userActivity.getTask_flag())){
                        actionText.setText(getString(R.string.find_new_store));
                    }else if("order".equals(userActivity.getTask_flag())){
                        actionText.setText(getString(R.string.start_immediately));
                    }else {
                        actionText.setText(getString(R.string.grab_ua));
                    }
                    if (currentPageIndex != fragments.size() - 1) {
                        nextText.setText(R.string.next_question);
                    } else {
                        nextText.setText(R.string.back);
                    }
                    break;
                case "answering":
                    //答题中
                    nextText.setVisibility(View.VISIBLE);
                    actionText.setVisibility(View.GONE);
                    if (currentPageIndex == paper.getQuestions().size() - 1) {
                        //最后一页
                        if (isPreview) {
                            nextText.setText(R.string.back);
                        } else {
                            nextText.setText(R.string.upload_answer);
                        }
                    } else {
                        if (currentPageIndex > 0) {
                            //第一页没有上一题
                            previousText.setVisibility(View.VISIBLE);
                        }
                        if (!canGoNext) {
                            //后面没有需要作答的题
                            nextText.setText(R.string.upload_answer);
                        } else {
                            nextText.setText(R.string.next_question);
                        }
                    }
                    break;
                case "submit":
                case "passed":
                case "unpassed":
                    //已通过、已提交
                    nextText.setVisibility(View.VISIBLE);
                    actionText.setVisibility(View.GONE);
                    if (currentPageIndex != fragments.size() - 1 && canGoNext) {
                        nextText.setText(R.string.next_question);
                    } else {
                        nextText.setText(R.string.back);
                    }
                    break;
                // A redo question waiting for its redo shows only "start redo" and hides page
                // navigation, so the question must be restarted before moving on; once restarted,
                // the usual next or upload choice returns.
                case "redo":
                    //重做
                    if (currentQuestion != null && currentQuestion.getStatus().equals("redo")) {
                        if (currentQuestion.isStartRedo()) {
                            nextText.setVisibility(View.VISIBLE);
                            actionText.setVisibility(View.GONE);
                            if (currentPageIndex == paper.getQuestions().size() - 1 || !canGoNext) {
                                nextText.setText(R.string.upload_answer);
                            } else {
                                nextText.setText(R.string.next_question);
                                if (currentPageIndex > 0) {
                                    //第一页没有上一题
                                    previousText.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            changePageLayout.setVisibility(View.GONE);
                            nextText.setVisibility(View.GONE);
                            actionText.setVisibility(View.VISIBLE);

                            actionText.setText(R.string.start_redo);
                        }
                    } else {
                        nextText.setVisibility(View.VISIBLE);
                        actionText.setVisibility(View.GONE);
                        if (currentPageIndex == paper.getQuestions().size() - 1) {
                            if (isPreview) {
                                nextText.setText(R.string.back);
                            } else {
                                nextText.setText(R.string.upload_answer);
                            }
                        } else {
                            if (canGoNext) {
                                nextText.setText(R.string.next_question);
                            } else {
                                //预览
                                if (isPreview) {
                                    nextText.setText(R.string.back);
                                } else {
                                    nextText.setText(R.string.upload_answer);
                                }
                            }

                            if (currentPageIndex > 0) {
                                //第一页没有上一题
                                previousText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Counts every question marked answered; updateProgressOrStatus sets the maximum to the
     * question count, so 3 answered of 8 fills three eighths of the bar.
     */
    private void updateAnsweredProgress() {
        int answered = 0;
        for (Question question : paper.getQuestions()) {
            answered = question.isAnswer() ? answered + 1 : answered;
        }
        progressBar.setProgress(answered);
    }

    /**
     * While answering, the bar shows progress and the status label is hidden; in every other state
     * only the current question's status is shown.
     */
    private void updateProgressOrStatus() {
        //答题中显示进度，否则显示当前题的状态
        if (userActivity.getStatus().equals("answering")) {
            progressBar.setMax(paper.getQuestions().size());
            progressBar.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            updateAnsweredProgress();
        } else {
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            updateStatusText();
        }
    }

    /**
     * Does nothing for a redo question not yet restarted, for a question that needs no answer, or
     * while operationType is 0.
     */
    private void onOperationClick() {
        if (!currentQuestion.getStatus().equals("redo") || currentQuestion.isStartRedo()) {
            boolean canOperationNow = currentQuestion.isNeedAnswer();
            if (canOperationNow) {
                BaseQFragment fragment = fragments.get(currentPageIndex);
                switch (operationType) {
                    case 1:
                        //拍照
                        fragment.onTakePhotoClick();
                        break;
                    case 2:
                        //选照
                        fragment.onPickPhotoClick();
                        break;
                    case 3:
                        //扫码
                        fragment.onScanClick();
                        break;
                }
            }
        }
    }

    /**
     * Open unless a condition blocks it: a condition whose referenced branch is selected hides the
     * question at once. The first condition with an out-of-range question or branch index, or
     * whose gate question has no branches, opens it at once without checking the rest. For
     * conditions (q0, b1) then (q2, b0): if q0's branch 1 is unselected and q2's branch 0 is
     * selected, the result is false. The parameter hides the field of the same name.
     */
    private boolean isQuestionEnabled(Question currentQuestion) {
        List<OptionalQuestionBranch> optionalQuestionBranches = currentQuestion.getOptional_question_branches();
        if (optionalQuestionBranches.size() == 0) {
            //没有分支条件则开放
            return true;
        } else {
            OptionalQuestionBranch optionalQuestionBranch;
            //根据分支所指问题的选项是否选中来决定是否开放给用户
            for (Iterator<OptionalQuestionBranch> it = optionalQuestionBranches.iterator(); it.hasNext(); ) {
                optionalQuestionBranch = it.next();
                if (optionalQuestionBranch.getQuestion_index() <= paper.getQuestions().size() - 1) {
                    Question gateQuestion = paper.getQuestions().get(optionalQuestionBranch.getQuestion_index());
                    //判断是否有选项，否则直接开放
                    if (gateQuestion.getBranches().size() != 0) {
                        if (optionalQuestionBranch.getBranch_index() <= gateQuestion.getBranches().size() - 1) {
                            Branch branch = gateQuestion.getBranches().get(optionalQuestionBranch.getBranch_index());
                            if (branch.isSelected()) {
                                return false;
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * The handler is made once and passed to the popup the first time; later calls reuse both and
     * only refresh the question list.
     */
    private void showQuestionPopup() {
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 1:
                            viewPager.setCurrentItem(msg.arg1);
                            break;
                    }
                }
            };
        }

        if (questionPopup == null) {
            questionPopup = new QuestionPickerPopup(this, handler);
        } else {
            questionPopup.dismiss();
        }

        questionPopup.setQuestions(paper.getQuestions());
        questionPopup.showAtLocation(numberLayout, Gravity.BOTTOM | Gravity.CENTER, 0, 0);
    }

    /**
     * Picks which one of photo, pick and scan the single button offers. The first unmet minimum,
     * checked in the order photo, pick, scan, wins and shows its shortfall: minimum 2 photos with
     * 1 taken shows 1 and sets type 1. With all minimums met, the first kind still below its
     * maximum wins without a count; with none left the button is hidden and the type set to 0.
     */
    protected void updateOperationButton() {
        if (currentQuestion != null) {
            //需要作答和不是预览才显示拍照等按钮
            if (!isPreview && currentQuestion.isNeedAnswer() && !isTraining) {
                operationImage.setVisibility(View.VISIBLE);
                boolean canTakePhoto = false;
                boolean canPickPhoto = false;
                boolean canScan = false;
                int busyCount = 0;
                //拍照
                int minCount = currentQuestion.getMin_take_photo_count();
                if (currentQuestion.getTake_photo_objects().size() < minCount) {
                    busyCount = minCount - currentQuestion.getTake_photo_objects().size();
                    canTakePhoto = false;
                    operationImage.setBackgroundResource(R.drawable.ic_sszq_common_take_photo);
                    operationType = 1;
                } else if (currentQuestion.getTake_photo_objects().size() < currentQuestion.getMax_take_photo_count()) {
                    canTakePhoto = true;
                }

                //选照
                minCount = currentQuestion.getMin_picker_photo_count();
                if (busyCount == 0) {
                    if (currentQuestion.getPicker_photos().size() < minCount) {
                        busyCount = minCount - currentQuestion.getPicker_photos().size();
                        canPickPhoto = false;
                        operationImage.setBackgroundResource(R.drawable.ic_sszq_common_upload_picture);
                        operationType = 2;
                    } else if (currentQuestion.getPicker_photos().size() < currentQuestion.getMax_picker_photo_count()) {
                        canPickPhoto = true;
                    }
                }

                //扫码
                minCount = currentQuestion.getMin_barcode_count();
                if (busyCount == 0) {
                    if (currentQuestion.getBarcodes().size() < minCount) {
                        busyCount = minCount - currentQuestion.getBarcodes().size();
                        canScan = false;
                        operationImage.setBackgroundResource(R.drawable.ic_sszq_common_small_scan_code);
                        operationType = 3;
                    } else if (currentQuestion.getBarcodes().size() < currentQuestion.getMax_barcode_count()) {
                        canScan = true;
                    }
                }

                if (busyCount > 0) {
                    unOperationCountText.setVisibility(View.VISIBLE);
                    unOperationCountText.setText(busyCount + "");
                } else {
                    unOperationCountText.setVisibility(View.GONE);
                    if (canTakePhoto) {
                        operationImage.setBackgroundResource(R.drawable.ic_sszq_common_take_photo);
                        operationType = 1;
                    } else if (canPickPhoto) {
                        operationImage.setBackgroundResource(R.drawable.ic_sszq_common_upload_picture);
                        operationType = 2;
                    } else if (canScan) {
                        operationImage.setBackgroundResource(R.drawable.ic_sszq_common_small_scan_code);
                        operationType = 3;
                    } else {
                        //都不能执行操作置为不可见
                        operationImage.setVisibility(View.GONE);
                        operationType = 0;
                    }
                }
            } else {
                unOperationCountText.setVisibility(View.GONE);
                operationImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pads hours, minutes and seconds to at least two digits; hours have no upper limit. 3725
     * gives 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes and 125 % 60 = 5 seconds, so "01:02:05".
     */
    protected String formatDuration(int seconds) {
        String h = "" + seconds / 3600;
        if (Integer.parseInt(h) <= 9) {
            h = "0" + h;
        }
        String m = "" + (seconds % 3600) / 60;
        if (Integer.parseInt(m) <= 9) {
            m = "0" + m;
        }
        String s = "" + (seconds % 3600) % 60;
        if (Integer.parseInt(s) <= 9) {
            s = "0" + s;
        }
        return h + ":" + m + ":" + s;
    }

    /**
     * Counts as recorded only when the audio folder holds exactly one .amr file; none, several or
     * a null list all give null.
     */
    private File findRecordedFile() {
        List<File> files = RecordFileUtil.listAmrFiles(audioDir);
        if (files != null && files.size() == 1) {
            return files.get(0);
        }
        return null;
    }

    /**
     * Needs audioQuestion to be set. In preview, or for a redo not yet started, record and delete
     * show as disabled and play depends only on whether a file exists. Otherwise record reflects
     * the recorder state, and play and delete reflect the file and any playback. With no file the
     * elapsed seconds go back to zero.
     */
    protected void updateRecordButtons() {
        //预览或未开始重做时不可录音
        if (isPreview || (audioQuestion.getStatus().equals("redo") && !audioQuestion.isStartRedo())) {
            recordButton.setBackgroundResource(R.drawable.bt_un_record);
            deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
            if (findRecordedFile() != null) {
                playRecordButton.setBackgroundResource(R.drawable.bt_play);
            } else {
                playRecordButton.setBackgroundResource(R.drawable.bt_un_play);
            }
        } else {
            //可录音，可删除
            if (mediaRecorder != null) {
                if (mediaRecorder.getStatus() == MediaRecorderController.Status.STATUS_START) {
                    recordButton.setBackgroundResource(R.drawable.bt_pause_record);
                } else {
                    recordButton.setBackgroundResource(R.drawable.bt_start_record);
                }
            } else {
                recordButton.setBackgroundResource(R.drawable.bt_un_record);
            }
            if (findRecordedFile() != null) {
                //当前题存在录音文件
                if (isAudioPlaying) {
                    playRecordButton.setBackgroundResource(R.drawable.bt_stop_play);
                    deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
                } else {
                    playRecordButton.setBackgroundResource(R.drawable.bt_play);
                    if (mediaRecorder.getStatus() == MediaRecorderController.Status.STATUS_START) {
                        deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
                    } else {
                        if (findRecordedFile() != null) {
                            deleteRecordButton.setBackgroundResource(R.drawable.bt_delete);
                        } else {
                            deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
                        }
                    }

                }

            } else {
                playRecordButton.setBackgroundResource(R.drawable.bt_un_play);
                deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
                recordSeconds = 0;
            }
        }

    }

    /**
     * A null key is never playing; the clip is only matched by its exact key.
     */
    public boolean isPlayingKey(String key) {
        return playingAudioKey != null && key.equals(playingAudioKey);
    }

    /**
     * Plays a fragment's clip by key, and refuses while the recorder is running. Any current
     * playback stops first. Asking again for the key already playing only clears the key, so it
     * works as a toggle: a first call with "a" prepares and returns true, and a second call with
     * "a" clears it and returns false. Preparation is asynchronous.
     */
    public boolean playAudioFile(String audioFile, String key) {
        boolean started = false;
        if (mediaRecorder.getStatus() != MediaRecorderController.Status.STATUS_START) {
            if (mediaPlayer.isPlaying()) {
                stopAudioPlayback();
            }
            if (playingAudioKey != null && playingAudioKey.equals(key)) {
                playingAudioKey = null;
            } else {
                playingAudioKey = key;
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(audioFile);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            //仍需播放时才开始
                            if (playingAudioKey != null || isAudioPlaying) {
                                mediaPlayer.start();
                            }
                        }
                    });
                    started = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return started;
    }

    /**
     * After stop() the player must be prepared again before seekTo or a later start, so it is
     * prepared synchronously and rewound. Then the panel buttons are reset for the current mode,
     * with delete available only when a recording exists and the session may record.
     */
    private void stopAudioPlayback() {
        try {
            mediaPlayer.stop();
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
            isAudioPlaying = false;
            boolean hasRecorded = false;
            if (findRecordedFile() != null) {
                hasRecorded = true;
                playRecordButton.setBackgroundResource(R.drawable.bt_play);
            }
            if (!isPreview && (userActivity.getStatus().equals("answering") || (currentQuestion.getStatus().equals("redo") && currentQuestion.isStartRedo()))) {
                recordButton.setBackgroundResource(R.drawable.bt_start_record);
                if (hasRecorded) {
                    deleteRecordButton.setBackgroundResource(R.drawable.bt_delete);
                } else {
                    deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
                }
            } else {
                recordButton.setBackgroundResource(R.drawable.bt_un_record);
                deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
            }
            recordTipText.setText(R.string.click_go_on_record);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With pause true the timer is cancelled and the recording label hidden; with false a new
     * timer starts after a 1 s delay and adds one second per tick on its own thread, handing each
     * display update to recordHandler.
     */
    private void toggleRecordTimer(boolean pause) {
        if (pause) {
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
                recordingText.setVisibility(View.GONE);
            }
        } else {
            //开始计时，每秒刷新录音时长
            recordTimer = new Timer();
            recordTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    recordSeconds++;
                    recordHandler.sendEmptyMessage(1);
                }
            }, 1000, 1000);
        }
    }

    /**
     * Keeps the audio answer, the question and the upload queue in step. When answered, old audio
     * upload rows for this question are deleted before the new one is saved, so at most one stays.
     * When cleared, the answer fields are reset and the rows with this file key are deleted.
     * Either way the question is saved and a commit or unCommit event refreshes the screen.
     */
    private void saveAudioAnswer(boolean answered) {
        if (answered) {
            audioQuestion.setAnswer(true);
            audioQuestion.setAudio_duration(recordSeconds);
            audioQuestion.setAudio_answer(audioFileName);

            UploadFile file = new UploadFile();
            file.setActivity_id(userActivity.getActivity_id());
            file.setQuestion_id(audioQuestion.getQuestion_id());
            file.setFile_key(audioFileName);
            file.setActivity_name(userActivity.getTitle());
            if (!isScanCodePreview && userActivity.getType().equals("offline")) {
                file.setPoi_name(userActivity.getPoi().getName());
            }
            file.setQuestion_type(audioQuestion.getType());
            file.setStatus("waiting");
            file.setType("audio");
            //审核不通过的题目，重做之后再次保存会产生多条数据，先删除旧记录
            DataSupport.deleteAll(UploadFile.class, "activity_id=? and question_id = ? and type = ?", userActivity.getActivity_id(), audioQuestion.getQuestion_id(), "audio");
            file.setQuestion_name(audioQuestion.getTitle());
            file.save();
        } else {
            audioQuestion.setAnswer(false);
            audioQuestion.setAudio_duration(0);
            audioQuestion.setAudio_answer("");
            DataSupport.deleteAll(UploadFile.class, "file_key = ?", audioFileName);
            playRecordButton.setBackgroundResource(R.drawable.bt_un_play);
            recordButton.setBackgroundResource(R.drawable.bt_start_record);
            deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
        }
        QuestionManager.getInstance().saveQuestion(activityId, audioQuestion);
        QuestionEvent event;
        if (answered) {
            event = new QuestionEvent("commit");
        } else {
            event = new QuestionEvent("unCommit");
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Plays the recorder panel's file through its file descriptor with synchronous preparation,
     * marks panel playback active and pauses the recording timer; a missing file or null does
     * nothing, and a failed preparation is only logged.
     */
    private void playAudio(File file) {
        if (file != null && file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(inputStream.getFD());
                mediaPlayer.prepare();
                mediaPlayer.start();
                isAudioPlaying = true;
                recordTipText.setText(R.string.playing);
                playRecordButton.setBackgroundResource(R.drawable.bt_stop_play);
                if (!isPreview && (userActivity.getStatus().equals("answering") || (currentQuestion.getStatus().equals("redo") &&
                        currentQuestion.isStartRedo()))) {
                    recordButton.setBackgroundResource(R.drawable.bt_start_record);
                } else {
                    recordButton.setBackgroundResource(R.drawable.bt_un_record);
                }
                deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
                recordTipText.setText(R.string.playing);
                //暂停定时器
                toggleRecordTimer(true);
            } catch (IOException e) {
                Log.e("answer page", "startPlayVoice() prepare is failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets each registered fragment reset its own playback views, then forgets the playing key, so
     * fragment clips and the panel never play at once.
     */
    private void resetAudioPlayback() {
        if (listeners != null) {
            for (Cleanup cleanup : listeners) {
                cleanup.cleanup();
            }
        }
        playingAudioKey = null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (proximitySensor != null) {
            float distance = sensorEvent.values[0];
            if (distance == proximitySensor.getMaximumRange()) {
                //外放
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            } else {
                //听筒
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Deleting is offered only while nothing plays or records and a file exists. Confirming clears
     * the answer through saveAudioAnswer(false), sets the seconds to 0 and posts one message so
     * both labels show 00:00:00, then clears the recorder's records.
     */
    private void confirmDeleteRecord() {
        if (!isAudioPlaying && mediaRecorder.getStatus() != MediaRecorderController.Status.STATUS_START) {
            if (findRecordedFile() != null) {
                DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.delete_record), getString(R.string.cancel), getString(R.string.confirm), false, true, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.what == MSG_RIGHT_BUTTON) {
                            audioQuestion.setAudio_answer("");
                            audioQuestion.setAudio_duration(0);
                            recordingText.setVisibility(View.GONE);

                            saveAudioAnswer(false);

                            recordTipText.setText(R.string.click_record);
                            recordSeconds = 0;
                            playRecordButton.setBackgroundResource(R.drawable.bt_un_play);
                            recordButton.setBackgroundResource(R.drawable.bt_start_record);
                            deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);

                            //回到00：00
                            recordHandler.sendEmptyMessage(1);
                            mediaRecorder.clearRecords();
                        }
                    }
                });
            }
        }

    }

    /**
     * Shows the recorder panel only on an audio question that needs an answer. Without audio
     * permission it offers to open a permission screen and sets up nothing else. With permission
     * it obtains the recorder and, when there is an audio question, wires the panel buttons,
     * restores the elapsed time, chooses the output file and initialises the recorder if needed.
     */
    private void setupRecorder() {
        if (currentQuestion.getType().equals("audio") && currentQuestion.isNeedAnswer()) {
            recordLayout.setVisibility(View.VISIBLE);
        } else {
            recordLayout.setVisibility(View.GONE);
        }
        boolean enabled = HardwareChecker.hasAudioPermission();
        if (!enabled) {
            DialogUtils.showPromptDialog(SSZQAnswerActivity.this, R.drawable.bg_prompt, null, getString(R.string.not_audio_permission), null, getString(R.string.to_open), false, true, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_RIGHT_BUTTON) {
                        // Picks a permission settings screen by device type through DeviceInfo,
                        // trying a device-specific editor inside try/catch because such a screen
                        // may not exist; the fallback opens the standard app details settings.
                        if (DeviceInfo.isMiui()) {
                            //MIUI
                            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                            ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                            intent.setComponent(componentName);
                            intent.putExtra("extra_pkgname", getPackageName());
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (DeviceInfo.isMeizu()) {
                            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("packageName", "com.galdelio.sszq.common");
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (DeviceInfo.isHuawei()) {
                            //华为
                            try {
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager" +
                                        ".ui.SSZQMainActivity");
                                intent.setComponent(comp);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Uri packageURI = Uri.parse("package:com.galdelio.sszq.common");
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            if (mediaRecorder == null) {
                mediaRecorder = MediaRecorderController.getInstance();
            }
            if (audioQuestion != null) {
                recordingText.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        viewPager.setCurrentItem(audioPageIndex);
                    }
                });

                deleteRecordButton.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (findRecordedFile() != null) {
                            confirmDeleteRecord();
                        }
                    }
                });

                recordButton.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        toggleRecording();
                    }
                });

                playRecordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pressing play during a recording pauses it and saves the answer first,
                        // and any fragment playback is stopped before the panel's file plays.
                        if (isAudioPlaying) {
                            stopAudioPlayback();
                        } else {
                            if (mediaRecorder != null && mediaRecorder.getStatus() == MediaRecorderController.Status.STATUS_START) {
                                mediaRecorder.pauseRecording();
                                saveAudioAnswer(true);
                            }
                            //停止其他地方播放
                            if (!TextUtils.isEmpty(playingAudioKey)) {
                                resetAudioPlayback();
                                stopAudioPlayback();
                            }
                            File file = findRecordedFile();
                            playAudio(file);
                        }
                    }
                });
                recordSeconds = audioQuestion.getAudio_duration();
                recordTimeText.setText(formatDuration(recordSeconds));

                //初始化输出地址
                audioDir = "sszq/sounds/" + userActivity.getActivity_id();
                // Reuses the single .amr already in the folder so further recording continues the
                // same answer; otherwise a new name is made from the current time and the activity
                // id.
                if (RecordFileUtil.listAmrFiles(audioDir).size() == 1) {
                    audioFileName = RecordFileUtil.listAmrFiles(audioDir).get(0).getName();
                } else {
                    audioFileName = "android_audio_" + System.currentTimeMillis() + "_" +
                            userActivity.getActivity_id() + ".amr";
                }

                // Initialised only while the recorder reports not ready, so an existing recorder
                // session is not reset by another set-up call.
                if (mediaRecorder.getStatus() == MediaRecorderController.Status.STATUS_NO_READY) {
                    mediaRecorder.init(audioDir, audioFileName);
                }
                updateRecordButtons();
            }
        }
    }

    /**
     * Toggles recording. When running, it saves the answer, pauses, stops the timer and enables
     * play and delete. Otherwise it stops panel and fragment playback, sets the recorder up again
     * if not ready, starts recording and the timer, and disables delete.
     */
    private void toggleRecording() {
        if (mediaRecorder.getStatus() == MediaRecorderController.Status.STATUS_START) {
            saveAudioAnswer(true);
            mediaRecorder.pauseRecording();

            //停止计时
            toggleRecordTimer(true);

            if (recordingText.getVisibility() != View.GONE) {
                recordingText.setVisibility(View.GONE);
            }

            recordTipText.setText(R.string.record_pause);
            playRecordButton.setBackgroundResource(R.drawable.bt_play);
            recordButton.setBackgroundResource(R.drawable.bt_start_record);
            deleteRecordButton.setBackgroundResource(R.drawable.bt_delete);
        } else {
            //开始录音，停止播放
            if (mediaPlayer.isPlaying()) {
                stopAudioPlayback();
            }
            //停止其他地方播放
            if (!TextUtils.isEmpty(playingAudioKey)) {
                resetAudioPlayback();
                playingAudioKey = null;
            }

            if (mediaRecorder.getStatus() == MediaRecorderController.Status.STATUS_NO_READY) {
                setupRecorder();
            }
            mediaRecorder.startRecording();

            //录音时，计时器开启
            toggleRecordTimer(false);

            recordTipText.setText(R.string.recording);
            if (recordingText.getVisibility() != View.VISIBLE) {
                recordingText.setVisibility(View.VISIBLE);
            }
            playRecordButton.setBackgroundResource(R.drawable.bt_play);
            recordButton.setBackgroundResource(R.drawable.bt_pause_record);
            deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
        }
    }

    /**
     * A POI-finding task opens the new-store screen instead of grabbing; offline tasks are grabbed
     * through the API here and online ones through the subclass's grabOnline.
     */
    protected void grabActivity() {
        if("find_poi".equals(userActivity.getTask_flag())){
            Intent intent = new Intent();
            intent.setAction("NewStorePositionActivity");
            intent.putExtra("activity_id", userActivity.getActivity_id());
            startActivity(intent);
            finish();
        }else {
            loadingDialog.show();
            if (userActivity.getType().equals("offline")) {
                UserActivityApi.getInstance().grabUserActivity(userActivity.getActivity_id(), new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((ErrorInfo) o);
                    }

                    @Override
                    public void onCompleted() {
                        // Runs after onNext has handled the response and refreshes the status area
                        // from the possibly updated userActivity.
                        updateProgressOrStatus();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        NetworkManager.handleNetworkError(e, activity, null, false);
                    }

                    public void handleResult(ErrorInfo errorInfo) {
                        if (errorInfo.getType().equals("success")) {
                            userActivity = (UserActivity) errorInfo.object;
                            showGrabResult(true);
                        } else {
                            showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                            boolean result = NetworkManager.handleAuthError(context, errorInfo);
                            if (!result) {
                                // For these error types the prompt offers to keep grabbing from
                                // the offline list; the can-not-grab prompt message goes there
                                // directly; any other failure only shows the toast.
                                if (errorInfo.getType().equals("activity_grabbed") || errorInfo.getType().equals("activity_timeout") || errorInfo.getType().equals("task_limit_out") || errorInfo.getType().equals("task_deleted") || errorInfo.getType().equals("activity_paused")) {
                                    DialogUtils.showPromptDialog(context, R.drawable.bg_fail, null, getString(R.string.activity_grabbed), null, getString(R.string.go_on_grab), false, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            if (msg.what == MSG_RIGHT_BUTTON) {
                                                openOfflineUngrabList();
                                            }
                                        }
                                    });
                                } else if (errorInfo.getPromptMsg(context).equals(getString(R.string.can_not_grab_the_ua))) {
                                    openOfflineUngrabList();
                                }
                            }
                        }
                    }
                });
            } else {
                grabOnline();
            }
        }
    }

    protected abstract void grabOnline();

    /**
     * Finishes every open screen before opening the offline list of tasks not yet grabbed.
     */
    private void openOfflineUngrabList() {
        SSZQBaseApplication.finishAllActivities();
        Intent intent = new Intent();
        intent.setAction("UnGrabUAListActivity");
        intent.putExtra("uaType", "offline");
        startActivity(intent);
    }

    /**
     * After a grab, an unfinished training paper must come first: confirming clears the fragments
     * and runs loadData again, which now loads the training paper because isPreview is false.
     * Otherwise it shows success, for offline tasks with whole hours left until the end time: 30 h
     * 20 min left gives 30. Left reopens the list of ungrabbed tasks of the same type, and right
     * returns result code 5 with the activity id.
     */
    private void showGrabResult(boolean isOffline) {
        loadingDialog.dismiss();
        if (userActivity.isHas_training_paper() && !userActivity.isTraining_paper_completed()) {
            DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, Integer.valueOf(R.string.need_answer_training_questions), null, getString(R.string.start_training), false, true, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_RIGHT_BUTTON) {
                        isPreview = false;
                        shareImage.setVisibility(View.GONE);
                        answeringRightLayout.setVisibility(View.VISIBLE);
                        fragments.clear();
                        loadData();
                        viewPager.setCurrentItem(0);
                    }
                }
            });
        } else {
            String content;
            if (isOffline) {
                int share_sign_limit = (int) ((DateUtils.parseToMillis(userActivity.getEnd_time()) - SSZQBaseApplication.lastSyncTime) / 1000 / 3600);
                content = getString(R.string.grab_offline_success, share_sign_limit);
            } else {
                content = getString(R.string.grab_online_success);
            }
            DialogUtils.showPromptDialog(context, R.drawable.bg_success, null, content, getString(R.string.go_on_grab), getString(R.string.i_know), false, true, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_LEFT_BUTTON) {
                        Intent intent = new Intent();
                        intent.setAction("UnGrabUAListActivity");
                        if (userActivity.getType().equals("offline")) {
                            intent.putExtra("uaType", "offline");
                        } else {
                            intent.putExtra("uaType", "online");
                        }
                        SSZQBaseApplication.finishAllActivities();
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("activity_id", userActivity.getActivity_id());
                        setResult(5, intent);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread and acts only while the resumed flag is true, so a push that arrives
     * in the background is ignored and not handled later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if (event != null && resumed) {
            if (event.getType().equals("grab_success")) {
                //抓取成功
                requestGrab();
            } else if (event.getType().equals("grab_failed")) {
                grabRequested = true;
                loadingDialog.dismiss();
                showToast2(event.getMessage().getContent(), Toast.LENGTH_SHORT);
            }
        }

    }

    /**
     * Runs on a background thread; only price-question progress produces a non-immediate progress
     * broadcast, and the screen's own location events are ignored here by type.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onOtherEvent(OtherEvent event) {
        if (event != null) {
            String type = event.getType();
            if (type.equals("upload_price_question_progress")) {
                Intent intent = new Intent();
                intent.setAction("updateProgress");
                intent.putExtra("activity_id", userActivity.getActivity_id());
                intent.putExtra("type", 1);
                intent.putExtra("isAtOnce", false);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Every question event marks the answers as changed. Starting a redo on an audio page wipes
     * the old recording: it clears the answer, deletes the temp and amr folders, picks a new file
     * name and resets the recorder. Commit and unCommit refresh progress, buttons and the
     * operation button, then check completion.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuestionEvent(QuestionEvent event) {
        if (event != null && userActivity != null) {
            hasUnsavedAnswer = true;
            if (event.getType().equals("startRedo") && currentQuestion.getType().equals("audio")) {
                //重做录音题，清空之前的录音并使用新的文件名
                recordButton.setEnabled(true);
                deleteRecordButton.setEnabled(true);
                audioQuestion.setAudio_answer("");
                audioQuestion.setAudio_duration(0);
                audioQuestion.setAnswer(false);
                FileUtil.deleteDir(new File(Environment.getExternalStorageDirectory() + "/" + audioDir + "/temp/"));
                FileUtil.deleteDir(new File(Environment.getExternalStorageDirectory() + "/" + audioDir + "/amr/"));
                recordTimeText.setText(formatDuration(0));
                audioFileName = "android_audio_" + System.currentTimeMillis() + "_" + userActivity.getActivity_id() + ".amr";
                mediaRecorder.reset(audioDir, audioFileName);
                updateRecordButtons();
            } else if (event.getType().equals("commit") || event.getType().equals("unCommit")) {
                // The progress bar is only redrawn while the activity status is "answering".
                if ((userActivity.getStatus().equals("answering") || userActivity.getStatus().equals("redo"))
                        && userActivity.getStatus().equals("answering")) {
                    updateAnsweredProgress();
                }
                updateBottomButtons();
                updateOperationButton();
                if (event.getType().equals("commit") || event.getType().equals("unCommit")) {
                    int answeredCount = 0;
                    int needAnswerCount = 0;
                    for (Question question : paper.getQuestions()) {
                        if (question.isAnswer()) {
                            answeredCount++;
                        }
                        if (question.isNeedAnswer()) {
                            needAnswerCount++;
                        }
                    }
                    // Counts answered and needing-answer questions separately and compares the
                    // totals, so 5 of 5 records the end time. It is written to the stored row by
                    // id through a separate object that carries only that field.
                    if (answeredCount == needAnswerCount) {
                        //全部作答完，记录答题结束时间
                        userActivity.setEnd_answer_time(SSZQBaseApplication.lastSyncTime);
                        UserActivity tempUserActivity = new UserActivity();
                        tempUserActivity.setEnd_answer_time(SSZQBaseApplication.lastSyncTime);
                        tempUserActivity.update(userActivity.getId());
                    }
                }
            }
        }
    }

    /**
     * Fragments that play audio register one of these so the activity can reset their playback
     * state.
     */
    public interface Cleanup {
        void cleanup();
    }

    /**
     * Creates the list on first use; adding the same object twice registers it twice, so its
     * cleanup then runs twice.
     */
    public void addTouchListener(Cleanup cleanupFragment) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(cleanupFragment);
    }

    /**
     * 删除音频播放的清理监听
     */
    public void removeTouchListener(Cleanup cleanupFragment) {
        // Removes one registration, the first equal one, and does nothing before any listener was
        // added.
        if (listeners != null) {
            listeners.remove(cleanupFragment);
        }
    }

    /**
     * Creates the player once, along with the sensor and audio services. Its completion listener
     * restores the panel and calls resetAudioPlayback so fragments clear their state. Until this
     * runs, onResume registers no proximity listener.
     */
    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    isAudioPlaying = false;
                    recordTipText.setText(R.string.click_record);
                    if (findRecordedFile() != null) {
                        playRecordButton.setBackgroundResource(R.drawable.bt_play);
                    } else {
                        playRecordButton.setBackgroundResource(R.drawable.bt_un_play);
                    }
                    if (!isPreview && (userActivity.getStatus().equals("answering") || (currentQuestion.getStatus().equals("redo") && currentQuestion.isStartRedo()))) {
                        recordButton.setBackgroundResource(R.drawable.bt_start_record);
                        if (findRecordedFile() != null) {
                            deleteRecordButton.setBackgroundResource(R.drawable.bt_delete);
                        } else {
                            deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
                        }
                    } else {
                        recordButton.setBackgroundResource(R.drawable.bt_un_record);
                        deleteRecordButton.setBackgroundResource(R.drawable.bt_un_delete);
                    }
                    recordTipText.setText(R.string.click_go_on_record);
                    resetAudioPlayback();
                }
            });
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // The device may have no proximity sensor, in which case this is null and
            // onSensorChanged does nothing.
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
    }
}
