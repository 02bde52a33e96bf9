/*
 * Shows one task record (a UserActivity) and lets the user grab it, answer it, review answers,
 * navigate to its store, share it and post comments. Details arrive from ActivityApi callbacks
 * into the activity field. refreshUI then runs the status, reward and button helpers, which all
 * read activity together with the isTimeout and isGuide flags. The uaType value chooses which
 * endpoints serve details, comments and grabbing, and onActivityResult can move it to a resumed or
 * assigned type. A grab outcome comes either from the grab callback or from an EventBus
 * "grab_success" message, and grabRequested allows at most one result request per screen instance.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.adapter.UACommentAdapter;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.shunshouzhuanqian.api.RawCallback;
import com.galdelio.shunshouzhuanqian.entity.Comment;
import com.galdelio.shunshouzhuanqian.entity.Question;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.shunshouzhuanqian.entity.UserActivity;
import com.galdelio.shunshouzhuanqian.entity.eventBus.MsgEvent;
import com.galdelio.shunshouzhuanqian.entity.eventBus.UAEvent;
import com.galdelio.shunshouzhuanqian.util.CacheUtil;
import com.galdelio.shunshouzhuanqian.util.GpsUtils;
import com.galdelio.shunshouzhuanqian.util.MapAppUtils;
import com.galdelio.shunshouzhuanqian.util.TimeFormatUtils;
import com.galdelio.shunshouzhuanqian.view.ActivityGuideDialog;
import com.galdelio.shunshouzhuanqian.view.InScrollViewListView;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.galdelio.shunshouzhuanqian.widget.PromptDialog;
import com.galdelio.shunshouzhuanqian.widget.ShareDialog;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//UA详情
public class UADetailActivity extends BaseActivity implements View.OnLayoutChangeListener {

    /**
     * Values for uaType. TYPE_NEW and TYPE_RESUMED use the regular detail and comment endpoints,
     * TYPE_ASSIGNED uses only the regular detail endpoint, and TYPE_OLD uses the old detail and
     * old grab endpoints.
     */
    public static final int TYPE_NEW = 0, TYPE_OLD = 1, TYPE_RESUMED = 2, TYPE_ASSIGNED = 3, TYPE_CLAIMED = 4;
    /**
     * Intent extra holding one of the TYPE_ constants; initData falls back to TYPE_NEW when it is
     * absent.
     */
    public static final String UA_TYPE_EXTRA = "uAType";
    /**
     * REQUEST_ANSWER is the request code used when starting AnswerActivity. RESULT_CHANGED is the
     * result code that makes onActivityResult replace activityId and advance uaType.
     */
    public static final int REQUEST_ANSWER = 5, RESULT_CHANGED = 6;
    /**
     * Read from the "activity_id" extra and replaced by onActivityResult. It is also the CacheUtil
     * key that updateStatusUI removes once the record is finished or recycled.
     */
    String activityId;
    UserActivity activity;
    int uaType;
    /**
     * grabRequested is set on the first grab result request or on a "grab_failed" message and is
     * never cleared, so later success events send no further request. skipRefresh is set before
     * opening the profile screen so that the next onResume skips reloading. showGetMoneyPrompt
     * gates the dialog in updateButtons.
     */
    boolean grabRequested, skipRefresh, showGetMoneyPrompt = true;
    private Handler shareHandler;
    /**
     * isTimeout is written by updateStatusUI and getRemainingTimeText and read by updateButtons to
     * hide the button bar. isGuide is reread from the intent on every onResume.
     */
    private boolean isTimeout, isGuide;
    TextView leftBackText, rightShareText, titleText, restrictionText, uaNameText, rewardText, rewardUnitText, poiNameText,
            addressText, strategyText, leftBottomBtn, rightBottomBtn, commentCountText, setCommentBtn, sendBtn;
    LinearLayout noInternetLayout, navigationLayout, rewardLayout, buttonsLayout;
    RelativeLayout setCommentLayout;
    InScrollViewListView commentListView;
    /**
     * Shared with commentAdapter and changed in place before each notifyDataSetChanged, so it must
     * stay the same list object after loadData creates it.
     */
    List<Comment> comments;
    ImageView promptImg, maskImg, lineImg;
    EditText commentEdit;
    ShareDialog shareWindow;
    UACommentAdapter commentAdapter;
    ScrollView scrollView;
    InputMethodManager inputMethodManager;

    /**
     * "grab_success" is handled even while paused, so a grab finished in the background still gets
     * its result checked. The other message types only act while this screen is resumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if (event == null) {
            return;
        }
        String type = event.getType();
        if (type.equals("grab_success")) {
            checkGrabResult();
        } else if (isResumed) {
            if (type.equals("newMQMsg")) {
                messageDot.setVisibility(View.VISIBLE);
            } else if (type.equals("grab_failed")) {
                // Marking the grab as requested stops a later "grab_success" message or callback
                // from starting another result check.
                grabRequested = true;
                loadingDialog.dismiss();
                showToast(event.getMessage().getContent(), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * A "updateUA" broadcast reloads the details only while this screen is in front; the loading
     * dialog is dismissed by the refreshActivity callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUAEvent(UAEvent event) {
        if (event == null) {
            return;
        }
        String type = event.getType();
        if (type.equals("updateUA") && isResumed) {
            loadingDialog.show();
            refreshActivity();
        }
    }

    @Override
    public void initData() {
        // Extras are read once here. onResume separately reads "isGuide" and the parcelable
        // "activity" extra each time the screen comes to the front.
        activityId = getIntent().getStringExtra("activity_id");
        uaType = getIntent().getIntExtra(UA_TYPE_EXTRA, TYPE_NEW);
        loadingDialog = new LoadingDialog(UADetailActivity.this);
        // Not cancelable, so the dialog stays up until a network callback dismisses it.
        loadingDialog.setCancelable(false);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Must be balanced by the unregister in onDestroy, or EventBus keeps delivering to a
        // destroyed screen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_ua_detail);
        findViewById(R.id.rlHeader).setBackgroundResource(R.color.bg_light_gray);
        leftBackText = (TextView) findViewById(R.id.tvLeft);
        leftBackText.setBackgroundResource(R.drawable.button_back_dark);
        leftBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightShareText = (TextView) findViewById(R.id.tvRight);
        rightShareText.setBackgroundResource(R.drawable.button_share);
        rightShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(getString(R.string.ua_detail));
        restrictionText = (TextView) findViewById(R.id.tvUARestriction);
        uaNameText = (TextView) findViewById(R.id.tvUAName);
        rewardText = (TextView) findViewById(R.id.tvReward);
        rewardUnitText = (TextView) findViewById(R.id.tvRewardUnit);
        poiNameText = (TextView) findViewById(R.id.tvPoiName);
        addressText = (TextView) findViewById(R.id.tvAddress);
        strategyText = (TextView) findViewById(R.id.tvStrategyMakeMoney);
        promptImg = (ImageView) findViewById(R.id.ivPromptImg);
        leftBottomBtn = (TextView) findViewById(R.id.tvLeftBottom);
        leftBottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a passed but unpaid record the left button leads to account binding.
                // Freshman records open AnswerActivity read-only with "isReviewing". Any other
                // type goes through startAnswer in preview mode, which can still block on the
                // distance check.
                if (activity.getStatus().equals("passed") && !activity.isPaid()) {
                    startActivity(new Intent(context, BindingActivity.class));//去绑定页面
                } else {
                    if (activity.getType().equals("freshman")) {//跳到查看答案页面
                        Intent intent = new Intent();
                        intent.setClass(context, AnswerActivity.class);
                        intent.putExtra("activity", activity);
                        intent.putExtra("isReviewing", true);
                        startActivity(intent);
                    } else {
                        startAnswer(true);
                    }
                }
            }
        });
        rightBottomBtn = (TextView) findViewById(R.id.tvRightBottom);
        rightBottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUAClick();
            }
        });
        navigationLayout = (LinearLayout) findViewById(R.id.llToNavigation);
        navigationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With GPS off the dialog's first button (the settings label) maps to cancel() and
                // opens location settings, while the second button still starts navigation using
                // the cached location.
                if (!GpsUtils.isGpsEnabled(context)) {
                    PromptDialog.show(context, R.drawable.bg_prompt, null, getString(R.string.un_open_gps_in_store_position),
                            getString(R.string.config), getString(R.string.i_know), true, true,
                            new PromptDialog.OnDialogClickListener() {
                                @Override
                                public void cancel() {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }

                                @Override
                                public void confirm() {
                                    openMapNavigation();
                                }
                            });
                } else {
                    openMapNavigation();
                }
            }
        });
        rewardLayout = (LinearLayout) findViewById(R.id.llReward);
        buttonsLayout = (LinearLayout) findViewById(R.id.llBtns);
        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setBackgroundResource(R.color.bg_dark_gray);
        noInternetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry after a failed load reloads both the details and the comments, matching
                // the first load in onResume.
                loadingDialog.show();
                refreshActivity();
                loadComments();
            }
        });
        maskImg = (ImageView) findViewById(R.id.ivMask);
        commentListView = (InScrollViewListView) findViewById(R.id.lvComments);
        commentListView.setFocusable(false);
        commentCountText = (TextView) findViewById(R.id.tvCommentCount);
        setCommentBtn = (TextView) findViewById(R.id.tvSetComment);
        setCommentLayout = (RelativeLayout) findViewById(R.id.rlSetComment);
        commentEdit = (EditText) findViewById(R.id.etComment);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only switches the send button's look between its enabled and disabled drawables;
                // sendBtn is assigned below, which works because this runs only on later edits.
                if (TextUtils.isEmpty(commentEdit.getText())) {
                    sendBtn.setBackgroundResource(R.drawable.layer_commit_comment_false);
                } else {
                    sendBtn.setBackgroundResource(R.drawable.layer_commit_comment);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sendBtn = (TextView) findViewById(R.id.tvSend);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs non-empty text plus a nickname and an avatar; a missing profile
                // leads to MyDataActivity on confirm. Text that is only whitespace shows a toast
                // and clears the field, and otherwise the trimmed text is submitted.
                if (!TextUtils.isEmpty(commentEdit.getText())) {
                    if (!User.getHasNickname() || TextUtils.isEmpty(SSZQApplication.getUser().getAvatar())) {//跳到资料页面
                        PromptDialog.show(context, R.drawable.bg_non_data, null, getString(R.string.is_not_commit_info),
                                getString(R.string.cancel), getString(R.string.confirm), false, true, new PromptDialog.OnDialogClickListener() {
                                    @Override
                                    public void cancel() {

                                    }

                                    @Override
                                    public void confirm() {
                                        startActivity(new Intent(context, MyDataActivity.class));
                                    }
                                });
                    } else {
                        if (TextUtils.isEmpty(commentEdit.getText().toString().trim())) {
                            showToast(getString(R.string.is_not_write_comment), Toast.LENGTH_SHORT);
                            commentEdit.setText("");
                        } else {
                            loadingDialog.show();
                            submitComment(commentEdit.getText().toString().trim());
                        }
                    }
                } else {
                    showToast(getString(R.string.is_not_write_comment), Toast.LENGTH_SHORT);
                    commentEdit.setText("");
                }
            }
        });
        setCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing nickname or avatar opens the profile screen and sets skipRefresh so
                // returning does not reload. A WeChat-bound user gets the inline input box, and
                // any other user is sent to binding first.
                Intent intent;
                User user = SSZQApplication.getUser();
                if (!User.getHasNickname() || TextUtils.isEmpty(user.getAvatar())) {//跳到资料页面
                    skipRefresh = true;
                    intent = new Intent(context, MyDataActivity.class);
                } else {
                    if (user.is_bindwechat()) {//展开评论输入框
                        showCommentInput();
                        return;
                    } else {//跳到绑定页面
                        intent = new Intent(context, BindingActivity.class);
                    }
                }
                startActivity(intent);
            }
        });
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The root layout's size changes are watched so that onLayoutChange can notice the soft
        // keyboard closing.
        findViewById(R.id.rlMain).addOnLayoutChangeListener(this);
        lineImg = (ImageView) findViewById(R.id.ivLine);
        // Header layout made visible here; refreshActivity hides it only when the old-detail
        // request returns an empty response.
        headerLayout = (RelativeLayout) findViewById(R.id.rlCS);
        headerLayout.setVisibility(View.VISIBLE);
        messageDot = (ImageView) findViewById(R.id.ivHintCS);
    }

    @Override
    public void loadData() {
        // Must run before any loadComments or submitComment callback, since both use comments and
        // commentAdapter.
        comments = new ArrayList<>();
        commentAdapter = new UACommentAdapter(this, comments);
        commentListView.setAdapter(commentAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from AnswerActivity or another screen reloads the
        // details unless skipRefresh is set.
        isGuide = getIntent().getBooleanExtra("isGuide", false);
        UserActivity activity = getIntent().getParcelableExtra("activity");
        // Guide mode renders the passed-in record without a network request, then shows the grab
        // guide for an "opening" record and the answer guide for any other status.
        if (isGuide) {
            this.activity = activity;
            refreshUI();
            if (this.activity.getStatus().equals("opening")) {
                ActivityGuideDialog.create(UADetailActivity.this, this.activity).showGrabGuide();
            } else {
                ActivityGuideDialog.create(UADetailActivity.this, this.activity).showAnswerGuide();
            }
        } else {
            // A parcelable record without guide mode is shown as-is and the early return leaves
            // skipRefresh unchanged.
            if (activity != null) {
                this.activity = activity;
                refreshUI();
                return;
            } else {
                // Loads from the network only when an id exists and the previous screen was not
                // the profile page opened by the comment button.
                if (!skipRefresh && !TextUtils.isEmpty(activityId)) {
                    loadingDialog.show();
                    refreshActivity();
                    loadComments();
                }
            }
        }
        // Cleared here so that only one resume is skipped per profile visit.
        skipRefresh = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard opened by showCommentInput so that it does not stay over the next
        // screen.
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.rlMain).getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in initData.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Right-button handler. For an "opening" record the user must already have finished the
     * freshman task. An online record flagged "find_poi" opens NewStorePositionActivity, and any
     * other record is grabbed.
     */
    final void onUAClick() {
        User user = SSZQApplication.getUser();

        if (activity.getStatus().equals("opening")) {
            if (!user.isNot_freshman()) {
                showFreshmanDialog();
            } else {
                if (activity.getType().equals("online") && !TextUtils.isEmpty(activity.getTask_flag()) &&
                        activity.getTask_flag().equals("find_poi")) {
                    Intent intent = new Intent(this, NewStorePositionActivity.class);
                    intent.putExtra("activity", activity);
                    startActivity(intent);
                } else {
                    loadingDialog.show();
                    requestGrab();//抢单
                }
            }
        } else if (activity.getStatus().equals("passed") && !activity.isPaid()) {//去绑定
            startActivity(new Intent(context, BindingActivity.class));
        } else {
            if (activity.getType().equals("freshman")) {
                Intent intent = new Intent();
                intent.putExtra("activity", activity);
                // Freshman records open the answer screen only after an invitation code was
                // entered or the user already has a parent code; otherwise the invitation screen
                // comes first.
                if (CacheUtil.getBoolean("isCommitInputInvite", false) || !TextUtils.isEmpty(user.getParent_invitation_code())) {
                    intent.setClass(context, AnswerActivity.class);
                    intent.putExtra("isFreshmanUA", true);
                } else {
                    intent.setClass(context, InputInviteCodeActivity.class);
                }
                startActivity(intent);
            } else {
                startAnswer(false);
            }
        }
    }

    /**
     * Any non-empty response counts as success. The new comment is inserted locally at the top
     * instead of reloading, with only content and nickname filled in.
     */
    private void submitComment(final String content) {
        ActivityApi.getInstance().submitComment(activityId, content, new RawCallback() {
            @Override
            public void onCallback(String response) {
                loadingDialog.dismiss();
                if (!response.isEmpty()) {
                    commentEdit.setText("");
                    showToast(getString(R.string.submit_comment_success), Toast.LENGTH_SHORT);

                    Comment comment = new Comment();
                    comment.setContent(content);
                    comment.setUsername(SSZQApplication.getUser().getNickname());
                    comments.add(0, comment);
                    commentAdapter.notifyDataSetChanged();

                    // The count shown is the local list size after the insert, e.g. three loaded
                    // comments plus the new one gives 4.
                    commentCountText.setText(getString(R.string.comment_) + comments.size() + ")");
                    Intent intent = new Intent();
                    // Sets RESULT_OK so the caller can tell that a comment was posted.
                    setResult(Activity.RESULT_OK, intent);
                }
            }
        });
    }

    private void loadComments() {
        // Comments are fetched only for TYPE_NEW and TYPE_RESUMED; other types keep the empty list
        // and the layout's count text.
        if (uaType == TYPE_NEW || uaType == TYPE_RESUMED) {
            ActivityApi.getInstance().getComments(activityId, new RawCallback() {
                @Override
                public void onCallback(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        final List<Comment> tmp = Comment.getList(jsonObject.getString("comments"));
                        // An empty or missing list leaves the current entries in place, while the
                        // count still comes from the server's "count" field.
                        if (tmp != null && tmp.size() > 0) {
                            comments.clear();
                            comments.addAll(tmp);
                            commentAdapter.notifyDataSetChanged();
                        }
                        commentCountText.setText(getString(R.string.comment_) + jsonObject.getInt("count") + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    final void refreshActivity() {
        // TYPE_NEW, TYPE_RESUMED and TYPE_ASSIGNED share the regular detail endpoint, and TYPE_OLD
        // uses the old one; no request is made for any other type.
        if (uaType == TYPE_NEW || uaType == TYPE_RESUMED || uaType == TYPE_ASSIGNED) {
            ActivityApi.getInstance().getActivityDetail(activityId, new RawCallback() {
                @Override
                public void onCallback(String response) {
                    try {
                        // The header is restored and the offline panel hidden before parsing, so a
                        // bad regular response shows a toast over the normal layout.
                        headerLayout.setVisibility(View.VISIBLE);
                        noInternetLayout.setVisibility(View.GONE);
                        JSONObject jsonObject = new JSONObject(response);
                        activity = UserActivity.getUA(jsonObject);
                        refreshUI();
                    } catch (JSONException e) {
                        // An empty response also lands here, because parsing an empty string
                        // throws JSONException.
                        showToast(getString(R.string.load_data_failed), Toast.LENGTH_SHORT);
                    }
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            });
        } else if (uaType == TYPE_OLD) {
            ActivityApi.getInstance().getOldActivityDetail(activityId, new RawCallback() {
                @Override
                public void onCallback(String response) {
                    // For old records an empty response means the request failed: the header is
                    // hidden and the tap-to-retry panel is shown.
                    if (TextUtils.isEmpty(response)) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        headerLayout.setVisibility(View.GONE);
                        noInternetLayout.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            headerLayout.setVisibility(View.VISIBLE);
                            noInternetLayout.setVisibility(View.GONE);
                            JSONObject jsonObject = new JSONObject(response);
                            activity = UserActivity.getUA(jsonObject);
                            refreshUI();
                        } catch (JSONException e) {
                            showToast(getString(R.string.load_data_failed), Toast.LENGTH_SHORT);
                        }
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * TYPE_NEW grabs by id, while TYPE_OLD sends the whole record. An empty response is reported
     * as a failure, and anything else is followed by a separate result request.
     */
    private void requestGrab() {
        if (uaType == TYPE_NEW) {
            ActivityApi.getInstance().grabActivity(activity.getActivity_id(), new RawCallback() {
                @Override
                public void onCallback(String response) {
                    if (response.isEmpty()) {
                        loadingDialog.dismiss();
                        showToast(context.getString(R.string.grab_ua_wrong_info), Toast.LENGTH_SHORT);
                    } else {
                        checkGrabResult();
                    }
                }
            });
        } else if (uaType == TYPE_OLD) {
            ActivityApi.getInstance().grabOldActivity(activity, new RawCallback() {
                @Override
                public void onCallback(String response) {
                    if (response.isEmpty()) {
                        loadingDialog.dismiss();
                        showToast(context.getString(R.string.grab_ua_wrong_info), Toast.LENGTH_SHORT);
                    } else {
                        checkGrabResult();
                    }
                }
            });
        }
    }

    /**
     * The guard lets only the first trigger through, whether it comes from the grab callback or a
     * "grab_success" event, so the success dialog appears at most once.
     */
    final void checkGrabResult() {
        if (!grabRequested) {
            grabRequested = true;
            ActivityApi.getInstance().getGrabResult(activityId, new RawCallback() {
                @Override
                public void onCallback(String response) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only a "status" of "ok" counts as success; any other status or
                        // unparsable body shows the same failure toast.
                        if (jsonObject.getString("status").equals("ok")) {
                            //抢单成功
                            PromptDialog.show(context, R.drawable.bg_grab_succeed, null, getString(R.string.grab_success)
                                    , null, getString(R.string.i_know), false, true, null);
                        } else {
                            showToast(getString(R.string.grab_ua_wrong_info), Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        showToast(getString(R.string.grab_ua_wrong_info), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * On confirm, a user who already has an invitation code goes to MainActivity with the record
     * and "isFreshmanUA", and any other user goes to the invitation screen. This screen finishes
     * either way.
     */
    private void showFreshmanDialog() {
        PromptDialog.show(this, R.drawable.bg_prompt, null, getString(R.string.need_complete_freshman_ua),
                getString(R.string.cancel), getString(R.string.confirm), true, true, new PromptDialog.OnDialogClickListener() {
                    @Override
                    public void cancel() {
                    }

                    @Override
                    public void confirm() {
                        Intent intent;
                        if (CacheUtil.getBoolean("isCommitInputInvite", false) || !TextUtils.isEmpty(SSZQApplication.getUser().getParent_invitation_code())) {
                            intent = new Intent(context, MainActivity.class);
                            intent.putExtra("activity", activity);
                            intent.putExtra("isFreshmanUA", true);
                        } else {
                            intent = new Intent(context, InputInviteCodeActivity.class);
                            intent.putExtra("activity", activity);
                        }
                        startActivity(intent);
                        finish();
                    }
                });
    }

    /**
     * Offline records show the store name, address and navigation entry. Other types hide
     * navigation and the whole comment section.
     */
    final void refreshUI() {
        if (activity.getType().equals("offline")) {
            navigationLayout.setVisibility(View.VISIBLE);
            addressText.setText(activity.getPoi().getAddress());
            poiNameText.setText(activity.getPoi().getName());
        } else {
            navigationLayout.setVisibility(View.GONE);
            findViewById(R.id.llComment).setVisibility(View.GONE);
        }
        uaNameText.setText(activity.getTitle());
        strategyText.setText(activity.getDescription());
        // Order matters: updateStatusUI sets isTimeout before updateButtons reads it.
        updateStatusUI();
        updateRewardUI();
        updateButtons();
        showFirstShareDialog();
        // The store name is passed only when the record has a poi, otherwise null.
        setConsultInfo(activity.getPoi() != null ? activity.getPoi().getName() : null, activity.getTitle());
    }

    //页面头部状态提示
    private void updateStatusUI() {
        // Statuses not listed leave the previous text and image unchanged.
        switch (activity.getStatus()) {
            case "passed":
                setPassedStatus();
                break;
            case "unpassed":
                setUnpassedStatus();
                break;
            case "submit":
                setSubmitStatus();
                break;
            case "answering":
            case "redo":
                setAnsweringStatus();
                break;
            case "opening":
                setOpeningStatus();
                break;
        }
        // A recycled record overrides the status text with the timeout message. A recycled, passed
        // or unpassed record also has its cached entry under activityId removed.
        if (activity.is_recycle() || activity.getStatus().equals("passed") || activity.getStatus().equals("unpassed")) {
            if (activity.is_recycle()) {
                restrictionText.setText(R.string.ua_timeout);
                isTimeout = true;
            }
            if (CacheUtil.getString(activityId, null) != null) {
                CacheUtil.remove(activityId);
            }
        }
    }

    private void setPassedStatus() {
        // Paid records show the bonus message when a bonus exists and the points message
        // otherwise; unpaid ones show the follow-up prompt.
        if (activity.isPaid()) {
            if (activity.getBonus() > 0) {
                restrictionText.setText(R.string.ua_passed_of_bonus);
            } else {
                restrictionText.setText(R.string.ua_passed_of_points);
            }
            promptImg.setBackgroundResource(R.drawable.bg_pass);
        } else {
            restrictionText.setText(R.string.un_focus_cnpl);
            promptImg.setBackgroundResource(R.drawable.bg_to_focus);
        }
    }

    private void setUnpassedStatus() {
        restrictionText.setText(R.string.ua_un_passed);
        promptImg.setBackgroundResource(R.drawable.bg_unpass);
    }

    private void setSubmitStatus() {
        restrictionText.setText(R.string.ua_reviewing);
        promptImg.setBackgroundResource(R.drawable.bg_review);
    }

    private void setAnsweringStatus() {
        // The countdown is skipped in guide mode and for freshman records, which show the greeting
        // instead.
        if (!isGuide && !activity.getType().equals("freshman")) {//倒计时
            String timeMessage = getRemainingTimeText();
            if (activity.getStatus().equals("answering")) {
                restrictionText.setText(timeMessage);
                promptImg.setBackgroundResource(R.drawable.bg_answering);
            } else if (activity.getStatus().equals("redo")) {
                // Collects the 1-based numbers of questions marked "redo", each followed by the
                // separator; e.g. questions 2 and 5 give "2、5、".
                StringBuilder redoQuestions = new StringBuilder();
                for (int i = 0; i < activity.getPaper().getQuestions().size(); i++) {
                    if (((Question) activity.getPaper().getQuestions().get(i)).getStatus().equals("redo")) {
                        redoQuestions.append(i + 1 + "、");
                    }
                }
                // At least one number plus a separator makes length two or more; the trailing
                // separator is then dropped, so "2、5、" becomes "2、5". With no redo questions the
                // text is left as it was.
                if (redoQuestions.length() >= 2) {
                    String redoText = getString(R.string.need_redo, redoQuestions.deleteCharAt(redoQuestions.length() - 1).
                            toString()) + "\n" + timeMessage;
                    restrictionText.setText(redoText);
                }
                // Clears the builder after use; it is local, so this has no effect outside this
                // call.
                redoQuestions.setLength(0);
            }
        } else {
            restrictionText.setText(R.string.hello_player);
            promptImg.setBackgroundResource(R.drawable.bg_answering);
        }
    }

    private void setOpeningStatus() {
        if (isGuide) {
            restrictionText.setText(R.string.hello_player);
        } else {
            // Integer division by 3600 drops any remainder, e.g. a duration of 5400 shows as 1.
            restrictionText.setText(String.format(this.getString(R.string.time_limit),
                    activity.getDuration() / 3600));
        }
        promptImg.setBackgroundResource(R.drawable.bg_answering);
    }

    private String getRemainingTimeText() {
        try {
            // The pattern's " Z" zone token expects a space and a zone, so the trailing "Z" of
            // end_time is turned into " UTC", e.g. ".123Z" becomes ".123 UTC".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
            String endTime = activity.getEnd_time().replace("Z", " UTC");
            Date end = sdf.parse(endTime);
            Date now = new Date();
            // A remaining time of zero or less marks the record as timed out, which hides the
            // button bar in updateButtons.
            long remainingTime = end.getTime() - now.getTime();
            if (remainingTime <= 0) {
                isTimeout = true;
                return getString(R.string.ua_timeout);
            } else {
                isTimeout = false;
                String message = getString(R.string.surplus_of_answer_time);
                // Milliseconds are converted to whole seconds for formatDuration, e.g. 90500 ms
                // gives 90.
                message += TimeFormatUtils.formatDuration(this, (int) remainingTime / 1000);
                return message;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only after a ParseException; isTimeout is then left as it was.
        return null;
    }

    private void updateRewardUI() {
        // Bonus takes priority over points; when neither is positive the reward badge is hidden
        // but still takes up its space.
        if (activity.getBonus() > 0) {
            rewardText.setText(activity.getBonus() + "");
            rewardUnitText.setText(getString(R.string.bonus_unit2));
            rewardLayout.setBackgroundResource(R.drawable.round_yellow_black);
        } else {
            if (activity.getPoints() > 0) {
                rewardText.setText(activity.getPoints() + "");
                rewardUnitText.setText(getString(R.string.point_unit2));
                rewardLayout.setBackgroundResource(R.drawable.round_blue_black);
            } else {
                rewardLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateButtons() {
        // Only hides the whole bar; the switch below still sets the children, so they are ready if
        // the bar is shown again.
        if (isTimeout) {
            buttonsLayout.setVisibility(View.GONE);
        }
        switch (activity.getStatus()) {
            case "opening":
                leftBottomBtn.setVisibility(View.VISIBLE);
                leftBottomBtn.setText(getString(R.string.preview));
                rightBottomBtn.setVisibility(View.VISIBLE);
                // Online records flagged "find_poi" label the button for finding a new store,
                // matching the branch taken in onUAClick.
                if (activity.getType().equals("online") && !TextUtils.isEmpty(activity.getTask_flag()) &&
                        activity.getTask_flag().equals("find_poi")) {
                    rightBottomBtn.setText(getString(R.string.find_new_store));
                } else {
                    rightBottomBtn.setText(getString(R.string.grab_ua));
                }
                break;
            case "answering":
                leftBottomBtn.setVisibility(View.GONE);
                rightBottomBtn.setVisibility(View.VISIBLE);
                rightBottomBtn.setText(getString(R.string.start_answer));
                break;
            case "redo":
                leftBottomBtn.setVisibility(View.GONE);
                rightBottomBtn.setVisibility(View.VISIBLE);
                rightBottomBtn.setText(getString(R.string.modify_answer));
                break;
            case "passed":
            case "submit":
                User user = SSZQApplication.getUser();
                // A passed record with a bonus, for a user missing either the third-party account
                // id or the payment id, gets a get-money button and, when showGetMoneyPrompt is
                // set, a dialog leading to binding.
                if (activity.getStatus().equals("passed") && activity.getBonus() > 0 &&
                        (TextUtils.isEmpty(user.getThird_party_account_id()) || TextUtils.isEmpty(user.getPayment_id()))) {
                    rightBottomBtn.setVisibility(View.VISIBLE);
                    rightBottomBtn.setText(R.string.get_money);
                    if (showGetMoneyPrompt) {
                        PromptDialog.show(context, R.drawable.bg_prompt, null, getString(R.string.pass_not_focus),
                                getString(R.string.cancel), getString(R.string.get_money), false, true, new PromptDialog.OnDialogClickListener() {
                                    @Override
                                    public void cancel() {
                                    }

                                    @Override
                                    public void confirm() {//绑定页面
                                        startActivity(new Intent(context, BindingActivity.class));
                                    }
                                });
                    }
                } else {
                    rightBottomBtn.setVisibility(View.GONE);
                }
                leftBottomBtn.setVisibility(View.VISIBLE);
                leftBottomBtn.setText(getString(R.string.check_answers));
                break;
            case "unpassed":
                leftBottomBtn.setVisibility(View.VISIBLE);
                leftBottomBtn.setText(getString(R.string.look));
                rightBottomBtn.setVisibility(View.GONE);
                break;
        }
    }

    //开始答卷，离店太远时弹窗提示
    private void startAnswer(boolean isPreview) {
        // Only an offline record being answered is checked against the store distance; previews
        // and other statuses go straight to the answer screen.
        if (activity.getStatus().equals("answering") && activity.getType().equals("offline")) {
            LatLng current = CacheUtil.getLocation();
            // poi_location holds the longitude at index 0 and the latitude at index 1, so they are
            // swapped into LatLng's latitude-first order.
            LatLng poi = new LatLng((Double) activity.getPoi_location().get(1),
                    (Double) activity.getPoi_location().get(0));
            float distance = AMapUtils.calculateLineDistance(current, poi);//计算该点与当前点距离
            // Beyond 1000 metres the answer screen is not opened. With GPS off the settings label
            // (cancel) opens location settings; otherwise a dialog offers navigation to the store.
            if (distance > 1000.0) {//距离超出1000米
                if (!GpsUtils.isGpsEnabled(this)) {
                    PromptDialog.show(this, R.drawable.bg_prompt, null, getString(R.string.un_open_gps_in_ua_detail),
                            getString(R.string.config), getString(R.string.i_know), false, true, new PromptDialog.OnDialogClickListener() {
                                @Override
                                public void cancel() {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }

                                @Override
                                public void confirm() {

                                }
                            });
                } else {
                    PromptDialog.show(context, R.drawable.bg_distance_exceeded, null, getString(R.string.distance_exceeded),
                            getString(R.string.i_know), getString(R.string.to_navigation), true, true, new PromptDialog.OnDialogClickListener() {
                                @Override
                                public void cancel() {
                                }

                                @Override
                                public void confirm() {
                                    openMapNavigation();
                                }
                            });
                }
                return;
            }
        }
        Intent intent = new Intent(this, AnswerActivity.class);
        intent.putExtra("activity", activity);//开始作答
        intent.putExtra("isPreview", isPreview);
        // Started for a result so that onActivityResult can pick up a changed activity id through
        // RESULT_CHANGED.
        startActivityForResult(intent, REQUEST_ANSWER);
    }

    final void openMapNavigation() {
        List<String> map = MapAppUtils.getInstalledMapApps(context);
        // With no map app found, both a toast and a dialog report it.
        if (map.size() == 0) {
            showToast(getString(R.string.no_map_app), Toast.LENGTH_SHORT);
            PromptDialog.show(context, R.drawable.bg_unpass, null, getString(R.string.no_map_app),
                    null, getString(R.string.confirm), true, true, null);
        } else {
            boolean hasGaodeMap = false, hasBaiduMap = false;
            for (String name : map) {
                if (name.equals("aMap")) {
                    hasGaodeMap = true;
                } else if (name.equals("baiduMap")) {
                    hasBaiduMap = true;
                }
            }

            // The "aMap" entry is preferred over "baiduMap" when both are installed; it receives
            // latitude then longitude as strings.
            if (hasGaodeMap) {
                MapAppUtils.openNavigation(context, "aMap", String.valueOf(activity.getPoi_location().get(1)),
                        String.valueOf(activity.getPoi_location().get(0)), null, null);
            } else if (hasBaiduMap) {
                LatLng current = CacheUtil.getLocation();
                // For the "baiduMap" entry, the request gets the cached current position and then
                // the store, each as longitude then latitude; its callback ignores the response.
                ApiClient.getInstance().requestBaiduNavigation(String.valueOf(current.longitude), String.valueOf(current.latitude),
                        String.valueOf(activity.getPoi_location().get(0)), String.valueOf(activity.getPoi_location().get(1)),
                        new RawCallback() {
                            @Override
                            public void onCallback(String response) {
                            }
                        });
            }
        }
    }

    final void showShareDialog() {
        // Created once and reused, so the activity id passed in is the one loaded when the share
        // button was first pressed.
        if (shareWindow == null) {
            shareHandler = new Handler();
            shareWindow = new ShareDialog(100, UADetailActivity.this,
                    activity.getActivity_id(), shareHandler);
            shareWindow.setFocusable(true);
            shareWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The mask is shown while the share menu is open and hidden again when it
                    // closes.
                    maskImg.setVisibility(View.GONE);
                }
            });
        }
        maskImg.setVisibility(View.VISIBLE);
        shareWindow.showAtLocation(findViewById(R.id.rlMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);//显示分享菜单
    }

    final void showCommentInput() {
        setCommentLayout.setVisibility(View.VISIBLE);
        commentEdit.setFocusable(true);
        commentEdit.requestFocus();
        buttonsLayout.setVisibility(View.GONE);
        // toggleSoftInput opens the keyboard here because the edit field has just been focused.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // Delayed 200 ms so that the scroll happens after the input box and keyboard have resized
        // the layout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ANSWER) {
            // A changed answer replaces the id and moves TYPE_NEW to TYPE_RESUMED and TYPE_OLD to
            // TYPE_ASSIGNED; the following onResume reloads with these values.
            if (resultCode == RESULT_CHANGED) {
                activityId = data.getStringExtra("activity_id");
                if (uaType == TYPE_NEW) {
                    uaType = TYPE_RESUMED;
                } else if (uaType == TYPE_OLD) {
                    uaType = TYPE_ASSIGNED;
                }
            }
        } else if (shareWindow != null && shareWindow.uiListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareWindow.uiListener);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        //键盘收起时隐藏评论输入框，恢复底部按钮
        if (bottom - oldBottom > 300) {
            setCommentLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showFirstShareDialog() {
        //第一次显示奖励出现时，弹出分享面板
        if (activity.getStatus().equals("passed") && activity.isPaid() && activity.getBonus() > 0) {
            // The flag key is per activity id, so each paid record prompts once.
            String key = activity.getActivity_id() + "isShowShare";
            if (!CacheUtil.getBoolean(key, false)) {
                PromptDialog.show(context, R.drawable.bg_get_pet, null, getString(R.string.first_share_ua),
                        getString(R.string.cancel), getString(R.string.confirm), false, true, new PromptDialog.OnDialogClickListener() {
                            @Override
                            public void cancel() {

                            }

                            @Override
                            public void confirm() {
                                showShareDialog();
                            }
                        });
                // Stored as soon as the dialog is shown, whatever the user picks, so the prompt
                // never repeats for the same id.
                CacheUtil.putBoolean(key, true);
            }
        }
    }
}
