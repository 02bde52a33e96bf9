/*
 * Shows the question paper of one UserActivity as swipeable pages, one fragment per question
 * chosen by its type, and sets the bottom buttons, progress bar or status label, submission and
 * grabbing from the activity status. initData must run before initView, because the pager adapter
 * wraps the fragments list it creates, and initView must run before loadData, which fills those
 * views. loadData may replace the passed UserActivity with a cached JSON copy, and onPause writes
 * it back after any change, so answers survive leaving the screen. Fragments report edits through
 * EventBus QuestionEvents, which update the shared userActivity, and grab results come back as
 * MsgEvents and API callbacks.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.adapter.table.QuestionPagerAdapter;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.entity.FileEntity;
import com.galdelio.shunshouzhuanqian.entity.Question;
import com.galdelio.shunshouzhuanqian.entity.UserActivity;
import com.galdelio.shunshouzhuanqian.entity.eventBus.MsgEvent;
import com.galdelio.shunshouzhuanqian.entity.eventBus.QuestionEvent;
import com.galdelio.shunshouzhuanqian.fragment.question.BaseQFragment;
import com.galdelio.shunshouzhuanqian.fragment.question.BlankFragment;
import com.galdelio.shunshouzhuanqian.fragment.question.ChoiceFragment;
import com.galdelio.shunshouzhuanqian.fragment.question.NumberBlankFragment;
import com.galdelio.shunshouzhuanqian.fragment.question.OperationFragment;
import com.galdelio.shunshouzhuanqian.fragment.question.RecordFragment;
import com.galdelio.shunshouzhuanqian.fragment.question.TableQFragment;
import com.galdelio.shunshouzhuanqian.util.ActivityCacheUtil;
import com.galdelio.shunshouzhuanqian.view.ActivityGuideDialog;
import com.galdelio.shunshouzhuanqian.view.MViewPager;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.galdelio.shunshouzhuanqian.widget.PromptDialog;
import com.galdelio.shunshouzhuanqian.widget.QuestionNumberPopup;
import com.galdelio.shunshouzhuanqian.widget.ShareDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds one UserActivity as the shared state that fragments, popups and API calls read, and
 * rebuilds the bottom bar from it after every answer event.
 */
public class AnswerActivity extends BaseActivity {
    /**
     * Intent and Bundle keys. initData, initFragments and the save/restore methods use the same
     * strings as literals, so changing a value here does not change the key those methods read.
     */
    public static final String PREVIEW_KEY = "isPreview";
    public static final String FRESHMAN_KEY = "isFreshmanUA";
    public static final String PAGE_INDEX_KEY = "pageIndex";
    public static final String CURRENT_INDEX_KEY = "currentIndex";
    public static final String CURRENT_PAGE_INDEX_KEY = "currentPageIndex";
    /**
     * Keys used only in the saved instance state, so the photo fields and click index survive
     * recreation.
     */
    protected static final String PHOTO_PATH_KEY = "currentPhotoPath";
    protected static final String PHOTO_NAME_KEY = "currentPhotoName";
    protected static final String IMAGE_URI_KEY = "currentImageURI";
    protected static final String CLICK_INDEX_KEY = "currentClickIndex";
    /**
     * Photo state that onSaveInstanceState persists when non-null and onRestoreInstanceState reads
     * back.
     */
    protected String photoPath = null;
    protected String photoName = null;
    protected Uri photoUri = null;
    /**
     * Zero-based index of the shown page. initFragments treats 0 as "open the first redo
     * question", and updateBottomButtons compares it with the last index.
     */
    protected int pageIndex = 0;
    /**
     * -1 means no click index is set, and onSaveInstanceState skips saving it in that case.
     */
    protected int clickIndex = -1;
    LinearLayout bottomLayout;
    InputMethodManager inputMethodManager;
    TextView leftButton;
    TextView middleButton;
    TextView rightButton;
    TextView titleView;
    ProgressBar progressBar;
    TextView questionStatusView;
    MViewPager viewPager;
    TextView numberView;
    TextView countView;
    ImageView leftIcon;
    ImageView maskView;
    ImageView shareView;
    TextView reviewView;
    View mainView;
    /**
     * One fragment per question whose type initFragments recognises, in paper order. The pager
     * adapter holds this same list.
     */
    List<BaseQFragment> fragments;
    ShareDialog sharePopup;
    QuestionNumberPopup numberPopup;
    LinearLayout numberLayout;
    LinearLayout noInternetLayout;
    /**
     * Set to the first question in loadData. The status label and the button layout depend on it.
     */
    protected Question currentQuestion;
    /**
     * Preview shows the share icon instead of the number panel, skips the cache, and makes
     * submitAnswer just finish.
     */
    protected boolean preview;
    /**
     * Guide mode skips the cache and the start time, shows ActivityGuideDialog, and makes
     * checkGrabCondition do nothing.
     */
    protected boolean guide;
    /**
     * Freshman mode uses the fixed cache key "freshmanData" and sends submission to
     * VerifyPhoneActivity instead of the API.
     */
    protected boolean freshman;
    /**
     * Set by every QuestionEvent that passes the guard. onPause writes the cache only when it is
     * true.
     */
    protected boolean answerChanged;
    /**
     * Guard for checkGrabStatus: while true, further status checks are skipped.
     */
    protected boolean grabbing;
    UserActivity userActivity;
    private QuestionPagerAdapter pagerAdapter;
    /**
     * Created eagerly and handed to the number popup. The share handler is created lazily together
     * with its popup.
     */
    private Handler numberPopupHandler = new AnswerNumberHandler(this);
    private Handler sharePopupHandler;

