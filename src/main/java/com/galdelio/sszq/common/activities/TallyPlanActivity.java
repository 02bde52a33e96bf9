/*
 * Lists the time schedules passed in the intent whose start time is still in the future, with a
 * prompt worded by the isTally flag. readIntent reads the schedules, initViews binds an adapter to
 * the empty displaySchedules list, and loadData fills that list and notifies the adapter, or shows
 * the empty view when nothing qualifies.
 */
package com.galdelio.sszq.common.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.sszq.common.adapter.TimeScheduleAdapter;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.TimeSchedule;
import com.galdelio.sszq.common.preferences.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TallyPlanActivity extends SSZQBaseActivity {
    /**
     * Intent extra key; when it is missing, the flag defaults to false and the general
     * answering-times prompt is used.
     */
    public static final String IS_TALLY = "isTally";

    TextView titleBackView;
    TextView titleView;
    TextView tipView;
    PullToRefreshSwipeMenuListView listView;
    LinearLayout emptyView;

    private List<TimeSchedule> timeSchedules;// 从Activity传来的所有计划

    /**
     * The same list instance is held by the adapter, so loadData adds to it rather than replacing
     * it.
     */
    private List<TimeSchedule> displaySchedules;

    private boolean isTally;
    TimeScheduleAdapter adapter;

    @Override
    public void readIntent() {
        isTally = getIntent().getBooleanExtra(IS_TALLY, false);
        timeSchedules = getIntent().getParcelableArrayListExtra("timeSchedules");
        displaySchedules = new ArrayList<>();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_tally_plan);

        titleBackView = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        titleBackView.setBackgroundResource(R.drawable.button_back_dark);
        titleBackView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(R.string.tally_plan_title);

        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(android.R.color.white);

        tipView = (TextView) findViewById(R.id.tvPrompt);
        if (isTally) {
            tipView.setText(R.string.tally_plan_prompt);
        }else{
            tipView.setText(R.string.you_can_answer_activity_in_that_times);
        }

        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lv);
        // Pull-to-refresh and load-more are both off because the list comes entirely from the
        // intent.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        adapter = new TimeScheduleAdapter(this, displaySchedules);
        listView.setAdapter(adapter);
        emptyView = (LinearLayout) findViewById(R.id.llNoPlan);
    }

    @Override
    public void loadData() {
        if (timeSchedules != null && timeSchedules.size() > 0) {
            long currentTime = new Date().getTime();

            for (TimeSchedule timeSchedule : timeSchedules) {
                // Schedules without both times are skipped, and only the start is compared. One
                // starting in an hour is listed, while one already running is left out even if its
                // end is later.
                if (!TextUtils.isEmpty(timeSchedule.getStart_time()) && !TextUtils.isEmpty(timeSchedule.getEnd_time())) {
                    long startTime = DateUtils.parseToMillis(timeSchedule.getStart_time());
                    if (startTime > currentTime) {
                        displaySchedules.add(timeSchedule);
                    }
                }
            }
        }

        // With no upcoming schedule, the prompt and list are hidden and the empty view is shown
        // instead.
        if (displaySchedules != null && displaySchedules.size() > 0) {
            adapter.notifyDataSetChanged();
        }else{
            tipView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
