/*
 * Shows the signed-in user's profile page: avatar, nickname, points and bonus views, action
 * buttons and a grid of achievements. initData reads the user from SSZQApplication and creates the
 * achievement list, which initView hands to AchievementAdapter, so initData must run first.
 * loadData shows the loading dialog and starts two loads at once. One runs ProfileLoadTask through
 * an rx chain into ProfileSubscriber, and the other calls loadProfile on ApiClient with
 * ProfileCallback. Back leaves with the out_to_bottom exit animation.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.adapter.AchievementAdapter;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.shunshouzhuanqian.entity.Achievement;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心
 */
public class PersonalCenterActivity extends BaseActivity {

    SimpleDraweeView avatarView;

    TextView pointsView;

    TextView bonusView;

    TextView nicknameView;

    TextView pointShopButton;

    TextView rankButton;

    TextView backButton;

    TextView settingButton;

    TextView inviteButton;

    RelativeLayout headerLayout2;

    LinearLayout noInternetLayout;

    //已获成就GridView
    GridView achievementGrid;

    AchievementAdapter achievementAdapter;

    User user;

    /**
     * The same list instance is given to the adapter in initView; it starts empty.
     */
    List<Achievement> achievements;

    private long lastTime;
    private int pendingCount;

    int achievementCount;
    int bonusCount;

    @Override
    public void initData() {
        loadingDialog = new LoadingDialog(this);
        user = SSZQApplication.getUser();
        achievements = new ArrayList<>();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_personal_center);
        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setBackgroundResource(R.color.bg_dark_gray);
        noInternetLayout.setOnClickListener(new NoInternetClickListener2(this));

        backButton = (TextView) findViewById(R.id.tvLeft);
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new PersonalBackListener(this));

        settingButton = (TextView) findViewById(R.id.tvRight);
        settingButton.setBackgroundResource(R.drawable.button_setting);
        settingButton.setOnClickListener(new SettingClickListener(this));

        inviteButton = (TextView) findViewById(R.id.tvToInvite);
        // Invitations are offered only to a known user flagged isNot_freshman; anyone else,
        // including a null user, never sees the button.
        if (user != null && user.isNot_freshman()) {
            inviteButton.setOnClickListener(new InviteClickListener(this));
        } else {
            inviteButton.setVisibility(View.GONE);
        }

        avatarView = (SimpleDraweeView) findViewById(R.id.civUserAvatar);
        nicknameView = (TextView) findViewById(R.id.tvComment);
        // A null user, an empty photo or an empty nickname leaves the layout defaults in place.
        if (user != null) {
            if (!TextUtils.isEmpty(user.getHead_photo())) {
                Uri uri = Uri.parse(user.getHead_photo());
                avatarView.setImageURI(uri);
            }
            if (!TextUtils.isEmpty(user.getNickname())) {
                nicknameView.setText(user.getNickname() + "");
            }
        }

        pointsView = (TextView) findViewById(R.id.tvPoints);
        bonusView = (TextView) findViewById(R.id.tvBonus);
        pointShopButton = (TextView) findViewById(R.id.tvPointShop);
        pointShopButton.setOnClickListener(new PointShopClickListener(this));
        rankButton = (TextView) findViewById(R.id.tvRank);
        rankButton.setOnClickListener(new RankClickListener(this));

        headerLayout2 = (RelativeLayout) findViewById(R.id.rlHeader);
        headerLayout2.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_dark_gray));

        achievementGrid = (GridView) findViewById(R.id.gvAch);
        achievementAdapter = new AchievementAdapter(this, achievements);
        achievementGrid.setAdapter(achievementAdapter);
        achievementGrid.setOnItemClickListener(new AchievementItemClickListener(this));

        findViewById(R.id.ivHeaderLine).setVisibility(View.GONE);
    }

    @Override
    public void loadData() {
        // The loading dialog is shown before both requests start; neither request is awaited here.
        loadingDialog.show();

        //加载数据
        rx.bg.a(new ProfileLoadTask(this)).d(rx.g.c_2.e()).a(rx.a.b.a_2.a()).b(new ProfileSubscriber(this));

        ApiClient.getInstance().loadProfile(new ProfileCallback(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here: the page finishes with no enter animation and the out_to_bottom
        // exit animation. Other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.out_to_bottom);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
