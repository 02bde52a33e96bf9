package com.galdelio.shunshouzhuanqian.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.adapter.RankAdapter;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.shunshouzhuanqian.entity.Ranking;
import com.galdelio.shunshouzhuanqian.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜页
 */
public class RankingActivity extends BaseActivity {

    LinearLayout noInternetLayout;

    SimpleDraweeView firstUserPhoto;

    SimpleDraweeView secondUserPhoto;

    TextView myTotalBonus;

    TextView myRankNumberView;

    TextView myRankNumberAltView;

    TextView myNicknameView;

    TextView myNicknameAltView;

    PullToRefreshSwipeMenuListView rankListView;

    RankAdapter rankAdapter;

    Ranking ranking;

    List<Ranking> rankings;


    @Override
    public void initData() {
        loadingDialog = new LoadingDialog(this);
        rankings = new ArrayList<>();

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_ranking_list);

        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setOnClickListener(new RankNoInternetClickListener(this));

        findViewById(R.id.defaultHeader).setBackgroundResource(R.color.bg_light_gray);

        findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.button_back_dark);
        findViewById(R.id.tvLeft).setOnClickListener(new RankBackListener(this));

        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.ranking_list);

        firstUserPhoto = (SimpleDraweeView) findViewById(R.id.sdUserPhoto1);
        secondUserPhoto = (SimpleDraweeView) findViewById(R.id.sdUserPhoto2);
        myTotalBonus = (TextView) findViewById(R.id.tvMyTotalBonus);
        myRankNumberView = (TextView) findViewById(R.id.tvMyRankNumber1);
        myRankNumberAltView = (TextView) findViewById(R.id.tvMyRankNumber2);
        myNicknameView = (TextView) findViewById(R.id.tvMyNickname1);
        myNicknameAltView = (TextView) findViewById(R.id.tvMyNickname2);
        rankListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvRanks);

        // Dividers are turned off so the header and footer join the list without lines.
        rankListView.setHeaderDividersEnabled(false);
        rankListView.setFooterDividersEnabled(false);
        // Pull-to-refresh and load-more are both disabled, so the list only shows the result of
        // requestRankings.
        rankListView.setPullRefreshEnable(false);
        rankListView.setPullLoadEnable(false);

        // The list header gets a white background, separate from the light gray page header.
        rankListView.getHeaderView().setBackgroundResource(android.R.color.white);

    }

    @Override
    public void loadData() {
        requestRankings();
    }

    private void requestRankings() {
        // The loading dialog is shown before every rankings request. The retry path through the
        // no-internet layout can call this again.
        loadingDialog.show();

        ApiClient.getInstance().fetchRankings(new RankingsCallback(this));
    }
}
