/*
 * Drives the detail screen for one task that a user can grab, answer, upload or have reviewed, and
 * routes the user from it to the answer, order, store-search, binding, settings and schedule
 * screens. onResume takes the task from the local database cache, from a JSON copy kept in
 * preferences, or from the network through grabUA. Each successful load stores the task in
 * userActivity and calls refreshViews, which sets the status banner, reward, schedule, bottom
 * buttons, audio, PDF and video panels. Fields such as uaType, activityId, selectedSchedule,
 * answerState and timedOut carry state between these steps, so a load must finish before the
 * bottom buttons act. Subclasses supply navigation, account binding, online grabbing, status
 * reset, distance and sharing.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.listener.SimpleTextWatcher;
import com.galdelio.common.util.DeviceStateChecker;
import com.galdelio.common.util.MathUtils;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.common.util.StringUtils;
import com.galdelio.common.view.InScrollViewListView;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapter.CommentAdapter;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.entities.Comment;
import com.galdelio.sszq.common.entities.DescriptionVideo;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.ResourceFile;
import com.galdelio.sszq.common.entities.TimeSchedule;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.eventBus.MsgEvent;
import com.galdelio.sszq.common.entities.eventBus.UAEvent;
import com.galdelio.sszq.common.network.ApiClient;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.preferences.DateUtils;
import com.galdelio.sszq.common.preferences.FileOpener;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.litepal.crud.DataSupport;

import rx.Subscriber;

/**
 * Implements SensorEventListener so the proximity sensor can switch audio routing while this
 * screen is resumed. Implements OnLayoutChangeListener so that a large growth of the root view's
 * bottom edge closes the comment input and brings back the bottom buttons.
 */
public abstract class SSZQUADetailActivity extends SSZQBaseActivity implements SensorEventListener, View.OnLayoutChangeListener {

    /**
     * Intent extra holding one of the UA_TYPE_ values below; readIntent falls back to
     * UA_TYPE_OFFLINE when the extra is absent.
     */
    public static final String EXTRA_UA_TYPE = "uAType";

    /**
     * uaType picks the request grabUA sends: 6 uses the order-task detail, 0, 2 and 3 use the
     * user-activity detail, and 1 uses the template detail, while 4, 5 and 7 match no branch and
     * send nothing. Comments load only for 0 and 2. onActivityResult turns 0 into 2 and 1 into 3
     * after an answer is started.
     */
    public static final int UA_TYPE_OFFLINE = 0;
    public static final int UA_TYPE_ONLINE = 1;
    public static final int UA_TYPE_PAID = 2;
    public static final int UA_TYPE_ANSWER = 3;
    public static final int UA_TYPE_REVIEW = 4;
    public static final int UA_TYPE_TRAINING = 5;
    public static final int UA_TYPE_GRABBED = 6;
    public static final int UA_TYPE_TIMEOUT = 7;


    protected static final int STATE_DEFAULT = 0;
    protected static final int STATE_STARTED = 1;
    protected static final int STATE_PENDING = 2;


    protected TextView headerLeftButton;
    protected TextView headerRightButton;
    protected TextView headerTitle;

    protected TextView restrictionText;

    protected TextView titleText;
    protected TextView rewardText;
    protected TextView rewardUnitText;
    protected TextView poiNameText;
    protected TextView addressText;
    protected TextView descriptionText;
    protected ImageView promptImage;
    protected TextView leftBottomButton;
    protected TextView rightBottomButton;

    protected RelativeLayout navigationLayout;
    protected LinearLayout rewardLayout;
    protected LinearLayout buttonsLayout;
    protected LinearLayout noInternetLayout;

    protected ImageView maskImage;

    protected List<Comment> comments;

    protected InScrollViewListView commentListView;
    protected TextView commentCountText;
    protected TextView setCommentText;
    protected RelativeLayout setCommentLayout;
    protected EditText commentEdit;
    protected TextView sendText;
    protected ScrollView scrollView;

    protected ImageView commentLine;


    protected LinearLayout tallyLayout;
    protected TextView timeText;
    protected TextView seeMoreTimesText;
    protected ImageView tallyLine;

    /**
     * Result of getScheduleState for selectedSchedule, set only inside updateButtons for an
     * "answering" task: 0 not started, 1 ended, 2 in progress. It stays -1 until then, and
     * onBottomRightClick treats -1 like 2 and opens the answer screen.
     */
    protected int answerState = -1;


    protected RelativeLayout restrictionLayout;

    protected LinearLayout audioPlayLayout;
    protected RelativeLayout audioBgLayout;
    protected SimpleDraweeView audioImage;
    protected TextView audioDurationText;

    protected RelativeLayout pdfDownloadLayout;
    protected TextView fileNameText;
    protected TextView fileSizeText;
    protected TextView reviewTrainingText;

    protected TextView promptText;

    protected SimpleDraweeView videoImage;
    protected TextView durationText;
    protected RelativeLayout playVideoLayout;


    protected MediaPlayer mediaPlayer;
    protected SensorManager sensorManager;
    protected Sensor proximitySensor;
    protected AudioManager audioManager;


    protected InputMethodManager inputMethodManager;
    protected CommentAdapter commentAdapter;
    protected Handler handler;


    protected int uaType;
    protected String activityId;
    protected String activityStatus;
    protected String updateTime;
    protected UserActivity userActivity;
    /**
     * Paid flag passed in by the caller; onResume keeps a cached record of a non-opening task only
     * when both its status and this flag still match.
     */
    protected boolean paid;

    /**
     * Guard for grabOnline: it is set before the grabbed-result request and reset only when that
     * request errors or returns a failure. It stays set after a success, so later "grab_success"
     * events do nothing.
     */
    protected boolean grabbing;
    /**
     * When set, the next onResume clears it and skips reloading, and refresh does nothing while it
     * is set.
     */
    protected boolean skipNextRefresh;
    protected boolean reviewShown;
    /**
     * Set by updateStatusView and getAnswerTimeText, then read by updateButtons to hide the whole
     * button row. This is why status must be rendered before the buttons.
     */
    protected boolean timedOut;
    /**
     * Either today's entry from the task's time schedules or a schedule built from the permission
     * answer window, chosen in refreshViews. updateButtons and performGotoAnswer use it to decide
     * whether answering is allowed now. It keeps its old value when no schedule matches today.
     */
    protected TimeSchedule selectedSchedule;

    /**
     * First resource file of type application/pdf found by refreshViews; the download panel's
     * click handler does nothing while it is null.
     */
    protected ResourceFile pdfResourceFile;


    /**
     * True until the first successful detail load in grabUA. It is passed to network error
     * handling and gates the get-money prompt in updateButtons, so that prompt appears only on the
     * first render.
     */
    protected boolean firstLoad = true;


    /**
     * Receives task events on the main thread. "updateOnlineUAId" switches the screen to answer
     * mode with the new activity id but does not reload; the next reload uses that id. "updateUA"
     * reloads only while the screen is resumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUAEvent(UAEvent uaEvent) {
        if (uaEvent == null) {
            return;
        }

        if (uaEvent.getType().equals("updateOnlineUAId")) {
            uaType = UA_TYPE_ANSWER;
            activityId = uaEvent.getUserActivity().getActivity_id();

        } else if (uaEvent.getType().equals("updateUA") && resumed) {
            grabUA();
        }
    }

    /**
     * Receives message events on the main thread: a new queue message lights the message dot when
     * resumed, a grab success fetches the grabbed result, and a grab failure shows the server
     * text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent msgEvent) {
        if (msgEvent == null) {
            return;
        }

        if (msgEvent.getType().equals("new_mq_msg")) {
            if (resumed) {
                messageDot.setVisibility(View.VISIBLE);
            }

        } else if (msgEvent.getType().equals("grab_success")) {
            // Runs even when the screen is not resumed; grabOnline then refreshes silently instead
            // of showing its success dialog.
            grabOnline();

        } else if (msgEvent.getType().equals("grab_failed")) {
            if (resumed) {
                // Setting the guard here makes grabOnline ignore any later "grab_success" event
                // for this screen.
                grabbing = true;
                loadingDialog.dismiss();
                showToast2(msgEvent.getMessage().getContent(), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Reads the launch extras, with defaults of false for isPaid and UA_TYPE_OFFLINE for the type.
     * It creates the non-cancelable loading dialog that the load, grab and upload paths share, and
     * looks up the system services used later. It registers on EventBus, which onDestroy undoes.
     */
    @Override
    public void readIntent() {
        activityId = getIntent().getStringExtra("activity_id");
        activityStatus = getIntent().getStringExtra("status");
        updateTime = getIntent().getStringExtra("updateTime");
        paid = getIntent().getBooleanExtra("isPaid", false);
        uaType = getIntent().getIntExtra(EXTRA_UA_TYPE, UA_TYPE_OFFLINE);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a proximity sensor; onSensorChanged
        // checks for that before reading the range.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        EventBus.getDefault().register(this);
    }

