/*
 * Lists the user's activities in two tabs over a paged, swipe-menu list: one tab for work still in
 * progress and one for finished items. Pages of 30 come from ActivityApi into UaListCallback, and
 * everything fetched is kept in allActivities. From that list, filterActivities rebuilds
 * shownActivities for the current tab, using each item's status, recycle flag and end time. The
 * list reloads from the start on loadData, on pull-down, and on a "updateUA" UAEvent while
 * resumed, and a pull-up asks for the next page. On every resume, LitePal is also checked for
 * audio uploads still in progress to decide whether the upload tab shows.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.adapter.UaAdapter;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.entity.UploadFile;
import com.galdelio.shunshouzhuanqian.entity.UserActivity;
import com.galdelio.shunshouzhuanqian.entity.eventBus.MsgEvent;
import com.galdelio.shunshouzhuanqian.entity.eventBus.UAEvent;
import com.galdelio.shunshouzhuanqian.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

public class MyUAListActivity extends BaseActivity implements PullToRefreshSwipeMenuListView.OnXListViewListener {
    LinearLayout noInternetLayout;
    RelativeLayout withoutUaLayout;
    TextView noUaText;
    PullToRefreshSwipeMenuListView uaListView;
    TextView uploadAudioTab;
    TextView answeringTab;
    TextView commitTab;
    ImageView cancelButton;
    UaAdapter uaAdapter;

    /**
     * Everything fetched so far across pages; its size is the offset sent for the next page.
     */
    List<UserActivity> allActivities;
    /**
     * The subset of allActivities for the current tab; the adapter was built over this list, so it
     * is cleared and refilled in place rather than replaced.
     */
    List<UserActivity> shownActivities;
    /**
     * True selects the answering tab; it starts true, so that tab is the first one filtered.
     */
    boolean answeringMode;
    /**
     * Set by loadData so that onResume skips its own fetch once loadData has started one.
     */
    boolean dataLoaded;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUAEvent(UAEvent event) {
        // Refetches only for "updateUA" and only while the inherited isResumed flag is set; events
        // arriving at other times are dropped, and no fetch is queued for later.
        if(event != null && event.getType().equals("updateUA") && isResumed) {
            loadData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if(event != null && event.getType().equals("newMQMsg") && isResumed) {
            // Relies on messageDot having been looked up in initView; this handler only makes it
            // visible.
            messageDot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initData() {
        answeringMode = true;
        loadingDialog = new LoadingDialog(this);
        allActivities = new ArrayList<>();
        shownActivities = new ArrayList<>();
        // Unregistered in onDestroy, so both handlers stay registered while the activity is paused
        // too; their isResumed checks filter those events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_my_ua);
        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setBackgroundResource(R.color.bg_dark_gray);
        noInternetLayout.setOnClickListener(new NoInternetRetryListener(this));
        withoutUaLayout = (RelativeLayout) findViewById(R.id.rlWithoutUA);
        noUaText = (TextView) findViewById(R.id.tvNoUA);
        uaListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvUAs);
        uaAdapter = new UaAdapter(this, shownActivities);
        // The swing-in animation adapter wraps uaAdapter only on KitKat and above, and older
        // versions get uaAdapter directly; either way uaAdapter is the one notified of data
        // changes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SwingRightInAnimationAdapter animAdapter = new SwingRightInAnimationAdapter(uaAdapter);
            animAdapter.setAbsListView(uaListView);
            uaListView.setAdapter(animAdapter);
        }else{
            uaListView.setAdapter(uaAdapter);
        }
        uploadAudioTab = (TextView) findViewById(R.id.tvHaveUploadAudio);
        uploadAudioTab.setOnClickListener(new UploadAudioTabListener(this));
        cancelButton = (ImageView) findViewById(R.id.ivMyUACancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));
        answeringTab = (TextView) findViewById(R.id.tvAnswering);
        answeringTab.setOnClickListener(new AnsweringTabListener(this));
        commitTab = (TextView) findViewById(R.id.tvCommit);
        commitTab.setOnClickListener(new CommitTabListener(this));
        uaListView.setPullRefreshEnable(true);
        uaListView.setPullLoadEnable(true);
        uaListView.setXListViewListener(this);
        uaListView.setOnItemClickListener(new UaItemClickListener(this));
        // A swipe menu is created for rows, but filterActivities allows opening it only in the
        // answering tab.
        UaMenuCreator menuCreator = new UaMenuCreator(this);
        uaListView.setMenuCreator(menuCreator);
        uaListView.setOnMenuItemClickListener(new SwipeMenuItemClickListener(this));
        headerLayout = (RelativeLayout) findViewById(R.id.rlCS);
        headerLayout.setVisibility(View.VISIBLE);
        messageDot = (ImageView) findViewById(R.id.ivHintCS);
    }

    @Override
    public void loadData() {
        // Marks data as requested before fetching, so a later onResume does not send a second
        // first-page request.
        dataLoaded = true;
        loadingDialog.show();
        loadActivities(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looks for UploadFile rows with status "uploading" and type "audio"; any match shows the
        // upload tab and none hides it, rechecked on every resume.
        List<UploadFile> uploadFiles = DataSupport.where("status = ? and type = ?", "uploading", "audio").find(UploadFile.class);
        if(uploadFiles != null && uploadFiles.size() > 0) {
            uploadAudioTab.setVisibility(View.VISIBLE);
        }else{
            uploadAudioTab.setVisibility(View.GONE);
        }
        // Fetches without showing the dialog only when loadData has not run; once it has,
        // dataLoaded stays true and later resumes skip this.
        if(!dataLoaded) {
            loadActivities(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    private void loadActivities(boolean isRefresh) {
        // an offset of -1 requests the list from the start
        int offset = isRefresh ? -1 : allActivities.size();
        // A refresh sends -1 as the existing note says; a load-more sends the count already held,
        // for example 30 after one full page, asking for the next 30. isRefresh is passed on to
        // UaListCallback along with the response.
        ActivityApi.getInstance().getUserActivities(offset, 30, new UaListCallback(this, isRefresh));
    }

    /**
     * Rebuilds shownActivities for the current tab, restyles both tab headers, toggles the swipe
     * menu and shows the matching empty-state text when nothing qualifies; call it after
     * allActivities or answeringMode changes.
     */
    final void filterActivities() {
        shownActivities.clear();
        if(answeringMode) {
            uaListView.setCanOpenMenu(true);
            answeringTab.setBackgroundResource(R.drawable.check_my_ua_left);
            answeringTab.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            commitTab.setBackgroundResource(R.color.transparent);
            commitTab.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            for (UserActivity activity : allActivities) {
                // Recycled items never appear in the answering tab, whatever their status.
                if(activity.is_recycle()) {
                    continue;
                }
                // "submit" and "redo" count as ongoing with no time check.
                if(activity.getStatus().equals("submit") || activity.getStatus().equals("redo")) {
                    shownActivities.add(activity);
                }else if(activity.getStatus().equals("answering")){
                    // The ISO end time's "Z" is rewritten to " UTC" so the pattern's zone field
                    // can read it; a string that fails to parse is logged and the item is left out
                    // of this tab.
                    String endTimeStr = activity.getEnd_time().replace("Z", " UTC");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
                    try {
                        Date endTime = sdf.parse(endTimeStr);
                        Date currentTime = new Date();
                        // An "answering" item stays in this tab only while its end time is still
                        // later than now.
                        if(endTime.getTime() - currentTime.getTime() > 0) {
                            shownActivities.add(activity);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(shownActivities.size() == 0) {
                noUaText.setText(R.string.without_my_answering_ua);
                withoutUaLayout.setVisibility(View.VISIBLE);
            }else{
                withoutUaLayout.setVisibility(View.GONE);
            }
        }else {
            uaListView.setCanOpenMenu(false);
            commitTab.setBackgroundResource(R.drawable.check_my_ua_right);
            commitTab.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            answeringTab.setBackgroundResource(R.color.transparent);
            answeringTab.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            for (UserActivity activity : allActivities) {
                // The finished tab takes recycled, "passed" and "unpassed" items without any time
                // check.
                if(activity.is_recycle() || activity.getStatus().equals("passed") || activity.getStatus().equals("unpassed")) {
                    shownActivities.add(activity);
                }else if(activity.getStatus().equals("answering")) {
                    try {
                        String endTimeStr = activity.getEnd_time().replace("Z", " UTC");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
                        Date endTime = sdf.parse(endTimeStr);
                        Date currentTime = new Date();
                        // Only "answering" items already past their end time land here. One ending
                        // exactly now fails both tabs' checks. Statuses not named in either branch
                        // show in neither tab.
                        if(endTime.getTime() - currentTime.getTime() < 0) {
                            shownActivities.add(activity);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(shownActivities.size() == 0) {
                noUaText.setText(R.string.without_my_finish_ua);
                withoutUaLayout.setVisibility(View.VISIBLE);
            }else{
                withoutUaLayout.setVisibility(View.GONE);
            }
        }
        // Scrolls back to the top before the adapter is notified, so a tab switch starts at the
        // first row.
        uaListView.smoothScrollToPosition(0);
        uaAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the out_to_bottom exit animation, and returning true stops
        // the default back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.out_to_bottom);
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRefresh() {
        // A pull-down always restarts from the first page.
        loadActivities(true);
    }

    @Override
    public void onLoadMore() {
        // Asks for the page after the items already held; see loadActivities for the offset.
        loadActivities(false);
    }
}
