/*
 * Shows a pull-to-refresh list of nearby user activities in two sets, "offline" and "online", each
 * fetched from ActivityApi in pages of 10 and cached in its own list. uaType picks which cache
 * updateList copies into displayedUAs, the list the adapter shows, and sortType is sent with every
 * fetch. Two drop-down popups, built once at the end of initView, switch the type (re-shown from
 * the cache) or the sort (refetched from the first page). loadData fetches both sets, and onResume
 * does the same until loadData has run once. Tapping a row opens UADetailActivity with the full
 * list of the current type.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FindCallback;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.adapter.UaAdapter;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.entity.UserActivity;
import com.galdelio.shunshouzhuanqian.entity.eventBus.MsgEvent;
import com.galdelio.shunshouzhuanqian.entity.eventBus.UAEvent;
import com.galdelio.shunshouzhuanqian.util.ActivityCacheUtil;
import com.galdelio.shunshouzhuanqian.util.LocationManager;
import com.galdelio.shunshouzhuanqian.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用户活动大厅
 */
public class UnGrabUAListActivity extends BaseActivity
        implements PullToRefreshSwipeMenuListView.OnXListViewListener {

    /**
     * Intent extra key under which a caller may pass a LatLng; initData falls back to
     * ActivityCacheUtil's cached location when it is absent.
     */
    public static final String latLngExtra = "latLng";

    /**
     * Sent with every offline query and forwarded to the detail screen; online queries send a city
     * code instead.
     */
    private LatLng latLng;

    /**
     * Created once by initSortPopup and initTypePopup; the filter click handlers call isShowing on
     * them, so initView must have built them before any tap.
     */
    PopupWindow sortPopup, typePopup;
    View typePopupView, sortPopupView;

    /**
     * uaType is compared only against "offline" in most branches, so any other value takes the
     * online path; sortType is "distance", "time" or "bonus" and is passed as is to the API.
     */
    String uaType, sortType;

    /**
     * Set by loadData; while it is false, onResume fetches both sets itself.
     */
    boolean refreshed;

    PullToRefreshSwipeMenuListView uaListView;
    LinearLayout noInternetLayout;
    RelativeLayout emptyLayout, choiceTypeLayout, sortFilterLayout;
    TextView noUAText, choiceTypeText, commitText, answeringText, sortFilterText;
    UaAdapter uaAdapter;

    /**
     * The two caches hold the pages fetched so far for each type; displayedUAs is handed to the
     * adapter and is cleared and refilled in place by updateList before each notify.
     */
    List<UserActivity> onlineUAs, offlineUAs, displayedUAs;

    /**
     * Sizes of the two caches after their latest fetch, shown as counts in the type popup.
     */
    int onlineUACount, offlineUACount;

    ImageView typeArrowView, sortArrowView, maskView, myUACancelView;
    TextView backButton, titleText;

    /**
     * One animation shared by both arrows; each show method clears it from its arrow after 200 ms.
     */
    Animation arrowRotateAnim;

    /**
     * Reloads both sets on an "updateUA" event, but only while the screen is resumed; events that
     * arrive while it is paused are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUAEvent(UAEvent event) {
        if (event != null && event.getType().equals("updateUA")) {
            if (isResumed) {
                loadData();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // A "newMQMsg" event only reveals messageDot, which initView assigns, and only while
        // resumed.
        if (event != null && event.getType().equals("newMQMsg")) {
            if (isResumed) {
                messageDot.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void initData() {
        // A location from the intent wins; otherwise the cached one is used, so both queries and
        // the detail screen get some value when one has been cached.
        latLng = getIntent().getParcelableExtra(latLngExtra);
        if (latLng == null) {
            latLng = ActivityCacheUtil.getLatLng();
        }

        // Missing or empty extra means the offline set is shown first.
        uaType = getIntent().getStringExtra("uaType");
        if (TextUtils.isEmpty(uaType)) {
            uaType = "offline";
        }
        // Matches the bonus row highlighted by default in initSortPopup, so the popup and the
        // query start in agreement.
        sortType = "bonus";
        loadingDialog = new LoadingDialog(UnGrabUAListActivity.this);
        offlineUAs = new ArrayList<>();
        onlineUAs = new ArrayList<>();
        displayedUAs = new ArrayList<>();

        arrowRotateAnim = AnimationUtils.loadAnimation(this, R.anim.arrow_rotate);
        arrowRotateAnim.setInterpolator(new LinearInterpolator());

        EventBus.getDefault().a(this);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_ua_list);

        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setBackgroundResource(R.color.bg_dark_gray);
        noInternetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        emptyLayout = (RelativeLayout) findViewById(R.id.rlWithoutUA);
        noUAText = (TextView) findViewById(R.id.tvNoUA);

        uaListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvUAs);
        // The adapter is bound to displayedUAs, not to either cache, so only updateList changes
        // what is drawn.
        uaAdapter = new UaAdapter(UnGrabUAListActivity.this, displayedUAs);
        // 适配Android 4.4以上的动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the adapter is wrapped so rows swing in from the right; the
            // wrapper is told which list view it animates before being set as that list's adapter.
            SwingRightInAnimationAdapter inAnimationAdapter = new SwingRightInAnimationAdapter(uaAdapter);
            inAnimationAdapter.setAbsListView(uaListView);
            uaListView.setAdapter(inAnimationAdapter);
        } else {
            uaListView.setAdapter(uaAdapter);
        }

        findViewById(R.id.rlHeader).setBackgroundResource(R.color.bg_light_gray);
        backButton = (TextView) findViewById(R.id.tvLeft);
        backButton.setBackgroundResource(R.drawable.button_back_dark);

        titleText = (TextView) findViewById(R.id.tvTitle);
        maskView = (ImageView) findViewById(R.id.ivMask);

        typeArrowView = (ImageView) findViewById(R.id.ivTypeArrow);
        sortArrowView = (ImageView) findViewById(R.id.ivSortArrow);
        myUACancelView = (ImageView) findViewById(R.id.ivMyUACancel);

        answeringText = (TextView) findViewById(R.id.tvAnswering);
        commitText = (TextView) findViewById(R.id.tvCommit);

        choiceTypeText = (TextView) findViewById(R.id.tvChoiceType);
        // initData has already set uaType, so the label matches the set that will be loaded.
        if (uaType.equals("offline")) {
            choiceTypeText.setText(R.string.ua_offline);
        } else {
            choiceTypeText.setText(R.string.ua_online);
        }
        choiceTypeLayout = (RelativeLayout) findViewById(R.id.rlChoiceType);

        sortFilterText = (TextView) findViewById(R.id.tvSortFilter);
        sortFilterLayout = (RelativeLayout) findViewById(R.id.rlSortFilter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.out_to_bottom);
            }
        });
        titleText.setText(R.string.ua_list);

        // Tapping the title bar scrolls the list back to its first row.
        findViewById(R.id.rlHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uaListView.setSelection(0);
            }
        });
        // Acts as a toggle: a second tap closes the open popup and clears the answering and commit
        // labels; otherwise the popup opens.
        choiceTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typePopup.isShowing()) {
                    answeringText.setText("");
                    commitText.setText("");
                    typePopup.dismiss();
                } else {
                    showTypePopup();
                }
            }
        });
        sortFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortPopup.isShowing()) {
                    answeringText.setText("");
                    commitText.setText("");
                    sortPopup.dismiss();
                } else {
                    showSortFilter();
                }
            }
        });

        // Load-more starts enabled and is then switched by each fetch callback depending on how
        // many rows came back.
        uaListView.setPullRefreshEnable(true);
        uaListView.setPullLoadEnable(true);
        uaListView.setXListViewListener(this);
        uaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(UnGrabUAListActivity.this, UADetailActivity.class);
                // The listener's position is shifted down by one and clamped at 0, so position 3
                // opens index 2, and positions 0 and 1 both open index 0.
                int selectedPosition = position - 1;
                if (selectedPosition < 0) {
                    selectedPosition = 0;
                }
                intent.putExtra(UADetailActivity.selectedPositionExtra, selectedPosition);
                // The whole cache of the current type is passed, not displayedUAs; the casts hold
                // because initData creates both caches as ArrayList.
                if (uaType.equals("offline")) {
                    intent.putExtra(UADetailActivity.uaListExtra,
                            (ArrayList<UserActivity>) offlineUAs);
                    intent.putExtra(UADetailActivity.uaTypeExtra,
                            "offline");
                } else {
                    intent.putExtra(UADetailActivity.uaListExtra,
                            (ArrayList<UserActivity>) onlineUAs);
                    intent.putExtra(UADetailActivity.uaTypeExtra,
                            "online");
                }
                intent.putExtra(UADetailActivity.currentLatLngExtra, latLng);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_bottom, 0);
            }
        });

        // headerLayout and messageDot are inherited fields; messageDot must be assigned here
        // before onMsgEvent can use it.
        headerLayout = (RelativeLayout) findViewById(R.id.rlCS);
        headerLayout.setVisibility(View.VISIBLE);
        messageDot = (ImageView) findViewById(R.id.ivHintCS);

        // Built last because they read uaType, set in initData, and their handlers use views found
        // above.
        initTypePopup();
        initSortPopup();
    }

    @Override
    public void loadData() {
        // Marks the first full load so onResume stops fetching on its own.
        refreshed = true;
        loadingDialog.show();

        // Both fetches start at once and each callback dismisses the dialog, so it closes when the
        // first of the two replies arrives.
        loadOfflineUAs(true);
        loadOnlineUAs(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers resumes that happen before loadData has run; each fetch replaces its cache from
        // the first page.
        if (!refreshed) {
            loadOfflineUAs(true);
            loadOnlineUAs(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed here because a fetch may still be pending when the screen
        // closes.
        loadingDialog.dismiss();
        EventBus.getDefault().c(this);
    }

    /**
     * Pull-down refetches only the type on screen; the other cache keeps its older rows.
     */
    @Override
    public void onRefresh() {  // 下拉刷新
        if (uaType.equals("offline")) {
            loadOfflineUAs(true);
        } else {
            loadOnlineUAs(true);
        }
    }

    /**
     * Pull-up appends the next page of the type on screen, using its cache size as the offset.
     */
    @Override
    public void onLoadMore() {  // 上拉加载更多
        if (uaType.equals("offline")) {
            loadOfflineUAs(false);
        } else {
            loadOnlineUAs(false);
        }
    }

    /**
     * Rebuilds displayedUAs from the cache picked by uaType, updates the type label and the empty
     * view, then tells the adapter.
     */
    final void updateList() {
        displayedUAs.clear();

        if (uaType.equals("offline")) {
            choiceTypeText.setText(R.string.ua_offline);
            displayedUAs.addAll(offlineUAs);
        } else {
            choiceTypeText.setText(R.string.ua_online);
            displayedUAs.addAll(onlineUAs);
        }

        // The empty view text depends on type: the online wording when uaType is "online", the
        // offline wording otherwise.
        if (displayedUAs.size() == 0) {
            if (uaType.equals("online")) {
                noUAText.setText(R.string.near_without_survey_ua);
            } else {
                noUAText.setText(R.string.near_without_normal_ua);
            }
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        uaAdapter.notifyDataSetChanged();
    }

    /**
     * The distance option is shown only for the offline type and hidden for online.
     */
    final void showSortFilter() {
        if (uaType.equals("offline")) {
            sortPopupView.findViewById(R.id.rlSortDistance).setVisibility(View.VISIBLE);
        } else {
            sortPopupView.findViewById(R.id.rlSortDistance).setVisibility(View.GONE);
        }

        maskView.setVisibility(View.VISIBLE);
        // The popup drops below the filter bar, one pixel lower, over the mask made visible just
        // before.
        sortPopup.showAsDropDown(findViewById(R.id.llFilter), 0, 1);
        sortArrowView.startAnimation(arrowRotateAnim);
        // Stops the arrow rotation 200 ms after it starts.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                sortArrowView.clearAnimation();
            }

        }, 200);
    }

    /**
     * Builds the sort popup once; later calls do nothing while sortPopup is set.
     */
    private void initSortPopup() {
        if (sortPopup == null) {
            sortPopup = new PopupWindow(UnGrabUAListActivity.this);

            sortPopup.setTouchable(true);
            sortPopup.setFocusable(true);
            sortPopup.setBackgroundDrawable(new BitmapDrawable());
            sortPopup.setWidth(ActionBar.LayoutParams.MATCH_PARENT);
            sortPopup.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
            // A touch outside the popup dismisses it and is consumed.
            sortPopup.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        sortPopup.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            // However the popup closes, the mask goes away with it.
            sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    maskView.setVisibility(View.GONE);
                }
            });

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            sortPopupView = inflater.inflate(R.layout.pop_sort_filter_type, null);

            // Each option sets sortType, redraws the highlight (which also dismisses the popup)
            // and then refetches with the new order.
            sortPopupView.findViewById(R.id.rlSortDistance).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sortType = "distance";
                    resetSortChoice();
                    applySort();
                }
            });
            sortPopupView.findViewById(R.id.rlSortTime).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sortType = "time";
                    resetSortChoice();
                    applySort();
                }
            });
            sortPopupView.findViewById(R.id.rlSortBonus).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sortType = "bonus";
                    resetSortChoice();
                    applySort();
                }
            });

            // Also dismisses on outside touches seen by the content view, but returns false so the
            // event keeps going.
            sortPopupView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        sortPopup.dismiss();
                    }
                    return false;
                }
            });

            // 设置默认选择样式
            sortPopupView.findViewById(R.id.ivSortBonus).setVisibility(View.VISIBLE);
            ((TextView) sortPopupView.findViewById(R.id.tvSortBonus)).setTextColor(
                    ContextCompat.getColor(UnGrabUAListActivity.this, R.color.red));

            // The content view is attached only after all its rows have listeners and the default
            // highlight.
            sortPopup.setContentView(sortPopupView);
        }
    }

    /**
     * Resets all three rows to black with hidden ticks, then marks the row for sortType in red; a
     * sortType outside the three cases leaves no row marked.
     */
    final void resetSortChoice() {
        sortPopupView.findViewById(R.id.ivSortDistance).setVisibility(View.INVISIBLE);
        sortPopupView.findViewById(R.id.ivSortTime).setVisibility(View.INVISIBLE);
        sortPopupView.findViewById(R.id.ivSortBonus).setVisibility(View.INVISIBLE);
        ((TextView) sortPopupView.findViewById(R.id.tvSortDistance)).setTextColor(
                ContextCompat.getColor(UnGrabUAListActivity.this, android.R.color.black));
        ((TextView) sortPopupView.findViewById(R.id.tvSortTime)).setTextColor(
                ContextCompat.getColor(UnGrabUAListActivity.this, android.R.color.black));
        ((TextView) sortPopupView.findViewById(R.id.tvSortBonus)).setTextColor(
                ContextCompat.getColor(UnGrabUAListActivity.this, android.R.color.black));

        switch (sortType) {
            case "distance":
                sortPopupView.findViewById(R.id.ivSortDistance).setVisibility(View.VISIBLE);
                ((TextView) sortPopupView.findViewById(R.id.tvSortDistance)).setTextColor(
                        ContextCompat.getColor(UnGrabUAListActivity.this, R.color.red));
                break;
            case "time":
                sortPopupView.findViewById(R.id.ivSortTime).setVisibility(View.VISIBLE);
                ((TextView) sortPopupView.findViewById(R.id.tvSortTime)).setTextColor(
                        ContextCompat.getColor(UnGrabUAListActivity.this, R.color.red));
                break;
            case "bonus":
                sortPopupView.findViewById(R.id.ivSortBonus).setVisibility(View.VISIBLE);
                ((TextView) sortPopupView.findViewById(R.id.tvSortBonus)).setTextColor(
                        ContextCompat.getColor(UnGrabUAListActivity.this, R.color.red));
                break;
        }

        // Selecting a row always closes the popup, so callers need not dismiss it.
        sortPopup.dismiss();
    }

    /**
     * Updates the sort label and refetches only the current type from the first page; the other
     * cache keeps its old order until it is next refreshed.
     */
    final void applySort() {
        loadingDialog.show();
        switch (sortType) {
            case "distance":
                sortFilterText.setText(R.string.sort_distance);
                break;
            case "time":
                sortFilterText.setText(R.string.sort_time);
                break;
            case "bonus":
                sortFilterText.setText(R.string.sort_bonus);
                break;
        }

        loadingDialog.show();
        if (uaType.equals("offline")) {
            loadOfflineUAs(true);
        } else {
            loadOnlineUAs(true);
        }
    }

    /**
     * The counts are the cache sizes from the last fetch, so after two pages of offline rows it
     * shows 20.
     */
    final void showTypePopup() {
        maskView.setVisibility(View.VISIBLE);

        ((TextView) typePopupView.findViewById(R.id.tvOfflineUANumber)).setText(offlineUACount + "");
        ((TextView) typePopupView.findViewById(R.id.tvOnlineUANumber)).setText(onlineUACount + "");

        // Anchored under the same filter bar as the sort popup.
        typePopup.showAsDropDown(findViewById(R.id.llFilter), 0, 1);
        typeArrowView.startAnimation(arrowRotateAnim);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                typeArrowView.clearAnimation();
            }

        }, 200);
    }

    /**
     * Builds the type popup once; the row highlight is taken from uaType at the time it is built.
     */
    private void initTypePopup() {
        if (typePopup == null) {
            typePopup = new PopupWindow(UnGrabUAListActivity.this);

            typePopup.setTouchable(true);
            typePopup.setFocusable(true);
            typePopup.setBackgroundDrawable(new BitmapDrawable());
            typePopup.setWidth(ActionBar.LayoutParams.MATCH_PARENT);
            typePopup.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
            typePopup.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        typePopup.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            typePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    maskView.setVisibility(View.GONE);
                }
            });

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            typePopupView = inflater.inflate(R.layout.pop_choice_ua_type, null, false);

            // Switching type sets uaType and re-renders from the cache without a network call.
            typePopupView.findViewById(R.id.rlOfflineUA).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    uaType = "offline";
                    resetTypeChoice();
                    updateList();
                }
            });
            typePopupView.findViewById(R.id.rlOnlineUA).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    uaType = "online";
                    resetTypeChoice();
                    updateList();
                }
            });
            // Same outside-touch dismissal as the sort popup's content view.
            typePopupView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        typePopup.dismiss();
                    }
                    return false;
                }
            });

            // Marks the starting type; a value other than "offline" or "online" leaves neither row
            // marked.
            switch (uaType) {
                case "offline":
                    typePopupView.findViewById(R.id.ivOfflineUAChoice).setVisibility(View.VISIBLE);
                    ((TextView) typePopupView.findViewById(R.id.tvOfflineUA)).setTextColor(
                            ContextCompat.getColor(UnGrabUAListActivity.this, R.color.red));
                    break;
                case "online":
                    typePopupView.findViewById(R.id.ivOnlineUAChoice).setVisibility(View.VISIBLE);
                    ((TextView) typePopupView.findViewById(R.id.tvOnlineUA)).setTextColor(
                            ContextCompat.getColor(UnGrabUAListActivity.this, R.color.red));
                    break;
            }

            typePopup.setContentView(typePopupView);

            typePopupView.setTranslationY(-typePopupView.getMeasuredHeight());
        }
    }

    /**
     * Resets both rows to black with hidden ticks, then marks the one matching uaType in red and
     * closes the popup.
     */
    final void resetTypeChoice() {
        typePopupView.findViewById(R.id.ivOfflineUAChoice).setVisibility(View.INVISIBLE);
        typePopupView.findViewById(R.id.ivOnlineUAChoice).setVisibility(View.INVISIBLE);
        ((TextView) typePopupView.findViewById(R.id.tvOfflineUA)).setTextColor(
                ContextCompat.getColor(UnGrabUAListActivity.this, android.R.color.black));
        ((TextView) typePopupView.findViewById(R.id.tvOnlineUA)).setTextColor(
                ContextCompat.getColor(UnGrabUAListActivity.this, android.R.color.black));

        switch (uaType) {
            case "offline":
                typePopupView.findViewById(R.id.ivOfflineUAChoice).setVisibility(View.VISIBLE);
                ((TextView) typePopupView.findViewById(R.id.tvOfflineUA)).setTextColor(
                        ContextCompat.getColor(UnGrabUAListActivity.this, R.color.red));
                break;
            case "online":
                typePopupView.findViewById(R.id.ivOnlineUAChoice).setVisibility(View.VISIBLE);
                ((TextView) typePopupView.findViewById(R.id.tvOnlineUA)).setTextColor(
                        ContextCompat.getColor(UnGrabUAListActivity.this, R.color.red));
                break;
        }

        typePopup.dismiss();
    }

    /**
     * A refresh sends -1 as the page value, while load-more sends the current cache size, so with
     * 20 rows cached the next request gets 20 and a limit of 10.
     */
    private void loadOfflineUAs(final boolean refresh) {
        int pageNumber = -1;
        if (!refresh) {
            pageNumber = offlineUAs.size();
        }

        ActivityApi.getInstance().findOfflineUAs(latLng, pageNumber,
                10, sortType, new FindCallback<UserActivity>() {

                    @Override
                    public void done(List<UserActivity> aVal, AVException avex) {
                        // Ends the pull-to-refresh spinner on success and on error alike.
                        uaListView.stopRefresh();

                        // On error the message is shown and the cache and list stay as they were.
                        if (avex != null) {
                            Toast.makeText(UnGrabUAListActivity.this, avex.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // A null reply counts as an empty page, so a refresh with no results
                            // clears the cache.
                            if (aVal == null) {
                                aVal = new ArrayList<>();
                            }

                            // Only a refresh drops old rows; load-more appends to them.
                            if (refresh) {
                                offlineUAs.clear();
                            }
                            offlineUAs.addAll(aVal);
                            offlineUACount = offlineUAs.size();

                            // Load-more stays on while rows exist, then a short page turns it off:
                            // for example a reply of 7 rows means no further page is asked for.
                            if (offlineUAs.size() > 0) {
                                uaListView.setPullLoadEnable(true);
                            } else {
                                uaListView.setPullLoadEnable(false);
                            }

                            if (aVal.size() < 10) {
                                uaListView.setPullLoadEnable(false);
                            }

                            updateList();
                        }

                        // Runs on every outcome so the loading dialog never stays open after a
                        // reply.
                        loadingDialog.dismiss();
                    }

                });
    }

    /**
     * Same paging and callback rules as loadOfflineUAs, but the query is keyed by the area code of
     * LocationManager's current location instead of latLng.
     */
    private void loadOnlineUAs(final boolean refresh) {
        int pageNumber = -1;
        if (!refresh) {
            pageNumber = onlineUAs.size();
        }

        // Stays null when no location is known, and null is passed to the query as is.
        String cityCode = null;
        if (LocationManager.getLocation() != null) {
            cityCode = LocationManager.getLocation().getAdCode();
        }

        ActivityApi.getInstance().findOnlineUAs(cityCode, pageNumber,
                10, sortType, new FindCallback<UserActivity>() {

                    @Override
                    public void done(List<UserActivity> aVal, AVException avex) {
                        uaListView.stopRefresh();

                        if (avex != null) {
                            Toast.makeText(UnGrabUAListActivity.this, avex.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (aVal == null) {
                                aVal = new ArrayList<>();
                            }

                            if (refresh) {
                                onlineUAs.clear();
                            }
                            onlineUAs.addAll(aVal);
                            onlineUACount = onlineUAs.size();

                            if (onlineUAs.size() > 0) {
                                uaListView.setPullLoadEnable(true);
                            } else {
                                uaListView.setPullLoadEnable(false);
                            }

                            if (aVal.size() < 10) {
                                uaListView.setPullLoadEnable(false);
                            }

                            updateList();
                        }

                        loadingDialog.dismiss();
                    }

                });
    }

    /**
     * Back closes the screen with the same slide-down animation as the back button; other keys go
     * to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.out_to_bottom);
            handle = true;
        } else {
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

}