    /**
     * Binds the views and wires the click handlers. Most handlers read userActivity, which stays
     * null until onResume or a network load fills it, so they only work after a successful load.
     * The tally click is the one handler that checks for null, and it closes the screen in that
     * case.
     */
    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_ua_detail);

        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);

        headerLeftButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        headerLeftButton.setBackgroundResource(R.drawable.button_back_dark);
        headerLeftButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        headerRightButton = (TextView) findViewById(R.id.tvDefaultHeaderRight);
        // The share button appears only when the package name equals one of the two values checked
        // here; for any other package the header's right button is hidden.
        if (getPackageName().equals("com.galdelio.shunshouzhuanqian") || getPackageName().equals("com.galdelio.shunshouzhuanqian_pro")) {
            headerRightButton.setBackgroundResource(R.drawable.button_share);
            headerRightButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    share();
                }
            });
        } else {
            headerRightButton.setVisibility(View.GONE);

        }
        headerTitle = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        headerTitle.setText(getString(R.string.ua_detail));


        restrictionText = (TextView) findViewById(R.id.tvUARestriction);
        titleText = (TextView) findViewById(R.id.tvFirst);
        rewardText = (TextView) findViewById(R.id.tvReward);
        rewardUnitText = (TextView) findViewById(R.id.tvRewardUnit);
        poiNameText = (TextView) findViewById(R.id.tvPoiName);
        addressText = (TextView) findViewById(R.id.tvAddress);
        descriptionText = (TextView) findViewById(R.id.tvStrategyMakeMoney);
        promptImage = (ImageView) findViewById(R.id.ivPromptImg);
        leftBottomButton = (TextView) findViewById(R.id.tvLeftBottom);
        leftBottomButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The left button always opens the answer screen in preview mode. gotoAnswer(true)
                // skips the training gate and the distance check.
                gotoAnswer(true);
            }
        });
        rightBottomButton = (TextView) findViewById(R.id.tvRightBottom);
        rightBottomButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onBottomRightClick();
            }
        });
        navigationLayout = (RelativeLayout) findViewById(R.id.rlToNavigation);
        navigationLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                navigate();
            }
        });
        rewardLayout = (LinearLayout) findViewById(R.id.llReward);
        buttonsLayout = (LinearLayout) findViewById(R.id.llBtns);
        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setBackgroundResource(R.color.bg_dark_gray);
        // Tapping the no-internet overlay retries the detail load through grabUA.
        noInternetLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                grabUA();
            }
        });
        maskImage = (ImageView) findViewById(R.id.ivMask);

        commentListView = (InScrollViewListView) findViewById(R.id.lvComments);
        commentListView.setFocusable(false);
        commentCountText = (TextView) findViewById(R.id.tvCommentCount);
        setCommentText = (TextView) findViewById(R.id.tvSetComment);
        setCommentLayout = (RelativeLayout) findViewById(R.id.rlSetComment);
        commentEdit = (EditText) findViewById(R.id.etComment);
        // Switches the send button between its disabled and enabled look based on the trimmed
        // text. sendText is assigned a few lines below, which is fine because the watcher fires
        // only on later edits.
        commentEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(commentEdit.getText().toString().trim())) {
                    sendText.setBackgroundResource(R.drawable.button_send_comment0);
                    sendText.setTextColor(ContextCompat.getColor(context, R.color.text_light_gray));
                } else {
                    sendText.setBackgroundResource(R.drawable.button_send_comment1);
                    sendText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                }
            }
        });
        sendText = (TextView) findViewById(R.id.tvSend);
        sendText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Only an empty raw string is rejected here; the trimmed check above affects the
                // button's look only.
                String comment = commentEdit.getText().toString();
                if (!TextUtils.isEmpty(comment)) {
                    sendComment(comment);
                }
            }
        });
        setCommentText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Commenting requires a third-party account id on the current user. Without one
                // the subclass's gotoBindAccount runs and the input stays hidden.
                if (TextUtils.isEmpty(SSZQBaseApplication.getCurrentUser().getThird_party_account_id())) {
                    gotoBindAccount();
                } else {
                    showCommentInput();
                }
            }
        });
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // onLayoutChange watches the root layout to close the comment input when its bottom edge
        // grows by more than 300 px.
        findViewById(R.id.rlMain).addOnLayoutChangeListener(this);

        commentLine = (ImageView) findViewById(R.id.ivLine);


        customerServiceLayout = (RelativeLayout) findViewById(R.id.rlCS);
        customerServiceLayout.setVisibility(View.GONE);

        messageDot = (ImageView) findViewById(R.id.ivHintCS);

        // Opens the schedule screen with isTally true when the task has a permission start time,
        // otherwise false, and passes the whole time-schedule list.
        tallyLayout = (LinearLayout) findViewById(R.id.llTally);
        tallyLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (userActivity == null) {
                    finish();
                    return;
                }
                Intent intent = new Intent(context, TallyPlanActivity.class);
                if (TextUtils.isEmpty(userActivity.getPermission_start_answer_time())) {
                    intent.putExtra("isTally", false);
                } else {
                    intent.putExtra("isTally", true);
                }
                intent.putParcelableArrayListExtra("timeSchedules", (ArrayList<? extends Parcelable>) userActivity.getTime_schedules());
                startActivity(intent);
            }
        });

        tallyLine = (ImageView) findViewById(R.id.ivTallyLine);
        timeText = (TextView) findViewById(R.id.tvTime);
        seeMoreTimesText = (TextView) findViewById(R.id.tvSeeMoreTimes);


        restrictionLayout = (RelativeLayout) findViewById(R.id.rlUARestriction);


        audioPlayLayout = (LinearLayout) findViewById(R.id.llAudioPlay);
        audioBgLayout = (RelativeLayout) findViewById(R.id.rlAudioBg);
        audioImage = (SimpleDraweeView) findViewById(R.id.sdAudio);
        audioDurationText = (TextView) findViewById(R.id.tvAudioDuration);


        pdfDownloadLayout = (RelativeLayout) findViewById(R.id.rlPDFDownload);
        pdfDownloadLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (pdfResourceFile != null) {
                    downloadPdf(pdfResourceFile);
                }
            }
        });
        fileNameText = (TextView) findViewById(R.id.tvFileName);
        fileSizeText = (TextView) findViewById(R.id.tvFileSize);
        reviewTrainingText = (TextView) findViewById(R.id.tvReviewTraining);
        // Opens the answer screen in training-preview mode. The task is first written to the local
        // database if absent, because the answer screen receives only the activity id.
        reviewTrainingText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                loadingDialog.show();

                // A Handler created with no arguments on the main thread delivers handleMessage on
                // the main thread, so the screen can be started from there after the background
                // save.
                final Handler previewTrainingHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        loadingDialog.dismiss();
                        Intent intent = new Intent("AnswerActivity");
                        intent.putExtra("activity_id", userActivity.getActivity_id());
                        intent.putExtra("isPreview", true);
                        intent.putExtra("isPreviewTraining", true);
                        startActivityForResult(intent, 4);
                    }
                };

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The database lookup and save run on a worker thread. The message is sent
                        // only after the save, so the record exists when the answer screen opens.
                        if (!DataSupport.isExist(UserActivity.class, "activity_id=?", userActivity.getActivity_id())) {
                            ActivityStore.getInstance().saveActivity(userActivity);
                        }
                        previewTrainingHandler.sendEmptyMessage(1);
                    }
                }).start();
            }
        });


        promptText = (TextView) findViewById(R.id.tvPrompt);


        videoImage = (SimpleDraweeView) findViewById(R.id.sdVideo);
        durationText = (TextView) findViewById(R.id.tvDuration);
        playVideoLayout = (RelativeLayout) findViewById(R.id.rlPlayVideo);
        // Plays the description video at once on Wi-Fi. Otherwise it asks first, and only message
        // 2, which comes from the confirm button, starts playback.
        playVideoLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (DeviceStateChecker.isWifiEnabled2(context)) {
                    String url = ImageUrls.getUrl(userActivity.getDescription_video().getVideo_key());
                    startPlayVideo(url);
                } else {
                    DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null,
                            getString(R.string.connect_not_wifi),
                            getString(R.string.cancel), getString(R.string.confirm), true, true, new Handler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    if (msg.what == 2) {
                                        String url = ImageUrls.getUrl(userActivity.getDescription_video().getVideo_key());
                                        startPlayVideo(url);
                                    }
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Plays through the server's video endpoint: the resource URL is appended as the url query
     * parameter of NetworkManager's base URL plus "video".
     */
    private void startPlayVideo(String url) {
        Intent intent = new Intent(this, PlayVideoActivity.class);
        intent.putExtra("url", NetworkManager.getBaseUrl() + "video?url=" + url);
        startActivity(intent);
    }

    /**
     * Creates the comment list and adapter once. sendComment and loadComments change this same
     * list in place and notify the adapter, so the list object must not be replaced.
     */
    @Override
    public void loadData() {
        comments = new ArrayList<>();
        commentAdapter = new CommentAdapter(this, comments);
        commentListView.setAdapter(commentAdapter);
    }


    /**
     * Registers the proximity listener, starts a server time fetch if no time has been synced, and
     * reloads the task unless skipNextRefresh was set. The reload uses, in order: a database
     * record, a JSON copy in preferences, or the network. The loading dialog is shown before any
     * of these and is dismissed by whichever path finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (sensorManager != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Most time calculations here compare against lastSyncTime, so a zero value would make
        // every schedule look already started and every end time look far away.
        if (SSZQBaseApplication.lastSyncTime == 0L) {
            SSZQBaseApplication.fetchServerTime((Handler) null);
        }
        if (skipNextRefresh) {
            skipNextRefresh = false;
        } else {
            // Message 1 means the cached task in userActivity is usable: render it, load comments
            // and close the dialog. Message 2 means the cache was deleted, so refresh goes to the
            // network and grabUA later closes the dialog.
            final Handler resultHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        refreshViews();
                        loadComments();
                        loadingDialog.dismiss();
                    } else if (msg.what == 2) {
                        refresh();
                    }
                }
            };

            loadingDialog.show();
            // Only status, update time and paid are read here, so this partial record is used just
            // to judge freshness; the full record is loaded through ActivityStore when it is kept.
            final UserActivity cachedActivity = DataSupport.select("status", "update_time", "paid").where("activity_id=?", activityId).findLast(UserActivity.class);
            if (cachedActivity != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Decision table: a null intent status always drops the cache. An
                        // "opening" task is kept only if its update time equals the one passed in.
                        // Any other status is kept only if both status and paid match. Example:
                        // the intent says "passed" and paid, but the cache holds "submit", so the
                        // record is deleted and message 2 triggers a network load.
                        if (activityStatus != null) {
                            if ("opening".equals(activityStatus)) {
                                if (cachedActivity.getUpdate_time().equals(updateTime)) {
                                    userActivity = ActivityStore.getInstance().getActivity(activityId);
                                    resultHandler.sendEmptyMessage(1);
                                } else {
                                    ActivityStore.getInstance().deleteActivity(activityId);
                                    resultHandler.sendEmptyMessage(2);
                                }
                            } else if (cachedActivity.getStatus().equals(activityStatus) && cachedActivity.isPaid() == paid) {
                                userActivity = ActivityStore.getInstance().getActivity(activityId);
                                resultHandler.sendEmptyMessage(1);
                            } else {
                                ActivityStore.getInstance().deleteActivity(activityId);
                                resultHandler.sendEmptyMessage(2);
                            }
                        } else {
                            ActivityStore.getInstance().deleteActivity(activityId);
                            resultHandler.sendEmptyMessage(2);
                        }
                    }
                }).start();

            } else if (SpUtils.contains2(activityId)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String json = SpUtils.getString2(activityId, null);
                        userActivity = NetworkManager.getGson().fromJson(json, UserActivity.class);
                        ActivityStore.getInstance().saveActivity(userActivity);
                        SpUtils.remove2(activityId);

                        resultHandler.sendEmptyMessage(1);
                    }
                }).start();


            } else { //没有缓存
                // No local copy exists, so the detail and comments are fetched over the network.
                refresh();
            }
        }
    }


    /**
     * Skips the reload while skipNextRefresh is set or when there is no activity id. Otherwise it
     * fetches the detail and, for offline and paid types only, the comments.
     */
    private void refresh() {
        if (!skipNextRefresh && !TextUtils.isEmpty(activityId)) {

            grabUA();
            loadComments();

        }
    }

    /**
     * Hides the keyboard, rewinds any playing description audio without releasing the player so
     * toggleAudio can start it again, and stops proximity updates while the screen is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.rlMain).getWindowToken(), 0);


        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
                // After stop() a MediaPlayer must be prepared again before it can start; prepare()
                // here is synchronous and blocks until the source is ready or an IOException is
                // thrown.
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Pairs with the EventBus registration in readIntent and frees the player. The field is nulled
     * so toggleAudio does nothing if called later.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }


    /**
     * Handles the right bottom button, whose label updateButtons set from the task status. It
     * requires userActivity to be loaded. Opening tasks are grabbed or started by task flag.
     * Passed but unpaid tasks lead to payout setup. Every other status goes through the schedule
     * state in answerState.
     */
    private void onBottomRightClick() {
        if ("opening".equals(userActivity.getStatus())) {
            if ("find_poi".equals(userActivity.getTask_flag())) { //寻找新店模板
                // Store-search tasks are saved locally on a worker thread first, because the next
                // screen is given only the activity id.
                final Handler poiHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        loadingDialog.dismiss();
                        Intent intent = new Intent("NewStorePositionActivity");
                        intent.putExtra("activity_id", userActivity.getActivity_id());
                        startActivity(intent);
                    }
                };

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityStore.getInstance().saveActivity(userActivity);
                        poiHandler.sendEmptyMessage(0);
                    }
                }).start();
            } else if ("order".equals(userActivity.getTask_flag())) { //线下订单模板
                // Order tasks go to the order screen with the current update time, and nothing is
                // grabbed here.
                Intent intent = new Intent("OrderTaskActivity");
                intent.putExtra("activity_id", userActivity.getActivity_id());
                intent.putExtra("updateTime", userActivity.getUpdate_time());
                startActivity(intent);
            } else {  //线下普通模板
                grabOfflineUA();
            }

        } else if (userActivity.getStatus().equals("passed") && !userActivity.isPaid()) {
            // Which screen handles payout setup depends on the package name: the two checked
            // packages use the binding screen, any other uses settings.
            Intent intent = new Intent();
            if (getPackageName().equals("com.galdelio.shunshouzhuanqian") || getPackageName().equals("com.galdelio.shunshouzhuanqian_pro")) {
                intent.setAction("BindingActivity");
            } else {
                intent.setAction("SettingActivity");
            }
            startActivity(intent);
        } else {
            // -1 (no schedule evaluated) and 2 (inside the window) open the answer screen. 0
            // (window not started) shows the not-in-time prompt. 1 (window ended) uploads only for
            // an answering task whose button reads "upload answer", and shows the prompt
            // otherwise.
            switch (answerState) {
                case -1:
                    gotoAnswer(false);
                    break;
                case 0:
                    showNotInAnswerTime();
                    break;
                case 1:
                    if (userActivity.getStatus().equals("answering")) {

                        // The button label is the only record here that updateButtons found the
                        // answers finished locally, so changing that label text changes this
                        // decision.
                        if (rightBottomButton.getText().equals(getString(R.string.upload_answer))) {
                            uploadAnswer();
                        } else {
                            showNotInAnswerTime();
                        }
                    } else if (userActivity.getStatus().equals("redo")) {
                        showNotInAnswerTime();
                    }
                    break;
                case 2:
                    gotoAnswer(false);
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Tells the user they are outside the answer time. Message 1 opens a read-only preview and
     * message 2 opens the schedule screen with the same extras as the tally click.
     */
    private void showNotInAnswerTime() {
        DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.not_in_answer_time),
                getString(R.string.preview), getString(R.string.to_look), true, true, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.what == 1) {
                            gotoAnswer(true);
                        } else if (msg.what == 2) {
                            Intent intent = new Intent(context, TallyPlanActivity.class);
                            if (TextUtils.isEmpty(userActivity.getPermission_start_answer_time())) {
                                intent.putExtra("isTally", false);
                            } else {
                                intent.putExtra("isTally", true);
                            }
                            intent.putParcelableArrayListExtra("timeSchedules", (ArrayList<? extends Parcelable>) userActivity.getTime_schedules());
                            startActivity(intent);
                        }
                    }
                }
        );
    }

    /**
     * Posts a comment. On success the comment is added locally with the current user's nickname
     * instead of reloading from the server, and the count text, divider, scroll position, input
     * and keyboard are updated. Failures show the server prompt and go through auth handling.
     * Transport errors are only logged.
     */
    private void sendComment(final String commentContent) {
        UserActivityApi.getInstance().setComment(activityId, commentContent, new Subscriber() {
            @Override
            public void onCompleted() {

            }


            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
            }


            public void handleResult(ErrorInfo errorInfo) {
                if (errorInfo.getType().equals("success")) {
                    Comment comment = new Comment();
                    comment.setNickname(SSZQBaseApplication.getCurrentUser().getNickname());
                    comment.setContent(commentContent);
                    comments.add(comment);
                    commentAdapter.notifyDataSetChanged();
                    commentLine.setVisibility(View.VISIBLE);
                    commentCountText.setText(getString(R.string.comment_count, "" + comments.size()));

                    // FOCUS_UP scrolls the whole detail view back to its top after posting.
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    commentEdit.setText("");
                    inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.rlMain).getWindowToken(), 0);
                } else {
                    showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(context, errorInfo);
                }
            }
        });
    }


    /**
     * Only offline and paid types have comments. The server list replaces the shared list's
     * contents in place so the adapter keeps the same list. Example: 3 comments set the count text
     * with "3" and show the divider; 0 comments show the no-comment text and hide the divider.
     */
    private void loadComments() {
        if (uaType == UA_TYPE_OFFLINE || uaType == UA_TYPE_PAID) {
            UserActivityApi.getInstance().getComments(activityId, new Subscriber() {
                @Override
                public void onCompleted() {

                }


                @Override
                public void onError(Throwable e) {
                    // Only the error path closes the loading dialog here; on success the detail
                    // load or the cache path closes it.
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }

                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
                }


                public void handleResult(ErrorInfo errorInfo) {
                    if (errorInfo.getType().equals("success")) {
                        List<Comment> comments = (List<Comment>) errorInfo.object;
                        SSZQUADetailActivity.this.comments.clear();
                        SSZQUADetailActivity.this.comments.addAll(comments);

                        if (SSZQUADetailActivity.this.comments.size() > 0) {
                            commentLine.setVisibility(View.VISIBLE);
                            commentCountText.setText(getString(R.string.comment_count, "" + SSZQUADetailActivity.this.comments.size()));
                        } else {
                            commentLine.setVisibility(View.GONE);
                            commentCountText.setText(getString(R.string.no_comment));
                        }
                        commentAdapter.notifyDataSetChanged();
                        scrollView.smoothScrollTo(0, 20);
                    } else {
                        showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                        NetworkManager.handleAuthError(context, errorInfo);
                    }
                }
            });

        }
    }


    /**
     * Loads the task detail; it does not grab anything. The endpoint depends on uaType. Every
     * branch handles its result the same way: close the dialog, hide the offline overlay, and on
     * success store the task and its update time, render it and clear firstLoad. Types meaning the
     * task is grabbed, timed out, over limit, deleted or paused show a toast and close the screen.
     */
    private void grabUA() {
        loadingDialog.show();
        if (uaType == UA_TYPE_GRABBED) {
            UserActivityApi.getInstance().getOrderTaskDetail(activityId, new Subscriber() {
                @Override
                public void onCompleted() {

                }


                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    // The no-internet overlay is passed to the network error handler; tapping it
                    // calls this method again.
                    NetworkManager.handleNetworkError(e, activity, noInternetLayout, firstLoad);
                }

                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
                }


                public void handleResult(ErrorInfo errorInfo) {
                    loadingDialog.dismiss();
                    noInternetLayout.setVisibility(View.GONE);
                    if (errorInfo.getType().equals("success")) {
                        userActivity = (UserActivity) errorInfo.object;
                        updateTime = userActivity.getUpdate_time();
                        refreshViews();
                        firstLoad = false;
                    } else {
                        showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                        if (errorInfo.getType().equals("activity_grabbed")
                                || errorInfo.getType().equals("activity_timeout")
                                || errorInfo.getType().equals("task_limit_out")
                                || errorInfo.getType().equals("task_deleted")
                                || errorInfo.getType().equals("activity_paused")
                                ) {
                            finish();
                        } else {
                            NetworkManager.handleAuthError(context, errorInfo);
                        }
                    }
                }
            });

        } else if (uaType == UA_TYPE_OFFLINE || uaType == UA_TYPE_PAID || uaType == UA_TYPE_ANSWER) {
            UserActivityApi.getInstance().getUserActivityDetail(activityId, new Subscriber() {
                @Override
                public void onCompleted() {

                }


                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    NetworkManager.handleNetworkError(e, activity, noInternetLayout, firstLoad);
                }

                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
                }

                public void handleResult(ErrorInfo errorInfo) {
                    loadingDialog.dismiss();
                    noInternetLayout.setVisibility(View.GONE);
                    if (errorInfo.getType().equals("success")) {
                        userActivity = (UserActivity) errorInfo.object;
                        updateTime = userActivity.getUpdate_time();
                        refreshViews();
                        firstLoad = false;
                    } else {
                        showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                        if (errorInfo.getType().equals("activity_grabbed")
                                || errorInfo.getType().equals("activity_timeout")
                                || errorInfo.getType().equals("task_limit_out")
                                || errorInfo.getType().equals("task_deleted")
                                || errorInfo.getType().equals("activity_paused")
                                ) {
                            finish();
                        } else {
                            NetworkManager.handleAuthError(context, errorInfo);
                        }
                    }
                }
            });
        } else if (uaType == UA_TYPE_ONLINE) {
            // The online branch loads the template detail and also closes the screen when the
            // template id is invalid.
            UserActivityApi.getInstance().getUserActivityTemplateDetail(activityId, new Subscriber() {
                @Override
                public void onCompleted() {

                }


                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    NetworkManager.handleNetworkError(e, activity, noInternetLayout, firstLoad);
                }

                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
                }

                public void handleResult(ErrorInfo errorInfo) {
                    noInternetLayout.setVisibility(View.GONE);
                    loadingDialog.dismiss();


                    if (errorInfo.getType().equals("success")) {
                        userActivity = (UserActivity) errorInfo.object;
                        updateTime = userActivity.getUpdate_time();
                        refreshViews();
                        firstLoad = false;
                    } else {
                        showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                        NetworkManager.handleAuthError(context, errorInfo);
                        if (errorInfo.getType().equals("invalid_activity_template_id")
                                || errorInfo.getType().equals("activity_grabbed")
                                || errorInfo.getType().equals("activity_timeout")
                                || errorInfo.getType().equals("task_limit_out")
                                || errorInfo.getType().equals("task_deleted")
                                || errorInfo.getType().equals("activity_paused")
                                ) {
                            finish();
                        } else {
                            NetworkManager.handleAuthError(context, errorInfo);
                        }
                    }
                }
            });
        }
    }

    /**
     * Grabs the task from the bottom button. Offline tasks call the grab API here and online tasks
     * go to the subclass's grabOffline. For any other type the loading dialog is shown and no
     * request is sent.
     */
    private void grabOfflineUA() {
        loadingDialog.show();

        if (uaType == UA_TYPE_OFFLINE) { //线下普通模板
            UserActivityApi.getInstance().grabUserActivity(userActivity.getActivity_id(), new Subscriber() {

                @Override
                public void onCompleted() {

                }


                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    NetworkManager.handleNetworkError(e, activity, noInternetLayout, firstLoad);
                }

                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
                }

                public void handleResult(ErrorInfo errorInfo) {
                    loadingDialog.dismiss();
                    if (errorInfo.getType().equals("success")) {
                        userActivity = (UserActivity) errorInfo.object;
                        updateTime = userActivity.getUpdate_time();
                        // needTrainingCheck shows the training prompt and returns true when
                        // training is unfinished. In that case the success dialog is skipped and
                        // refreshViews is not called, even though userActivity already holds the
                        // grabbed task.
                        if (!needTrainingCheck()) {
                            String alertText;
                            // With no answer window and no schedules, the dialog shows whole hours
                            // left until the end time. Example: an end time 10.5 hours after
                            // lastSyncTime gives 37800 s, and 37800 / 3600 truncates to 10 hours.
                            if (TextUtils.isEmpty(userActivity.getPermission_start_answer_time()) && ((userActivity.getTime_schedules() == null) || (userActivity.getTime_schedules().size() <= 0))) {
                                long timeLeft = (DateUtils.parseToMillis(userActivity.getEnd_time()) - SSZQBaseApplication.lastSyncTime) / 1000;
                                int hours = (int) (timeLeft / 3600);
                                alertText = getString(R.string.grab_offline_success, hours);
                            } else {
                                alertText = getString(R.string.grab_offline_with_time_limit_success);
                            }

                            DialogUtils.showPromptDialog(context, R.drawable.bg_success, null,
                                    alertText, getString(R.string.go_on_grab), getString(R.string.i_know), false, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            // Message 1, from the continue-grabbing button, closes
                                            // this screen. Any other message re-renders it with
                                            // the newly grabbed task.
                                            if (msg.what == 1) {
                                                finish();
                                            } else {
                                                refreshViews();
                                            }
                                        }
                                    }
                            );
                        }
                    } else if (!NetworkManager.handleAuthError(context, errorInfo)) {
                        if (errorInfo.getType().equals("activity_grabbed")
                                || errorInfo.getType().equals("activity_timeout")
                                || errorInfo.getType().equals("task_limit_out")
                                || errorInfo.getType().equals("task_deleted")
                                || errorInfo.getType().equals("activity_paused")
                                || errorInfo.getType().equals("activity_paused")) {
                            DialogUtils.showPromptDialog(context, R.drawable.bg_fail, null,
                                    getString(R.string.activity_grabbed),
                                    null, getString(R.string.go_on_grab), false, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            if (msg.what == 2) {
                                                // Clears the activity stack except the map, then
                                                // opens the list of ungrabbed offline tasks.
                                                SSZQBaseApplication.finishActivitiesExceptMap();
                                                Intent intent = new Intent();
                                                intent.setAction("UnGrabUAListActivity");
                                                intent.putExtra("uaType", "offline");
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    }
                            );
                        } else {
                            showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                            String message = errorInfo.getPromptMsg(context);
                            // The only remaining failure that closes the screen is the one whose
                            // localized prompt equals the can't-grab string, so this depends on
                            // the prompt text, not the error type.
                            if (message.equals(getString(R.string.can_not_grab_the_ua))) {
                                finish();
                            }
                        }
                    }
                }
            });


        } else if (uaType == UA_TYPE_ONLINE) { //线上任务

            grabOffline();

        }
    }


    /**
     * Fetches the result of an online grab announced by an event. On success the screen switches
     * to answer type and to the activity id returned by the server, which may differ from the
     * template id it was opened with. If resumed, a success dialog appears unless training comes
     * first. Otherwise the views are refreshed silently.
     */
    protected void grabOnline() {
        if (!grabbing) {
            grabbing = true;

            UserActivityApi.getInstance().getGrabbedResult(activityId, new Subscriber() {
                @Override
                public void onCompleted() {

                }


                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    NetworkManager.handleNetworkError(e, activity, noInternetLayout, firstLoad);
                    grabbing = false;
                }

                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
                }

                public void handleResult(ErrorInfo errorInfo) {
                    loadingDialog.dismiss();
                    if (errorInfo.getType().equals("success")) {
                        userActivity = (UserActivity) errorInfo.object;
                        updateTime = userActivity.getUpdate_time();
                        uaType = UA_TYPE_ANSWER;
                        activityId = userActivity.getActivity_id();

                        if (resumed) {
                            if (!needTrainingCheck()) {
                                DialogUtils.showPromptDialog(context, R.drawable.bg_success, null,
                                        getString(R.string.grab_online_success), getString(R.string.go_on_grab), getString(R.string.i_know), false, true, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                if (msg.what == 1) {
                                                    finish();
                                                } else {
                                                    refreshViews();
                                                }
                                            }
                                        }
                                );
                            }
                        } else {
                            refreshViews();
                        }
                    } else {
                        grabbing = false;
                        // A missing activity gets its own toast and skips auth handling; other
                        // failures show the server prompt.
                        if (errorInfo.getType().equals("activity_not_exist")) {
                            showToast2(context.getString(R.string.grabbed_result_is_null), Toast.LENGTH_SHORT);
                        } else {
                            showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                            NetworkManager.handleAuthError(context, errorInfo);
                        }
                    }
                }
            });
        }
    }

    /**
     * Renders everything from userActivity, which must be non-null. The order matters: the tally
     * section sets selectedSchedule and updateStatusView sets timedOut before updateButtons reads
     * both.
     */
    protected void refreshViews() {
        // Only offline, non-order tasks show the navigation row, and only when a POI exists. Every
        // other task also hides the comment block and the tally divider.
        if ("offline".equals(userActivity.getType()) && !"order".equals(userActivity.getTask_flag())) {
            if (userActivity.getPoi() != null) {
                navigationLayout.setVisibility(View.VISIBLE);
                addressText.setText(userActivity.getPoi().getAddress());
                poiNameText.setText(userActivity.getPoi().getName());
            } else {
                navigationLayout.setVisibility(View.GONE);
            }
        } else {
            navigationLayout.setVisibility(View.GONE);
            findViewById(R.id.llComment).setVisibility(View.GONE);
            tallyLine.setVisibility(View.GONE);
        }



        // The tally panel is hidden only when there is neither a permission start time nor any
        // schedule.
        if (TextUtils.isEmpty(userActivity.getPermission_start_answer_time()) && ((userActivity.getTime_schedules() == null) || (userActivity.getTime_schedules().size() <= 0))) {
            tallyLayout.setVisibility(View.GONE);
        } else {
            tallyLayout.setVisibility(View.VISIBLE);
            // Without a permission window, the first schedule whose start falls on the same
            // calendar day as lastSyncTime becomes selectedSchedule. Example: schedules starting
            // on 2 and 3 March with server time on 3 March select the second. If none match, the
            // text says there is no plan today and selectedSchedule keeps its previous value.
            if (TextUtils.isEmpty(userActivity.getPermission_start_answer_time())) {
                Date date = new Date(SSZQBaseApplication.lastSyncTime);
                Calendar today = Calendar.getInstance();
                today.setTime(date);
                String timeRange = null;
                for (TimeSchedule timeSchedule : userActivity.getTime_schedules()) {
                    Calendar start = DateUtils.parseCalendar(timeSchedule.getStart_time(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    if ((today.get(Calendar.YEAR) == start.get(Calendar.YEAR))
                            && (today.get(Calendar.MONTH) == start.get(Calendar.MONTH))
                            && (today.get(Calendar.DAY_OF_MONTH) == start.get(Calendar.DAY_OF_MONTH))) {

                        timeRange = DateUtils.formatTimeRange(this, timeSchedule.getStart_time(), timeSchedule.getEnd_time(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        selectedSchedule = timeSchedule;
                        break;
                    }
                }

                if (!TextUtils.isEmpty(timeRange)) {
                    timeText.setText(timeRange);
                } else {
                    timeText.setText(R.string.today_no_plan);
                }
            } else {  //显示领取框设定时间
                // Wrapping the permission window in a TimeSchedule lets getScheduleState judge it
                // the same way as regular schedules.
                selectedSchedule = new TimeSchedule();
                selectedSchedule.setStart_time(userActivity.getPermission_start_answer_time());
                selectedSchedule.setEnd_time(userActivity.getPermission_stop_answer_time());
                String timeRange = DateUtils.formatTimeRange(this, userActivity.getPermission_start_answer_time(), userActivity.getPermission_stop_answer_time(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                timeText.setText(timeRange);
            }


            // "See more" depends only on the schedule list, so it also appears alongside a
            // permission window when schedules exist.
            if ((userActivity.getTime_schedules() != null) && (userActivity.getTime_schedules().size() > 0)) {
                seeMoreTimesText.setVisibility(View.VISIBLE);
            } else {
                seeMoreTimesText.setVisibility(View.GONE);
            }
        }



        // Text between [[ and ]] is highlighted in red. The density is cast to int before
        // multiplying, so a density of 2.75 gives 2 * 18 = 36.
        SpannableStringBuilder ssb = StringUtils.highlightKeywords(userActivity.getTitle(), "[[", "]]", Color.RED, (int) ScreenUtil.getDensity(this) * 18, true, true);
        titleText.setText(ssb);

        SpannableStringBuilder ssb2 = StringUtils.highlightKeywords(userActivity.getDescription(), "[[", "]]", Color.RED, (int) ScreenUtil.getDensity(this) * 18, true, true);
        descriptionText.setText(ssb2);


        updateStatusView();
        updateReward();
        updateButtons();
        showShareDialog();

        // The POI name is passed as null when the task has no POI.
        setLocationAndTask(userActivity.getPoi() != null ? userActivity.getPoi().getName() : null, userActivity.getTitle());


        // The audio panel is set up only when the description audio has a key. initAudio keeps the
        // panel disabled until the player has prepared.
        if (userActivity.getDescription_audio() != null && !TextUtils.isEmpty(userActivity.getDescription_audio().getKey())) {
            initAudio();
            audioPlayLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    toggleAudio();
                }
            });
        } else {
            audioPlayLayout.setVisibility(View.GONE);
        }


        // Only the first PDF among the resource files is offered. If the list is not empty but
        // holds no PDF, the panel's visibility is left as it was.
        if (userActivity.getResource_files().size() > 0) { //下载文件
            out:
            for (ResourceFile resourceFile : userActivity.getResource_files()) {
                if (resourceFile.getType().equals("application/pdf")) {
                    pdfDownloadLayout.setVisibility(View.VISIBLE);
                    fileNameText.setText(resourceFile.getName());
                    fileSizeText.setText(MathUtils.formatSize((long) resourceFile.getSize()));
                    pdfDownloadLayout.setVisibility(View.VISIBLE);
                    pdfResourceFile = resourceFile;
                    break out;
                }
            }
        } else {
            pdfDownloadLayout.setVisibility(View.GONE);
        }


        // The thumbnail and size label are set only when an image key exists; the play panel is
        // shown either way.
        if (userActivity.getDescription_video() != null) { //视频
            playVideoLayout.setVisibility(View.VISIBLE);
            DescriptionVideo descriptionVideo = userActivity.getDescription_video();
            if (!TextUtils.isEmpty(descriptionVideo.getImage_key())) {
                Uri videoImageUri = Uri.parse(ImageUrls.getThumbnailUrl(descriptionVideo.getImage_key()));
                videoImage.setImageURI(videoImageUri);
                durationText.setText(MathUtils.convertSize(descriptionVideo.getFile_size(), 3) + "MB");
            }
        }
    }


    /**
     * Sets the status banner and prompt image for the current status. A "timeout" status only sets
     * timedOut. Recycled, passed and unpassed tasks drop their JSON copy from preferences. The
     * banner then fades in 300 ms later.
     */
    private void updateStatusView() {
        switch (userActivity.getStatus()) {
            case "passed":
                showPassed();
                break;
            case "unpassed":
                showUnpassed();
                break;
            case "submit":
                showReviewing();
                break;
            case "answering":
            case "redo":
                showAnswering();
                break;
            case "opening":
                showOpening();
                break;
            case "timeout":
                timedOut = true;
                break;
        }

        if (userActivity.is_recycle()
                || userActivity.getStatus().equals("passed")
                || userActivity.getStatus().equals("unpassed")
                ) {
            // A recycled task's banner says it timed out and the buttons get hidden, whatever its
            // status is.
            if (userActivity.is_recycle()) {
                restrictionText.setText(R.string.ua_timeout);
                timedOut = true;
            }
            if (SpUtils.contains2(activityId)) {
                SpUtils.remove2(activityId);
            }

        }

        // The handler belongs to the main thread, so the animation runs there 300 ms after this
        // call. Alpha is set to 1 first so the banner is visible while it animates.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restrictionLayout.setAlpha(1f);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.detail_restriction);
                restrictionLayout.startAnimation(animation);
            }
        }, 300);

    }

    /**
     * Lets the subclass reset its status views, then, while reviewShown is false, collects each
     * question's non-empty review text one per line. A dialog appears only if any text was found.
     */
    private void showPassed() {
        resetStatusViews();

        if (!reviewShown) {
            //显示审核话术
            StringBuilder stringBuilder = new StringBuilder();

            for (Question question : userActivity.getPaper().getQuestions()) {
                if (!TextUtils.isEmpty(question.getReview_description())) {
                    stringBuilder.append(question.getReview_description() + "\n");
                }
            }

            if (stringBuilder.length() != 0) {
                DialogUtils.showPromptDialog(SSZQUADetailActivity.this, R.drawable.bg_success,
                        getString(R.string.ua_passed), stringBuilder.toString(), null,
                        getString(R.string.confirm), true, true, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {

                            }
                        }
                );

                stringBuilder.setLength(0);
            }
        }
    }

    /**
     * Lists each unpassed question by its 1-based position, with its review text or a default
     * reason, and always shows the dialog. Example: questions 2 and 5 unpassed give two lines, for
     * question 2 and question 5.
     */
    private void showUnpassed() {
        restrictionText.setText(R.string.ua_un_passed);
        promptImage.setBackgroundResource(R.drawable.bg_unpass);

        StringBuilder reasonString = new StringBuilder();
        for (int i = 0; i < userActivity.getPaper().getQuestions().size(); i++) {
            Question question = userActivity.getPaper().getQuestions().get(i);
            if (question.getStatus().equals("unpassed")) {
                //显示不合格原因
                reasonString.append(getString(R.string.the_number_question, (i + 1)));

                if (TextUtils.isEmpty(question.getReview_description())) {
                    reasonString.append("，" + getString(R.string.answer_is_not_in_conformity));
                } else {
                    reasonString.append("，" + question.getReview_description());
                }
                reasonString.append("\n");
            }
        }

        DialogUtils.showPromptDialog(SSZQUADetailActivity.this, R.drawable.bg_prompt, getString(R.string.ua_failed),
                reasonString.toString(), null, getString(R.string.confirm), true, true, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                    }
                }
        );
    }


    private void showReviewing() {
        restrictionText.setText(R.string.ua_reviewing);
        promptImage.setBackgroundResource(R.drawable.bg_review);
    }


    /**
     * Answering tasks show the remaining answer time. Redo tasks list the questions to redo in the
     * banner, show per-question reasons, and offer to start the redo.
     */
    private void showAnswering() {
        String answerTimeText = getAnswerTimeText();
        if (userActivity.getStatus().equals("answering")) {
            restrictionText.setText(answerTimeText);
            promptImage.setBackgroundResource(R.drawable.bg_answering);
        } else if (userActivity.getStatus().equals("redo")) {
            //显示需要重做的题目
            StringBuilder indexes = new StringBuilder();
            StringBuilder reasonString = new StringBuilder();
            for (int i = 0; i < userActivity.getPaper().getQuestions().size(); i++) {
                Question question = userActivity.getPaper().getQuestions().get(i);
                if (question.getStatus().equals("redo")) {
                    indexes.append((i + 1) + "、");

                    reasonString.append(getString(R.string.the_number_question, (i + 1)));

                    if (TextUtils.isEmpty(question.getReview_description())) {
                        reasonString.append("，" + getString(R.string.answer_is_not_in_conformity));
                    } else {
                        reasonString.append("，" + question.getReview_description());
                    }
                    reasonString.append("\n");
                }
            }

            // Each entry is at least a digit plus the separator, so length >= 2 means at least one
            // question was listed. Example: "1、3、" loses its last character and becomes "1、3".
            if (indexes.length() >= 2) {
                String ids = indexes.deleteCharAt(indexes.length() - 1).toString();
                String restriction = getString(R.string.need_redo, ids) + "\n" + answerTimeText;
                restrictionText.setText(restriction);
            }
            indexes.setLength(0);

            DialogUtils.showPromptDialog(SSZQUADetailActivity.this, R.drawable.bg_prompt, getString(R.string.to_redo_title), reasonString.toString(),
                    getString(R.string.cancel), getString(R.string.to_redo), false, true, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 2) {
                                gotoAnswer(false);
                            }
                        }
                    }
            );
        }
    }



    /**
     * For one package the banner shows fixed opening text; otherwise it shows the duration in
     * whole hours, integer-divided by 3600, so 5400 s shows 1. With a planned stop date the prompt
     * image is replaced by the time left.
     */
    private void showOpening() {
        if (getPackageName().equals("com.galdelio.shunshouzhuanqian")) {
            restrictionText.setText(R.string.ua_detail_restriction_opening);
        } else {
            restrictionText.setText(String.format(getString(R.string.time_limit), (userActivity.getDuration() / 3600)));  //单位小时
        }
        if (TextUtils.isEmpty(userActivity.getTask_plan_stop_date())) {
            promptImage.setBackgroundResource(R.drawable.bg_answering);
        } else {
            promptImage.setVisibility(View.GONE);
            promptText.setVisibility(View.VISIBLE);

            // Despite its name, hours first holds seconds. Above 3600 s it becomes whole hours,
            // otherwise 1. Example: 50 hours left is 180000 s, which gives 50 hours, above 24, so
            // 50 / 24 = 2 days. Thirty minutes left shows 1 hour.
            long timeLeft = DateUtils.parseToMillis(userActivity.getTask_plan_stop_date()) - SSZQBaseApplication.lastSyncTime;
            int hours = (int) (timeLeft / 1000);
            if (hours > 3600) {
                hours = hours / 3600;
            } else {
                hours = 1;
            }
            if (hours > 24) {
                promptText.setText(getString(R.string.time_remaining1, hours / 24));
            } else {
                promptText.setText(getString(R.string.time_remaining2, hours));
            }

        }
    }


    /**
     * Builds the remaining-answer-time text from the end time and lastSyncTime, setting timedOut
     * as a side effect. A past end time gives the timeout text.
     */
    private String getAnswerTimeText() {
        String answerTimeText;
        long timeLeft = DateUtils.parseToMillis(userActivity.getEnd_time()) - SSZQBaseApplication.lastSyncTime;

        if (timeLeft <= 0) {
            answerTimeText = getString(R.string.ua_timeout);
            timedOut = true;
        } else {
            timedOut = false;

            StringBuilder dateText = new StringBuilder();  //今天xx:xx


            Date now = new Date(SSZQBaseApplication.lastSyncTime);
            Date end = new Date(DateUtils.parseToMillis(userActivity.getEnd_time()));
            Calendar today = Calendar.getInstance();
            today.setTime(now);
            Calendar endDay = Calendar.getInstance();
            endDay.setTime(end);
            // Day-of-year difference: above 1 shows the full "MM-dd HH:mm" date, 1 shows tomorrow,
            // and anything else shows today. Minutes below 10 are zero-padded, so 9:05 shows as
            // "9:05" and not "9:5".
            int isTomorrow = endDay.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
            if (isTomorrow > 1) {
                dateText.append(DateUtils.formatDate(userActivity.getEnd_time(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MM-dd HH:mm"));
            } else {
                if (isTomorrow == 1) {
                    dateText.append(getString(R.string.tomorrow));
                } else {
                    dateText.append(getString(R.string.today));
                }
                dateText.append(endDay.get(Calendar.HOUR_OF_DAY) + ":" + (endDay.get(Calendar.MINUTE) > 9 ? endDay.get(Calendar.MINUTE) : ("0" + endDay.get(Calendar.MINUTE))));
            }

            answerTimeText = getString(R.string.surplus_of_answer_time, dateText.toString());
        }
        return answerTimeText;
    }


    /**
     * Bonus takes priority over points. With neither, the layout becomes INVISIBLE, which keeps
     * its space, not GONE.
     */
    private void updateReward() {
        if (userActivity.getBonus() > 0) {
            rewardText.setText(MathUtils.toPlainString(userActivity.getBonus()));
            rewardUnitText.setText(getString(R.string.bonus_unit2));
            rewardLayout.setBackgroundResource(R.drawable.round_yellow_black);
        } else if (userActivity.getPoints() > 0) {
            rewardText.setText(MathUtils.toPlainString(userActivity.getPoints()));
            rewardUnitText.setText(getString(R.string.point_unit2));
            rewardLayout.setBackgroundResource(R.drawable.round_blue_black);
        } else {
            rewardLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets labels and visibility of the bottom buttons and the training review link by status. A
     * timed-out task hides the whole row, but the labels are still set below.
     */
    private void updateButtons() {
        if (timedOut) {
            buttonsLayout.setVisibility(View.GONE);
        }
        switch (userActivity.getStatus()) {
            case "opening":
                leftBottomButton.setVisibility(View.VISIBLE);
                leftBottomButton.setText(R.string.preview);
                rightBottomButton.setVisibility(View.VISIBLE);
                // The store-search label needs both an online type and the find_poi flag, while
                // onBottomRightClick acts on the flag alone.
                if ("online".equals(userActivity.getType()) && "find_poi".equals(userActivity.getTask_flag())) {
                    rightBottomButton.setText(getString(R.string.find_new_store));
                } else if ("order".equals(userActivity.getTask_flag())) {
                    rightBottomButton.setText(getString(R.string.start_immediately));
                } else {
                    rightBottomButton.setText(getString(R.string.grab_ua));
                }
                break;

            case "answering": {
                leftBottomButton.setText(R.string.preview);

                if (userActivity.isHas_training_paper() && userActivity.isTraining_paper_completed()) {
                    reviewTrainingText.setVisibility(View.VISIBLE);
                } else {
                    reviewTrainingText.setVisibility(View.GONE);
                }
                rightBottomButton.setVisibility(View.VISIBLE);
                // answerState is computed only here and only for answering tasks with a selected
                // schedule; otherwise it keeps its last value.
                if (selectedSchedule != null) {
                    //判断时间段状态
                    answerState = getScheduleState(selectedSchedule);

                    switch (answerState) {

                        case 0: //未开始
                        case 2: //回答中
                            leftBottomButton.setVisibility(View.VISIBLE);
                            rightBottomButton.setText(getString(R.string.start_answer));
                            break;
                        case 1:
                            // Once the window has ended and the answers are marked finished
                            // locally, the right button offers upload and the preview button is
                            // hidden. onBottomRightClick relies on this exact label.
                            if (SpUtils.isUserActivityFinished(activityId)) {
                                leftBottomButton.setVisibility(View.GONE);
                                rightBottomButton.setText(getString(R.string.upload_answer));
                            } else {
                                leftBottomButton.setVisibility(View.VISIBLE);
                                rightBottomButton.setText(getString(R.string.start_answer));
                            }
                            break;
                    }
                } else {
                    leftBottomButton.setVisibility(View.VISIBLE);
                    rightBottomButton.setText(getString(R.string.start_answer));
                }
            }
            break;

            case "submit":
            case "passed": {
                User user = SSZQBaseApplication.getCurrentUser();
                // A bonus task whose user lacks a third-party account or payment id gets the
                // get-money button. The binding prompt is added only for the two checked packages
                // and only on the first load.
                if (userActivity.getBonus() > 0 && (TextUtils.isEmpty(user.getThird_party_account_id()) || TextUtils.isEmpty(user.getPayment_id()))) {
                    rightBottomButton.setVisibility(View.VISIBLE);
                    rightBottomButton.setText(R.string.get_money);
                    if ((getPackageName().equals("com.galdelio.shunshouzhuanqian") || getPackageName().equals("com.galdelio.shunshouzhuanqian_pro")) && firstLoad) {
                        DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, getString(R.string.pass_not_focus),
                                getString(R.string.cancel), getString(R.string.get_money), false, true, new Handler() {
                                    @Override
                                    public void handleMessage(Message message) {
                                        super.handleMessage(message);
                                        if (message.what == 2) {
                                            Intent intent = new Intent();
                                            intent.setAction("BindingActivity");
                                            startActivity(intent);
                                        }
                                    }
                                }
                        );
                    }
                } else {
                    rightBottomButton.setVisibility(View.GONE);
                    if (userActivity.isHas_training_paper()) {
                        reviewTrainingText.setVisibility(View.VISIBLE);
                    }
                }
                leftBottomButton.setVisibility(View.VISIBLE);
                leftBottomButton.setText(getString(R.string.check_answers));
                break;
            }
            case "unpassed":
                if (userActivity.isHas_training_paper()) {
                    reviewTrainingText.setVisibility(View.VISIBLE);
                }
                leftBottomButton.setVisibility(View.VISIBLE);
                leftBottomButton.setText(getString(R.string.check_answers));
                rightBottomButton.setVisibility(View.GONE);
                break;
            case "redo":
                leftBottomButton.setVisibility(View.GONE);
                if (userActivity.isHas_training_paper()) {
                    reviewTrainingText.setVisibility(View.VISIBLE);
                } else {
                    // Without training, the whole left container is hidden, not just the preview
                    // button.
                    findViewById(R.id.llLeft).setVisibility(View.GONE);
                }



                rightBottomButton.setVisibility(View.VISIBLE);
                rightBottomButton.setText(getString(R.string.modify_answer));
                break;
        }
    }

    /**
     * Opens the answer screen. A real answer first passes the training gate. The task is then
     * saved locally if absent on a worker thread. Back on the main thread, the distance check, the
     * permission window and finally the schedule rules in performGotoAnswer decide whether the
     * screen opens.
     */
    private void gotoAnswer(final boolean isPreview) {
        if (!isPreview) {
            if (needTrainingCheck()) {
                return;
            }
        }
        loadingDialog.show();

        final Handler previewHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    //检测是否离门店过远
                    if (!isPreview
                            && (userActivity.getStatus().equals("answering") || "redo".equals(userActivity.getStatus()))
                            && "offline".equals(userActivity.getType())  //线下任务
                            && !"order".equals(userActivity.getTask_flag())
                            && (
                            ("answering".equals(userActivity.getStatus())
                                    || ("redo".equals(userActivity.getStatus()) && userActivity.isRedo_to_store())
                            )
                            )
                            && getDistance() > 1000) {

                        loadingDialog.dismiss();
                        // With GPS off, message 1 opens the system location settings. With GPS on,
                        // the distance dialog's message 1 opens the store correction screen for
                        // this activity.
                        if (!DeviceStateChecker.isGpsEnabled(context)) {
                            DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null,
                                    getString(R.string.un_open_gps_in_ua_detail),
                                    getString(R.string.config),
                                    getString(R.string.i_know), false, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            if (msg.what == 1) {
                                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivity(intent);
                                            }
                                        }
                                    }
                            );
                        } else {
                            DialogUtils.showPromptDialog(context, R.drawable.bg_distance_exceeded, null,
                                    Integer.valueOf(R.string.distance_exceeded),
                                    getString(R.string.error_correction), getString(R.string.i_know),
                                    true, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            if (msg.what == 1) {
                                                Intent intent = new Intent();
                                                intent.setAction("ShopErrorCorrectionActivity");
                                                intent.putExtra("activity_id", userActivity.getActivity_id());
                                                startActivity(intent);

                                            }
                                        }
                                    }
                            );
                        }
                    } else {
                        // A permission window takes priority over selectedSchedule and is rebuilt
                        // here from the task fields.
                        if (!isPreview && !TextUtils.isEmpty(userActivity.getPermission_start_answer_time())) { //有答题限制时间，且不是预览
                            final TimeSchedule timeSchedule = new TimeSchedule();
                            timeSchedule.setStart_time(userActivity.getPermission_start_answer_time());
                            timeSchedule.setEnd_time(userActivity.getPermission_stop_answer_time());

                            // Without a synced server time, the window check waits for
                            // fetchServerTime and continues only when it reports message 0.
                            if (SSZQBaseApplication.lastSyncTime == 0) {
                                SSZQBaseApplication.fetchServerTime(new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        if (msg.what == 0) {
                                            gotoAnswerSchedule(timeSchedule);
                                        }
                                    }
                                });
                            } else {
                                gotoAnswerSchedule(timeSchedule);
                            }
                        } else {
                            performGotoAnswer(isPreview);
                        }
                    }
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!DataSupport.isExist(UserActivity.class, "activity_id=?", userActivity.getActivity_id())) {
                    ActivityStore.getInstance().saveActivity(userActivity);
                }
                previewHandler.sendEmptyMessage(1);
            }
        }).start();


    }


    /**
     * Opens the answer screen with request code 4 only while the window is in progress. Otherwise
     * it shows the window as "HH:mm-HH:mm" and closes the loading dialog.
     */
    private void gotoAnswerSchedule(final TimeSchedule timeSchedule) {
        if (getScheduleState(timeSchedule) == 2) { //进入答题页
            Intent intent = new Intent();
            intent.setAction("AnswerActivity");
            intent.putExtra("activity_id", userActivity.getActivity_id());
            intent.putExtra("isPreview", false);
            startActivityForResult(intent, 4);
        } else {
            loadingDialog.dismiss();
            String start = DateUtils.formatDate(timeSchedule.getStart_time(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "HH:mm");
            String end = DateUtils.formatDate(timeSchedule.getEnd_time(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "HH:mm");
            DialogUtils.showPromptDialog(context, R.drawable.bg_alert_uploadtime, null,
                    getString(R.string.please_answer_in_right_time, start + "-" + end),
                    null, getString(R.string.i_know), true, true, null
            );
        }
    }

    /**
     * Compares the server-synced time with the schedule, with both bounds inclusive. Example: a
     * 9:00–11:00 window gives 0 at 8:00, 2 at 9:00 and at 10:00, and 1 at 12:00.
     */
    private int getScheduleState(TimeSchedule timeSchedule) {
        long startMillis = DateUtils.parseToMillis(timeSchedule.getStart_time());
        long endMillis = DateUtils.parseToMillis(timeSchedule.getEnd_time());
        long currentMillis = SSZQBaseApplication.lastSyncTime;
        if (startMillis > currentMillis) {  //未开始
            return 0;
        } else if (currentMillis > endMillis) { //已经结束
            return 1;
        } else {
            return 2;
        }
    }


    /**
     * For a real answer, an existing selectedSchedule defers to the window check, and schedules
     * with none for today show a no-plan prompt. Only tasks without schedules, or previews, reach
     * the direct launch below.
     */
    private void performGotoAnswer(boolean isPreview) {
        if (!isPreview) {
            if (selectedSchedule != null) {
                gotoAnswerSchedule(selectedSchedule);
                return;
            } else if ((userActivity.getTime_schedules() != null) && userActivity.getTime_schedules().size() > 0) {
                loadingDialog.dismiss();
                DialogUtils.showPromptDialog(context, R.drawable.bg_alert_uploadtime, null,
                        getString(R.string.today_no_plan_answer),
                        null, getString(R.string.i_know), true, true, null);
                return;
            }
        }
        loadingDialog.dismiss();

        Intent intent = new Intent();
        intent.setAction("AnswerActivity");
        intent.putExtra("activity_id", userActivity.getActivity_id());
        intent.putExtra("isPreview", isPreview);
        startActivityForResult(intent, 4);
    }


    /**
     * Submits locally saved answers. A worker thread reloads the full task from the database and
     * stamps the end answer time with the server time if it is still 0. The main thread then sends
     * it. On success the waiting upload files for this activity are marked uploading and the
     * preference copy is removed.
     */
    private void uploadAnswer() {
        final Handler uploadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    UserActivityApi.getInstance().submitUserActivity(userActivity, new Subscriber() {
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
                        public void onNext(Object o) {
                            handleResult((ErrorInfo) o);
                        }

                        public void handleResult(ErrorInfo errorInfo) {
                            loadingDialog.dismiss();
                            if (errorInfo.getType().equals("success")) {
                                UploadFile uploadFileUpdate = new UploadFile();
                                uploadFileUpdate.setStatus("uploading");
                                uploadFileUpdate.setActivity_name(userActivity.getTitle());
                                // LitePal's updateAll writes only the fields set on this object to
                                // every row matching the condition, so only status and activity
                                // name change on the waiting rows.
                                uploadFileUpdate.updateAll("activity_id=? and status=?", userActivity.getActivity_id(), "waiting");

                                SpUtils.remove2(userActivity.getActivity_id());
                                DialogUtils.showPromptDialog(context, R.drawable.bg_success, null,
                                        getString(R.string.submit_success_no_file), null, getString(R.string.return_list),
                                        false, true, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                if (msg.what == 2) {
                                                    Intent intent = new Intent();
                                                    intent.setAction("MyUAListActivity");
                                                    SSZQBaseApplication.finishActivitiesExceptMap();
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                );
                            } else {
                                showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);

                                // When the prompt equals the data-error string, an analytics event
                                // records the error type with its message and, when a user exists,
                                // the user's id and nickname, and then the screen closes.
                                if (errorInfo.getPromptMsg(context).equals(getString(R.string.data_err))) {
                                    HashMap eventMap = new HashMap();
                                    eventMap.put(errorInfo.getType(), errorInfo.getMessage());
                                    User user = SSZQBaseApplication.getCurrentUser();
                                    if (user != null) {
                                        eventMap.put("user_id", user.getUser_id());
                                        eventMap.put("user_nickname", user.getNickname());
                                    }
                                    TCAgent.onEvent(context, "101", "upload_answer_err", eventMap);

                                    finish();
                                }

                                NetworkManager.handleAuthError(context, errorInfo);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        loadingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This replaces userActivity with the stored copy, so anything the answer screen
                // saved is what gets submitted.
                userActivity = ActivityStore.getInstance().getActivity(activityId);
                if (userActivity.getEnd_answer_time() == 0) {
                    userActivity.setEnd_answer_time(SSZQBaseApplication.lastSyncTime);
                }


                uploadHandler.sendEmptyMessage(0);
            }
        }).start();


    }


    /**
     * Shows the comment input in place of the bottom buttons, focuses it and toggles the keyboard.
     * The scroll to the bottom is posted 200 ms later, after the current layout pass.
     */
    private void showCommentInput() {
        setCommentLayout.setVisibility(View.VISIBLE);
        commentEdit.setFocusable(true);
        commentEdit.requestFocus();
        buttonsLayout.setVisibility(View.GONE);
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 200);
    }

    /**
     * Request 4 with result 5 means an answer was started: the new activity id and "answering"
     * status are stored, and offline or online types become paid or answer types so the next load
     * uses the detail API. Request 7 with RESULT_OK opens the answer screen at once, with no
     * transition animation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4 && resultCode == 5) {
            this.activityId = data.getStringExtra("activity_id");
            activityStatus = "answering";
            if (uaType == UA_TYPE_OFFLINE) {
                uaType = UA_TYPE_PAID;
            } else if (uaType == UA_TYPE_ONLINE) {
                uaType = UA_TYPE_ANSWER;
            }

        } else if (requestCode == 7 && resultCode == RESULT_OK) {
            this.activityId = data.getStringExtra("activity_id");
            activityStatus = "answering";

            Intent intent = new Intent("AnswerActivity");
            intent.putExtra("activity_id", activityId);
            intent.putExtra("isPreview", false);
            overridePendingTransition(0, 0);
            startActivity(intent);
        }
    }

    /**
     * A bottom edge growing by more than 300 px, such as when the keyboard closes, restores the
     * buttons and hides the comment input. Smaller changes are ignored.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom - oldBottom > 300) {
            setCommentLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A passed, paid task with a bonus may offer sharing once per activity. The flag key is the
     * activity id plus "isShowShare", and it is stored as soon as the dialog appears, whichever
     * button the user chooses.
     */
    private void showShareDialog() {
        if (userActivity.getStatus().equals("passed")
                && userActivity.isPaid()
                && userActivity.getBonus() > 0) {
            String isShowShareKey = userActivity.getActivity_id() + "isShowShare";
            boolean isShowShare = SpUtils.getBoolean2(isShowShareKey, false);


            if ((getPackageName().equals("com.galdelio.shunshouzhuanqian") || getPackageName().equals("com.galdelio.shunshouzhuanqian_pro")) && !isShowShare) {                 //首次审核通过有分享宠物提示

                DialogUtils.showPromptDialog(context, R.drawable.bg_get_pet, null, getString(R.string.first_share_ua),
                        getString(R.string.cancel), getString(R.string.confirm), false, true, new Handler() {
                            @Override
                            public void handleMessage(Message message) {
                                super.handleMessage(message);
                                if (message.what == 2) {
                                    share();
                                }
                            }
                        }
                );
                SpUtils.putBoolean2(isShowShareKey, true);
            }
        }
    }

    /**
     * Reuses one player, resetting it before setting the new source, and prepares asynchronously
     * with the panel disabled until onPrepared enables it. The duration label is minutes and
     * seconds above 60: 75 s shows 1'15'', while 60 s shows 60''.
     */
    private void initAudio() {
        audioPlayLayout.setEnabled(false);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(ImageUrls.getUrl(userActivity.getDescription_audio().getKey()));
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioPlayLayout.setEnabled(true);
                }
            });

            int duration = userActivity.getDescription_audio().getDuration();
            String durationText;
            if (duration > 60) {
                int minutes = duration / 60;
                int seconds = duration - minutes * 60;
                durationText = minutes + "'" + seconds + "''";
            } else {
                durationText = duration + "''";
            }
            audioDurationText.setText(durationText);

            Uri audioImageUri = Uri.parse(
                    "res://" + getPackageName() + "/" + R.drawable.ic_play_audio);
            audioImage.setImageURI(audioImageUri);
        } catch (IOException e) {
            Log.e("ua detail", "startOrStopPlayVoice() prepare is failed");
            e.printStackTrace();
        }
    }


    /**
     * Starts playback with an animated icon, or stops, re-prepares and rewinds to the start with
     * the static icon. The completion listener restores the static icon when playback ends on its
     * own.
     */
    private void toggleAudio() {
        if (mediaPlayer != null) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Uri audioImageUri = Uri.parse(
                                    "res://" + getPackageName() + "/" + R.drawable.ic_play_audio);
                            audioImage.setImageURI(audioImageUri);
                        }
                    });
                    mediaPlayer.start();


                    Uri audioImageUri = Uri.parse("res://" + getPackageName() + "/" + R.raw.ic_playing_audio);
                    DraweeController playingAudioController = Fresco.newDraweeControllerBuilder()
                            .setAutoPlayAnimations(true)
                            .setUri(audioImageUri)
                            .build();
                    audioImage.setController(playingAudioController);
                } else {
                    mediaPlayer.stop();
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(0);

                    Uri audioImageUri = Uri.parse(
                            "res://" + getPackageName() + "/" + R.drawable.ic_play_audio);
                    audioImage.setImageURI(audioImageUri);
                }
            } catch (IOException e) {
                Log.e("ua detail", "startOrStopPlayVoice() prepare is failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * A reading equal to the sensor's maximum range counts as far, which uses normal mode with the
     * speaker on. Any nearer reading switches to communication mode with the speaker off. This
     * runs whenever the listener is registered, whether or not audio is playing.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (proximitySensor != null) {
            if (event.values[0] == proximitySensor.getMaximumRange()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Stores the file under FILES_DIR/task/name. An existing file is opened directly. Otherwise it
     * downloads to a "downloading_"-prefixed file, renames it on success and opens it. The
     * canonical-path checks refuse any path that leaves these directories, for example a name of
     * "../x.pdf".
     */
    private void downloadPdf(ResourceFile resourceFile) {
        String resourceKey = resourceFile.getKey();
        File baseDir = new File(SSZQBaseApplication.FILES_DIR + "/");
        File dir = new File(SSZQBaseApplication.FILES_DIR + "/" + userActivity.getTask());

        final File file = new File(dir.getAbsolutePath() + "/" + resourceFile.getName());
        final File tempFile = new File(dir.getAbsolutePath() + "/downloading_" + resourceFile.getName());
        try {
            if (!isInsideDir(baseDir, dir) || !isInsideDir(dir, file) || !isInsideDir(dir, tempFile)) {
                Log.e("ua detail", "downloadPdf() target is outside the download directory");
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (!dir.exists()) {
            // mkdir creates only the last directory level, so FILES_DIR itself must already exist.
            dir.mkdir();
        }

        if (file.exists()) {
            if (resourceFile.getType().equals("application/pdf")) {
                FileOpener.open(context, file);
            }
        } else {
            loadingDialog.show();
            ApiClient.getInstance().downloadFileTo(ImageUrls.getUrl(resourceKey), tempFile, new Subscriber() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }

                @Override
                public void onNext(Object object) {
                    loadingDialog.dismiss();
                    tempFile.renameTo(file);
                    FileOpener.open(context, file);
                }
            });
        }
    }


    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
     * the base before the prefix test, so "/files/abcdef" is not treated as inside "/files/abc".
     * The base directory itself counts as inside.
     */
    private static boolean isInsideDir(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        if (childPath.equals(basePath)) {
            return true;
        }
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return childPath.startsWith(basePath);
    }


    /**
     * Returns true and shows the training prompt when the task has an unfinished training paper,
     * and the caller must then stop. On confirm, the task is saved locally if absent and the
     * answer screen opens without preview extras for training.
     */
    private boolean needTrainingCheck() {
        final Handler trainingHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.dismiss();
                Intent intent = new Intent("AnswerActivity");
                intent.putExtra("activity_id", userActivity.getActivity_id());
                startActivity(intent);
            }
        };

        if (userActivity.isHas_training_paper() && !userActivity.isTraining_paper_completed()) {
            DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, Integer.valueOf(R.string.need_answer_training_questions),
                    null, getString(R.string.start_training), false, true, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == 2) {
                                loadingDialog.show();

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!DataSupport.isExist(UserActivity.class, "activity_id=?", userActivity.getActivity_id())) {
                                            ActivityStore.getInstance().saveActivity(userActivity);
                                        }
                                        trainingHandler.sendEmptyMessage(1);
                                    }
                                }).start();
                            }
                        }
                    }
            );
            return true;

        }  //存在培训题且未完成
        return false;

    }

    /**
     * Called from the navigation row's click handler.
     */
    protected abstract void navigate();

    /**
     * Called when a user without a third-party account id tries to comment.
     */
    protected abstract void gotoBindAccount();

    /**
     * Called by grabOfflineUA for online-type tasks instead of the offline grab request.
     */
    protected abstract void grabOffline();

    /**
     * Called at the start of showPassed before any review text is collected.
     */
    protected abstract void resetStatusViews();

    /**
     * Compared against 1000 in gotoAnswer to block answering far from the store; must not return
     * null.
     */
    protected abstract Double getDistance();

    /**
     * Called from the header share button and from the first-share dialog.
     */
    protected abstract void share();
}