    /**
     * Delivered on the main thread because it changes views. The event type chooses between
     * locking navigation and applying an answer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuestionEvent(QuestionEvent event) {
        // Events without a question, or arriving before userActivity is set, are ignored entirely,
        // including the answerChanged flag.
        if (event != null && event.getQuestion() != null && userActivity != null) {
            int i;
            // While recording, paging, the number panel, back icon and bottom buttons are
            // disabled, and "recordComplete" re-enables them.
            if (event.getType().equals("recording")) {
                setBottomEnabled(false);
            } else if (event.getType().equals("recordComplete")) {
                setBottomEnabled(true);
            } else if (userActivity.getStatus().equals("answering") || userActivity.getStatus().equals("redo")) {
                //事件通知题目答案改变
                Question item = event.getQuestion();
                // In answering or redo status, the edited question replaces the paper entry with
                // the same question_id. If no id matches, the list stays unchanged and only the
                // buttons refresh.
                int size = userActivity.getPaper().getQuestions().size();
                for (i = 0; i < size; i++) {
                    if (userActivity.getPaper().getQuestions().get(i).getQuestion_id().equals(item.getQuestion_id())) {
                        userActivity.getPaper().getQuestions().set(i, item);
                        break;
                    }
                }
                //刷新进度条
                if (userActivity.getStatus().equals("answering")) {
                    // Recounts answered questions over the whole paper. For example, 2 answered
                    // out of 5 sets progress to 2. Redo status shows the status label rather than
                    // the bar, so the bar is not updated then.
                    i = 0;
                    for (Question question : userActivity.getPaper().getQuestions()) {
                        if (question.isAnswer()) {
                            i++;
                        }
                    }
                    progressBar.setProgress(i);
                }
                //刷新底部按钮
                updateBottomButtons();
            }
            // Also set for recording events, so onPause rewrites the cache after any accepted
            // event.
            this.answerChanged = true;
        }
    }

    /**
     * Only handled while resumed (isResumed comes from BaseActivity), so grab results arriving in
     * the background are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if (event != null && isResumed) {
            if (event.getType().equals("grab_success")) {
                checkGrabStatus();
            } else if (event.getType().equals("grab_failed")) {
                // Marks grabbing, so later checkGrabStatus calls return at once while this flag
                // stays set. The failure message is shown as a toast.
                grabbing = true;
                loadingDialog.dismiss();
                showToast(event.getMessage().getContent(), 0);
            }
        }
    }

    /**
     * Reads the launch extras. The literals match PREVIEW_KEY and FRESHMAN_KEY, and
     * "currentPageIndex" is the key onRestoreInstanceState writes on relaunch.
     */
    @Override // com.galdelio.shunshouzhuanqian.activity.BaseActivity
    public void initData() {
        this.loadingDialog = new LoadingDialog(this);
        this.pageIndex = getIntent().getIntExtra("currentPageIndex", 0);
        this.userActivity = (UserActivity) getIntent().getParcelableExtra("activity");
        this.preview = getIntent().getBooleanExtra("isPreview", false);
        this.guide = getIntent().getBooleanExtra("isGuide", false);
        this.freshman = getIntent().getBooleanExtra("isFreshmanUA", false);
        // Must exist before initView, which passes this list to the pager adapter.
        this.fragments = new ArrayList();
        // Registers both @Subscribe methods; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Binds views and listeners. Preview mode swaps the question-number panel for the share icon.
     */
    @Override // com.galdelio.shunshouzhuanqian.activity.BaseActivity
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_answer);
        this.mainView = findViewById(R.id.rlMain);
        this.noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        this.noInternetLayout.setBackgroundResource(R.color.bg_dark_gray);
        this.noInternetLayout.setOnClickListener(new AnswerNoInternetClickListener(this));
        // "input_method" is the Context.INPUT_METHOD_SERVICE name.
        this.inputMethodManager = (InputMethodManager) getSystemService("input_method");
        this.viewPager = (MViewPager) findViewById(R.id.viewPager);
        // The adapter is built over the still-empty fragments list, and initFragments fills it and
        // then notifies the adapter.
        this.pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager(), this.fragments);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new AnswerPageChangeListener(this));
        this.leftIcon = (ImageView) findViewById(R.id.tvLeft);
        this.leftIcon.setOnClickListener(new AnswerBackClickListener(this));
        this.titleView = (TextView) findViewById(R.id.tvTitle);
        this.numberView = (TextView) findViewById(R.id.tvNumber);
        this.countView = (TextView) findViewById(R.id.tvCount);
        this.bottomLayout = (LinearLayout) findViewById(R.id.llBottom);
        this.leftButton = (TextView) findViewById(R.id.tvBtmLeft);
        this.leftButton.setOnClickListener(new AnswerLeftClickListener(this));
        this.middleButton = (TextView) findViewById(R.id.tvBtmMid);
        this.middleButton.setOnClickListener(new AnswerMiddleClickListener(this));
        this.rightButton = (TextView) findViewById(R.id.tvBtmRight);
        this.rightButton.setOnClickListener(new AnswerRightClickListener(this));
        this.numberLayout = (LinearLayout) findViewById(R.id.llNumber);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.questionStatusView = (TextView) findViewById(R.id.tvQuestionStatus);
        this.reviewView = (TextView) findViewById(R.id.tvReviewDescription);
        this.maskView = (ImageView) findViewById(R.id.ivMask);
        this.shareView = (ImageView) findViewById(R.id.ivShare);
        // In preview the early return also skips attaching the number-panel click listener.
        if (this.preview) {
            this.shareView.setVisibility(View.VISIBLE);
            this.shareView.setOnClickListener(new AnswerShareClickListener(this));
            this.numberLayout.setVisibility(View.GONE);
            return;
        }
        this.shareView.setVisibility(View.GONE);
        this.numberLayout.setVisibility(View.VISIBLE);
        this.numberLayout.setOnClickListener(new AnswerNumberClickListener(this));
    }

    /**
     * Picks the data source, marks already reviewed questions as answered, builds the pages and
     * refreshes the status and buttons.
     */
    @Override // com.galdelio.shunshouzhuanqian.activity.BaseActivity
    public void loadData() {
        // The cache is used only for real answering. Freshman data uses a fixed key; other
        // activities are keyed by activity_id.
        if (!this.preview && !this.guide) {
            String cache;
            if (this.freshman) {
                cache = ActivityCacheUtil.getString("freshmanData", null);
            } else {
                cache = ActivityCacheUtil.getString(this.userActivity.getActivity_id(), null);
            }
            if (cache != null) {
                // A cached copy replaces the intent's UserActivity entirely, so in-progress
                // answers and a previously stamped start time come back.
                this.userActivity = new Gson().fromJson(cache, UserActivity.class);
            }
        }
        // Assumes the paper has at least one question; the first one drives the initial status and
        // buttons.
        this.currentQuestion = this.userActivity.getPaper().getQuestions().get(0);
        // The review note is shown only for a redo question with non-empty review text.
        if (this.currentQuestion.getStatus().equals("redo") && !TextUtils.isEmpty(this.currentQuestion.getReview_description())) {
            this.reviewView.setVisibility(View.VISIBLE);
            this.reviewView.setText(this.currentQuestion.getReview_description());
        } else {
            this.reviewView.setVisibility(View.GONE);
        }
        // Passed and redo questions count as answered, so the progress count, submit checks and
        // button rules treat them as done. This runs before initFragments, so the flags are
        // already set when the questions go into the fragment arguments.
        for (Question question : this.userActivity.getPaper().getQuestions()) {
            if (question.getStatus().equals("passed") || question.getStatus().equals("redo")) {
                question.setAnswer(true);
            }
        }
        // Must precede updateBottomButtons, which compares pageIndex with fragments.size() - 1.
        initFragments();
        this.countView.setText("/" + this.userActivity.getPaper().getQuestions().size());
        updateStatusView();
        updateBottomButtons();
        if (this.guide) {
            ActivityGuideDialog.create(this, this.userActivity).setListener(new AnswerGuideListener(this));
        }
        // Stamps the start time only once: 0 means unset, so a cached copy keeps its earlier
        // value.
        if (!this.guide && !this.preview && this.userActivity.getStart_answer_time() == 0) {
            this.userActivity.setStart_answer_time(System.currentTimeMillis());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the application-wide timer only if it is not running yet, and not in preview or
        // guide mode.
        if (!this.preview && !this.guide && SSZQApplication.startTime == 0) {
            SSZQApplication.initStartTime();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves under the same key loadData reads, and only after an accepted QuestionEvent, so
        // merely viewing does not write the cache.
        if (!this.preview && !this.guide && this.answerChanged) {
            if (this.freshman) {
                ActivityCacheUtil.putString("freshmanData", new Gson().toJson(this.userActivity));
            } else {
                ActivityCacheUtil.putString(this.userActivity.getActivity_id(), new Gson().toJson(this.userActivity));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs the register call in initData so this activity no longer receives events after
        // destruction.
        EventBus.getDefault().unregister(this);
    }

    @Override // android.app.Activity
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Key code 4 is KeyEvent.KEYCODE_BACK. When paging is disabled, as during recording, back
        // returns false without calling super, so the activity stays open.
        if (keyCode == 4) {
            if (this.viewPager.isScrollble()) {
                finish();
                result = true;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override // android.app.Activity
    public void onSaveInstanceState(Bundle outState) {
        // Null photo fields and a -1 index are skipped, so restore only sees keys that carry real
        // values.
        super.onSaveInstanceState(outState);
        if (this.photoPath != null) {
            outState.putString(PHOTO_PATH_KEY, this.photoPath);
        }
        if (this.photoUri != null) {
            outState.putString(IMAGE_URI_KEY, this.photoUri.toString());
        }
        if (this.photoName != null) {
            outState.putString(PHOTO_NAME_KEY, this.photoName);
        }
        if (this.pageIndex != -1) {
            outState.putInt(CURRENT_INDEX_KEY, this.pageIndex);
        }
        if (this.clickIndex != -1) {
            outState.putInt(CLICK_INDEX_KEY, this.clickIndex);
        }
        // The UserActivity is stored as a Parcelable so the relaunch in onRestoreInstanceState can
        // pass it on.
        outState.putBoolean("isPreview", this.preview);
        if (this.userActivity != null) {
            outState.putParcelable("activity", this.userActivity);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Copies each present key back into its field, then restarts the activity with the
        // restored data instead of rebuilding views in place.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(PHOTO_PATH_KEY)) {
                this.photoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
            }
            if (savedInstanceState.containsKey(IMAGE_URI_KEY)) {
                this.photoUri = Uri.parse(savedInstanceState.getString(IMAGE_URI_KEY));
            }
            if (savedInstanceState.containsKey(PHOTO_NAME_KEY)) {
                this.photoName = savedInstanceState.getString(PHOTO_NAME_KEY);
            }
            if (savedInstanceState.containsKey(CURRENT_INDEX_KEY)) {
                this.pageIndex = savedInstanceState.getInt(CURRENT_INDEX_KEY);
                // Moves the pager immediately, although the instance is finished right after.
                this.viewPager.setCurrentItem(this.pageIndex);
            }
            if (savedInstanceState.containsKey(CLICK_INDEX_KEY)) {
                this.clickIndex = savedInstanceState.getInt(CLICK_INDEX_KEY);
            }
            if (savedInstanceState.containsKey("isPreview")) {
                this.preview = savedInstanceState.getBoolean("isPreview");
            }
            if (savedInstanceState.containsKey("activity")) {
                this.userActivity = (UserActivity) savedInstanceState.getParcelable("activity");
            }
            //用恢复的数据重新打开页面
            Intent intent = getIntent();
            // Reuses the original intent, so extras not overwritten here, such as "isGuide" and
            // "isFreshmanUA", carry over unchanged.
            intent.putExtra("activity", this.userActivity);
            intent.putExtra("isPreview", this.preview);
            intent.putExtra("currentPageIndex", this.pageIndex);
            // 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION; together with
            // overridePendingTransition(0, 0) the relaunch shows no transition.
            intent.addFlags(65536);
            // The restored instance is finished before the new one starts, so only one copy stays
            // on the back stack.
            finish();
            overridePendingTransition(0, 0);//禁用掉Activity进入和退出动画
            startActivity(intent);
        }
    }

    /**
     * Accessors for the photo state that survives recreation through the instance-state keys.
     */
    public String getPhotoPath() {
        return this.photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public Uri getPhotoUri() {
        return this.photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public String getPhotoName() {
        return this.photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    /**
     * Returns -1 when no click index has been set.
     */
    public int getClickIndex() {
        return this.clickIndex;
    }

    public void setClickIndex(int clickIndex) {
        this.clickIndex = clickIndex;
    }

    /**
     * The question set in loadData; the button and status methods read this field.
     */
    public Question getCurrentQuestion() {
        return this.currentQuestion;
    }

    public UserActivity getUserActivity() {
        return this.userActivity;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * Builds one fragment per question and then picks the opening page.
     */
    private void initFragments() {
        int size = this.userActivity.getPaper().getQuestions().size();
        for (int i = 0; i < size; i++) {
            Question qEntity = this.userActivity.getPaper().getQuestions().get(i);
            Bundle bundle = new Bundle();
            // Every fragment gets its question, the activity id, the preview and freshman flags,
            // and a 1-based page number: the third question gets 3.
            bundle.putParcelable("question", qEntity);
            bundle.putString("activity_id", this.userActivity.getActivity_id());
            bundle.putBoolean("isPreview", this.preview);
            bundle.putBoolean("isFreshmanUA", this.freshman);
            bundle.putInt("pageIndex", i + 1);
            // The four choice types share ChoiceFragment. A type that matches no case adds no page
            // for that question.
            switch (qEntity.getType()) {
                case "audio":
                    RecordFragment fragment = new RecordFragment();
                    fragment.setArguments(bundle);
                    this.fragments.add(fragment);
                    break;
                case "blank":
                    BlankFragment blankFragment = new BlankFragment();
                    blankFragment.setArguments(bundle);
                    this.fragments.add(blankFragment);
                    break;
                case "multi":
                case "picture_multi":
                case "picture_single":
                case "single":
                    ChoiceFragment choiceFragment = new ChoiceFragment();
                    choiceFragment.setArguments(bundle);
                    this.fragments.add(choiceFragment);
                    break;
                case "number_blank":
                    NumberBlankFragment numberBlankFragment = new NumberBlankFragment();
                    numberBlankFragment.setArguments(bundle);
                    this.fragments.add(numberBlankFragment);
                    break;
                case "operation":
                    OperationFragment oprationFragment = new OperationFragment();
                    oprationFragment.setArguments(bundle);
                    this.fragments.add(oprationFragment);
                    break;
                case "table":
                    TableQFragment tableFragment = new TableQFragment();
                    tableFragment.setArguments(bundle);
                    this.fragments.add(tableFragment);
                    break;
            }
        }
        // Notifies once, after all fragments are added, so the pager sees the full list.
        this.pagerAdapter.notifyDataSetChanged();
        // With pageIndex 0 in redo status, jumps to the first redo question. For statuses passed,
        // redo, redo it opens index 1. With no redo question, or another status, it stays on page
        // 0.
        if (this.pageIndex == 0) {
            //打开第一页，如果是重做，跳转到第一个需要重做的页面
            if (this.userActivity.getStatus().equals("redo")) {
                for (int i2 = 0; i2 < this.userActivity.getPaper().getQuestions().size(); i2++) {
                    if (this.userActivity.getPaper().getQuestions().get(i2).getStatus().equals("redo")) {
                        this.viewPager.setCurrentItem(i2);
                        return;
                    }
                }
                return;
            }
            return;
        }
        // A nonzero index, for example from a relaunch, is restored directly.
        this.viewPager.setCurrentItem(this.pageIndex);
    }


    /**
     * One switch for all navigation: disabling it also makes onKeyDown ignore the back key,
     * because that checks isScrollble.
     */
    private void setBottomEnabled(boolean enabled) {
        this.viewPager.setScrollble(enabled);
        this.numberLayout.setEnabled(enabled);
        this.leftIcon.setEnabled(enabled);
        this.leftButton.setEnabled(enabled);
        this.middleButton.setEnabled(enabled);
        this.rightButton.setEnabled(enabled);
    }

    /**
     * 更新进度视图
     * 进行中更新进度；
     * 待审核、未通过、已通过，重做状态更新题目状态
     */
    protected void updateStatusView() {
        // The maximum comes from the paper's question_count, while the progress counts answered
        // entries in the question list.
        if (this.userActivity.getStatus().equals("answering")) {
            this.progressBar.setMax(this.userActivity.getPaper().getQuestion_count());
            this.progressBar.setVisibility(View.VISIBLE);
            this.questionStatusView.setVisibility(View.GONE);
            refreshProgress();
            return;
        }
        this.progressBar.setVisibility(View.GONE);
        this.questionStatusView.setVisibility(View.VISIBLE);
        showQuestionStatus();
    }

    /**
     * 更新底部按钮视图
     */
    protected void updateBottomButtons() {
        // Resets the shared defaults first (page buttons and bar visible, left hidden), then each
        // status case sets the rest and returns.
        findViewById(R.id.llChangePageButtons).setVisibility(View.VISIBLE);
        this.bottomLayout.setVisibility(View.VISIBLE);
        this.leftButton.setVisibility(View.GONE);
        String activityStatus = this.userActivity.getStatus();
        switch (activityStatus) {
            // Not yet grabbed: the right button grabs, or reads "find new store" for an online
            // find_poi task. The middle button advances, and reads "back" on the last page.
            case "opening":
                this.middleButton.setVisibility(View.VISIBLE);
                this.rightButton.setVisibility(View.VISIBLE);
                if (this.userActivity.getType().equals("online") && !TextUtils.isEmpty(this.userActivity.getTask_flag()) && this.userActivity.getTask_flag().equals("find_poi")) {
                    this.rightButton.setText(getString(R.string.find_new_store));
                } else {
                    this.rightButton.setText(getString(R.string.grab_ua));
                }
                // With 5 fragments, pageIndex 4 is the last page, so the middle button reads back.
                if (this.pageIndex != this.fragments.size() - 1) {
                    this.middleButton.setText(R.string.next_question);
                    return;
                } else {
                    this.middleButton.setText(R.string.back);
                    return;
                }
            // Freshman papers never get an upload button here. Others show upload on the last page
            // even if it is unanswered. Elsewhere an unanswered page hides the whole bottom bar.
            case "answering":
                this.middleButton.setVisibility(View.VISIBLE);
                this.rightButton.setVisibility(View.GONE);
                if (this.freshman) {
                    if (this.currentQuestion.isAnswer()) {
                        if (this.pageIndex > 0) {
                            this.leftButton.setVisibility(View.VISIBLE);
                        }
                        this.middleButton.setText(R.string.next_question);
                        return;
                    }
                    this.bottomLayout.setVisibility(View.GONE);
                    return;
                } else if (this.pageIndex == this.userActivity.getPaper().getQuestions().size() - 1) {
                    this.middleButton.setText(R.string.upload_answer);
                    return;
                } else if (this.currentQuestion.isAnswer()) {
                    if (this.pageIndex > 0) {
                        this.leftButton.setVisibility(View.VISIBLE);
                    }
                    this.middleButton.setText(R.string.next_question);
                    return;
                } else {
                    this.bottomLayout.setVisibility(View.GONE);
                    return;
                }
            // Reviewed or audited activities are read-only: the middle button steps through and
            // reads back on the last page.
            case "submit":
            case "unpassed":
            case "passed":
                this.middleButton.setVisibility(View.VISIBLE);
                this.rightButton.setVisibility(View.GONE);
                if (this.pageIndex != this.fragments.size() - 1) {
                    this.middleButton.setText(R.string.next_question);
                    return;
                } else {
                    this.middleButton.setText(R.string.back);
                    return;
                }
            // A redo question not yet started hides the page buttons and shows only "start redo".
            // Once started, or on a non-redo question, the layout matches answering without the
            // answered check.
            case "redo":
                if (this.currentQuestion.getStatus().equals("redo")) {
                    if (this.currentQuestion.isStartRedo()) {
                        this.middleButton.setVisibility(View.VISIBLE);
                        this.rightButton.setVisibility(View.GONE);
                        if (this.pageIndex == this.userActivity.getPaper().getQuestions().size() - 1) {
                            this.middleButton.setText(R.string.upload_answer);
                            return;
                        }
                        this.middleButton.setText(R.string.next_question);
                        if (this.pageIndex > 0) {
                            this.leftButton.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    }
                    findViewById(R.id.llChangePageButtons).setVisibility(View.GONE);
                    this.middleButton.setVisibility(View.GONE);
                    this.rightButton.setVisibility(View.VISIBLE);
                    this.rightButton.setText(R.string.start_redo);
                    return;
                }
                this.middleButton.setVisibility(View.VISIBLE);
                this.rightButton.setVisibility(View.GONE);
                if (this.pageIndex == this.userActivity.getPaper().getQuestions().size() - 1) {
                    this.middleButton.setText(R.string.upload_answer);
                    return;
                }
                this.middleButton.setText(R.string.next_question);
                if (this.pageIndex > 0) {
                    this.leftButton.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            // Any other status keeps the reset defaults, and the middle and right buttons keep
            // their previous visibility.
            default:
                return;
        }
    }

    /**
     * Maps the current question's status to a label and background. Any other status leaves the
     * label as it was.
     */
    private void showQuestionStatus() {
        if (this.currentQuestion.getStatus().equals("none")) {
            this.questionStatusView.setText(R.string.opening);
            this.questionStatusView.setBackgroundResource(R.drawable.radius_45dp_col_white_border_black);
        } else if (this.currentQuestion.getStatus().equals("passed")) {
            this.questionStatusView.setText(R.string.passed);
            this.questionStatusView.setBackgroundResource(R.drawable.radius_45dp_col_green_border_black);
        } else if (this.currentQuestion.getStatus().equals("unpassed")) {
            this.questionStatusView.setText(R.string.unpassed);
            this.questionStatusView.setBackgroundResource(R.drawable.radius_45dp_col_red_border_black);
        } else if (this.currentQuestion.getStatus().equals("submit")) {
            this.questionStatusView.setText(R.string.auditing);
            this.questionStatusView.setBackgroundResource(R.drawable.radius_45dp_col_click_white_border_black);
        } else if (this.currentQuestion.getStatus().equals("redo")) {
            this.questionStatusView.setText(R.string.redo);
            this.questionStatusView.setBackgroundResource(R.drawable.radius_45dp_col_yellow_border_black);
        }
    }

    /**
     * Same counting as onQuestionEvent: one step per question marked answered.
     */
    private void refreshProgress() {
        int count = 0;
        for (Question question : this.userActivity.getPaper().getQuestions()) {
            if (question.isAnswer()) {
                count++;
            }
        }
        this.progressBar.setProgress(count);
    }

    /**
     * Reuses one popup, dismissing it before showing it again. Gravity 81 is Gravity.BOTTOM |
     * Gravity.CENTER_HORIZONTAL.
     */
    protected void showNumberPanel() {
        if (this.numberPopup == null) {
            this.numberPopup = new QuestionNumberPopup(this, this.numberPopupHandler);
        } else {
            this.numberPopup.dismiss();
        }
        // Passes the current question list each time, so the popup reflects the latest answered
        // marks.
        this.numberPopup.setQuestions(this.userActivity.getPaper().getQuestions());
        this.numberPopup.showAtLocation(findViewById(R.id.llNumber), 81, 0, 0);
    }

    /**
     * 提交答案
     */
    protected void submitAnswer() {
        // Preview skips every check and just finishes.
        if (!this.preview) {
            int size = this.userActivity.getPaper().getQuestions().size();
            // Walks questions in order and stops at the first problem, showing one dialog that can
            // jump to that page.
            for (int i = 0; i < size; i++) {
                Question question = this.userActivity.getPaper().getQuestions().get(i);
                if (!question.isAnswer()) {
                    StringBuilder message = new StringBuilder();
                    // The prefix names the 1-based question, for example "3" for index 2.
                    message.append(getString(R.string.the_number_question, new Object[]{"" + (i + 1)}));
                    boolean miss = false;
                    // Missing items are checked in a fixed order: photo entries, photo count,
                    // picker entries, picker count, barcode entries, barcode count. Once miss is
                    // set, the later checks are skipped, so only one reason is appended.
                    if (question.getTakePhotoFEs() == null || question.getTakePhotoFEs().size() <= 0) {
                        miss = false;
                    } else {
                        Iterator<FileEntity> takePhotoIterator = question.getTakePhotoFEs().iterator();
                        while (true) {
                            if (!takePhotoIterator.hasNext()) {
                                break;
                            }
                            FileEntity photo = takePhotoIterator.next();
                            // A "min" entry without a file_key counts as a required item that has
                            // not been uploaded.
                            if (photo.getType().equals("min") && TextUtils.isEmpty(photo.getFile_key())) {
                                message.append(getString(R.string.un_take_photo));
                                miss = true;
                                break;
                            }
                        }
                    }
                    // Count check, for example min_take_photo_count 2 with one photo, or a null
                    // list, adds the photo reason.
                    if (!miss && question.getMin_take_photo_count() > 0) {
                        List<String> photos = question.getTake_photos();
                        if (photos == null || photos.size() < question.getMin_take_photo_count()) {
                            message.append(getString(R.string.un_take_photo));
                            miss = true;
                        }
                    }
                    if (!miss && question.getPickerPhotoFEs() != null && question.getPickerPhotoFEs().size() > 0) {
                        Iterator<FileEntity> pickerPhotoIterator = question.getPickerPhotoFEs().iterator();
                        while (true) {
                            if (!pickerPhotoIterator.hasNext()) {
                                break;
                            }
                            FileEntity pickerPhoto = pickerPhotoIterator.next();
                            if (pickerPhoto.getType().equals("min") && TextUtils.isEmpty(pickerPhoto.getFile_key())) {
                                message.append(getString(R.string.un_picker_photo));
                                miss = true;
                                break;
                            }
                        }
                    }
                    if (!miss && question.getMin_picker_photo_count() > 0) {
                        List<String> pickerPhotos = question.getPicker_photos();
                        if (pickerPhotos == null || pickerPhotos.size() < question.getMin_picker_photo_count()) {
                            message.append(getString(R.string.un_picker_photo));
                            miss = true;
                        }
                    }
                    if (!miss && question.getBarcodeFEs() != null && question.getBarcodeFEs().size() > 0) {
                        Iterator<FileEntity> barcodeIterator = question.getBarcodeFEs().iterator();
                        while (true) {
                            if (!barcodeIterator.hasNext()) {
                                break;
                            }
                            FileEntity barcode = barcodeIterator.next();
                            if (barcode.getType().equals("min") && TextUtils.isEmpty(barcode.getFile_key())) {
                                message.append(getString(R.string.un_scan_code));
                                miss = true;
                                break;
                            }
                        }
                    }
                    if (!miss && question.getMin_barcode_count() > 0) {
                        List<String> barcodes = question.getBarcodes();
                        if (barcodes == null || barcodes.size() < question.getMin_barcode_count()) {
                            message.append(getString(R.string.un_scan_code));
                            miss = true;
                        }
                    }
                    // With no missing media, the reason comes from the question type.
                    if (!miss) {
                        switch (question.getType()) {
                            case "single":
                            case "multi":
                            case "picture_multi":
                            case "picture_single":
                                message.append(getString(R.string.lack_branch));
                                break;
                            case "audio":
                                message.append(getString(R.string.lack_audio));
                                break;
                            case "blank":
                            case "number_blank":
                                message.append(getString(R.string.lack_answer));
                                break;
                            case "operation":
                                message.append(getString(R.string.have_question_un_answer));
                                break;
                            case "table":
                                // Reports the first existing row that is not answered, 1-based. If
                                // every row is answered or absent, only the prefix is shown.
                                int count = question.getTable_content().getRows().size();
                                int j = 0;
                                while (true) {
                                    if (j >= count) {
                                        break;
                                    } else if (!question.getTable_content().getRows().get(j).is_exist() || question.getTable_content().getRows().get(j).isAnswer) {
                                        j++;
                                    } else {
                                        Object[] args = new Object[1];
                                        args[0] = "" + (j + 1);
                                        message.append(getString(R.string.lack_the_table_question, args));
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                    // The dialog's jump listener gets index i to open that question.
                    PromptDialog.show(this, R.drawable.bg_fail, null, message.toString(), null, getString(R.string.jump_to_question), true, true, new AnswerJumpListener(this, i));
                    return;
                }
                // An answered question still blocks submission if it is a redo question whose redo
                // has not started.
                if (question.getStatus().equals("redo") && !question.isStartRedo()) {
                    Object[] args = new Object[1];
                    args[0] = "" + (i + 1);
                    PromptDialog.show(this, R.drawable.bg_fail, null, getString(R.string.need_redo, args), null, getString(R.string.jump_to_question), true, true, new AnswerRedoJumpListener(this, i));
                    return;
                }
            }
            // Freshman papers go to phone verification instead of the submit API, and this screen
            // finishes.
            if (this.freshman) {
                Intent contactIntent = new Intent(this, VerifyPhoneActivity.class);
                contactIntent.putExtra("activity", this.userActivity);
                startActivity(contactIntent);
                finish();
                return;
            }
            // The end time is set before the call so it is sent with the answers; the loading
            // dialog waits for the callback.
            this.loadingDialog.show();
            //记录答题提交时间
            this.userActivity.setEnd_answer_time(System.currentTimeMillis());
            ActivityApi.getInstance().submitAnswer(this.userActivity, new AnswerSubmitCallback(this));
            return;
        }
        finish();
    }

    /**
     * 检查UA领取条件
     * 未完成新手UA时弹出提示
     * 发现新店
     * 非发现新店
     */
    final void checkGrabCondition() {
        // Guide mode never grabs.
        if (!this.guide) {
            // Users who have not finished the freshman task get a prompt instead of a grab.
            if (!SSZQApplication.getUser().isNot_freshman()) {
                PromptDialog.show(this.context, R.drawable.bg_prompt, null, getString(R.string.need_complete_freshman_ua), getString(R.string.cancel), getString(R.string.confirm), true, true, new AnswerFreshmanPromptListener(this));
            } else if (!TextUtils.isEmpty(this.userActivity.getTask_flag()) && this.userActivity.getTask_flag().equals("find_poi")) {
                Intent intent = new Intent(this, NewStorePositionActivity.class);
                intent.putExtra("activity", this.userActivity);
                startActivity(intent);
                finish();
            } else {
                this.loadingDialog.show();
                // Only "offline" uses the offline API with the activity id; every other type uses
                // the online call with the whole UserActivity.
                if (this.userActivity.getType().equals("offline")) {
                    ActivityApi.getInstance().grabOfflineActivity(this.userActivity.getActivity_id(), new AnswerOfflineGrabCallback(this));
                } else {
                    ActivityApi.getInstance().grabOnlineActivity(this.userActivity, new AnswerOnlineGrabCallback(this));
                }
            }
        }
    }

    /**
     * Runs at most one status check while grabbing is false; the flag is set before the call is
     * made.
     */
    final void checkGrabStatus() {
        if (!this.grabbing) {
            this.grabbing = true;
            ActivityApi.getInstance().checkGrabStatus(this.userActivity.getActivity_id(), new AnswerGrabStatusCallback(this));
        }
    }

    /**
     * Hides the loading dialog and shows a success prompt whose text depends on whether the grab
     * was offline.
     */
    private void showGrabResult(boolean offline) {
        this.loadingDialog.dismiss();
        String msg;
        if (offline) {
            msg = getString(R.string.grab_offline_success);
        } else {
            msg = getString(R.string.grab_online_success);
        }
        PromptDialog.show(this.context, R.drawable.bg_success, null, msg, getString(R.string.go_on_grab), getString(R.string.i_know), false, true, new AnswerGrabResultListener(this));
    }

    /**
     * Creates the share dialog and its handler once, then shows the mask view and the dialog at
     * the bottom centre of the main layout on every call.
     */
    final void showSharePopup() {
        if (this.sharePopup == null) {
            this.sharePopupHandler = new AnswerShareHandler(this);
            this.sharePopup = new ShareDialog(100, this, this.userActivity.getActivity_id(), this.sharePopupHandler);
            this.sharePopup.setFocusable(true);
            this.sharePopup.setOnDismissListener(new AnswerShareDismissListener(this));
        }
        this.maskView.setVisibility(View.VISIBLE);
        this.sharePopup.showAtLocation(findViewById(R.id.rlMain), 81, 0, 0);
    }
}
