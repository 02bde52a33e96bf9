/*
 * Shows the current user's job, age and sex, and opens a picker screen for each. All three pickers
 * use the same REQUEST_CODE, so onActivityResult does not tell them apart. On RESULT_OK it reloads
 * the whole user from SSZQBaseApplication and redraws every field through refreshUserInfo. The
 * area row appears only when the app language is zh_cn. It is opened without asking for a result,
 * so no redraw follows it.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.User;

public class UserInfoActivity extends SSZQBaseActivity {

    /**
     * Shared by the three pickers; results with any other request code are ignored.
     */
    public static final int REQUEST_CODE = 100;

    RelativeLayout jobsLayout;
    RelativeLayout ageLayout;
    RelativeLayout sexLayout;
    RelativeLayout areaLayout;

    TextView jobsView;
    TextView ageView;
    TextView sexView;

    private User user;

    @Override
    public void readIntent() {
        // The user is read once here and then dereferenced by refreshUserInfo inside initViews, so
        // this must run before initViews.
        user = SSZQBaseApplication.getCurrentUser();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_user_info);

        findViewById(R.id.tvDefaultHeaderLeft)
                .setBackgroundResource(R.drawable.button_back_dark);
        findViewById(R.id.tvDefaultHeaderLeft)
                .setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        finish();
                    }
                });

        ((TextView)findViewById(R.id.tvDefaultHeaderTitle))
            .setText(R.string.user_info);

        findViewById(R.id.rlDefaultHeaderParent)
                .setBackgroundResource(R.color.bg_light_gray);

        jobsLayout = (RelativeLayout) findViewById(R.id.rlJobs);
        ageLayout = (RelativeLayout) findViewById(R.id.rlAge);
        sexLayout = (RelativeLayout) findViewById(R.id.rlSex);

        jobsView = (TextView) findViewById(R.id.tvJobs);
        ageView = (TextView) findViewById(R.id.tvAge);
        sexView = (TextView) findViewById(R.id.tvSex);

        jobsLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivityForResult(new Intent(context,SelectJobsActivity.class), REQUEST_CODE);
            }
        });

        ageLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivityForResult(new Intent(context,InputUserAgeActivity.class), REQUEST_CODE);
            }
        });

        sexLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivityForResult(new Intent(context,SelectSexActivity.class), REQUEST_CODE);
            }
        });

        areaLayout = (RelativeLayout) findViewById(R.id.rlArea);

        // The area setting is only offered in the Chinese version
        if(SSZQBaseApplication.language.equals("zh_cn")) {
            areaLayout.setVisibility(View.VISIBLE);
            areaLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    startActivity(new Intent(context, SelectAreaActivity.class));
                }
            });
        }

        refreshUserInfo();
    }

    @Override
    public void loadData() {

    }

    /**
     * An empty job shows as blank, and age 0 counts as unset, so 0 shows blank while 25 shows
     * "25". Sex values other than male or female, including empty, leave the current text
     * untouched, so an earlier label stays after a redraw.
     */
    private void refreshUserInfo(){
        jobsView.setText(TextUtils.isEmpty(user.getJob())?"":user.getJob());

        ageView.setText(user.getAge() == 0?"":user.getAge()+"");

        if(!TextUtils.isEmpty(user.getSex())){
            if(user.getSex().equals("male")){
                sexView.setText(getString(R.string.male));
            }else if(user.getSex().equals("female")){
                sexView.setText(getString(R.string.female));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE){
            if(resultCode == RESULT_OK){
                // The user is fetched again rather than read from data, so the result Intent's
                // extras are never used.
                user = SSZQBaseApplication.getCurrentUser();

                refreshUserInfo();
            }
        }
    }
}
