/*
 * Shows the ranking board from a single getRankings request. A success reply fills the header with
 * the user's own rank, bonus, nickname and photo, and fills the list with every ranking.
 * readIntent prepares the dialog and the list, initViews binds the views and turns off pull
 * gestures, and loadData sends the request. A failed request goes to NetworkManager together with
 * the no-internet layout. Tapping that layout hides it and requests again.
 */
package com.galdelio.sszq.common.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.MathUtils;
import com.galdelio.common.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.adapter.RankingAdapter;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.Ranking;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * 排行榜页
 */
public class RankingActivity extends SSZQBaseActivity {

    LinearLayout noInternetLayout;

    SimpleDraweeView firstUserPhoto;

    SimpleDraweeView secondUserPhoto;

    TextView myTotalBonus;

    TextView myRankNumberView;

    TextView myRankNumberAltView;

    TextView myNicknameView;

    TextView myNicknameAltView;

    PullToRefreshSwipeMenuListView rankListView;

    RankingAdapter rankAdapter;

    Ranking ranking;

    List<Ranking> rankings;


    @Override
    public void readIntent() {
        // Despite its name, it only prepares the loading dialog and an empty list; no intent
        // extras are read.
        loadingDialog = new LoadingDialog(this);
        rankings = new ArrayList<>();

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_ranking_list);

        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The layout is hidden before the retry, so the fresh request starts from the
                // normal view.
                noInternetLayout.setVisibility(View.GONE);
                requestRankings();
            }
        });

        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);

        findViewById(R.id.tvDefaultHeaderLeft).setBackgroundResource(R.drawable.button_back_dark);
        findViewById(R.id.tvDefaultHeaderLeft).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.tvDefaultHeaderTitle)).setText(R.string.ranking_list);

        firstUserPhoto = (SimpleDraweeView) findViewById(R.id.sdUserPhoto1);
        secondUserPhoto = (SimpleDraweeView) findViewById(R.id.sdUserPhoto2);
        myTotalBonus = (TextView) findViewById(R.id.tvMyTotalBonus);
        myRankNumberView = (TextView) findViewById(R.id.tvMyRankNumber1);
        myRankNumberAltView = (TextView) findViewById(R.id.tvMyRankNumber2);
        myNicknameView = (TextView) findViewById(R.id.tvMyNickname1);
        myNicknameAltView = (TextView) findViewById(R.id.tvMyNickname2);
        rankListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvRanks);

        rankListView.setHeaderDividersEnabled(false);
        rankListView.setFooterDividersEnabled(false);
        // Pull-to-refresh and load-more are both off, so the list shows one page and the only
        // re-request is the no-internet retry.
        rankListView.setPullRefreshEnable(false);
        rankListView.setPullLoadEnable(false);

        rankListView.getHeaderView().setBackgroundResource(android.R.color.white);

    }

    @Override
    public void loadData() {
        requestRankings();
    }

    private void requestRankings() {
        loadingDialog.show();

        ServerApi.getInstance().getRankings(new Subscriber<ErrorInfo>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // On failure the dialog is closed and NetworkManager decides how to report the
                // error, given the no-internet layout.
                e.printStackTrace();
                loadingDialog.dismiss();
                NetworkManager.handleNetworkError(e, activity, noInternetLayout, true);
            }

            @Override
            public void onNext(ErrorInfo errorInfo) {
                loadingDialog.dismiss();
                // Only a success type carries a payload. Any other type shows its prompt text and
                // passes the reply to handleAuthError.
                if (errorInfo.getType().equals("success")) {
                    showRankings((JsonObject) errorInfo.object);
                } else {
                    showToast2(errorInfo.getPromptMsg(context), 0);
                    NetworkManager.handleAuthError(context, errorInfo);
                }
            }
        });
    }

    /**
     * The reply holds "rankings" (best first) and "my_ranking" (the user's own row, null when the
     * user is not ranked); the user's row is shown in the header and its compact copy.
     */
    private void showRankings(JsonObject reply) {
        // Each reply replaces the list as a whole rather than merging into it.
        rankings = NetworkManager.getGson().fromJson(reply.get("rankings"), new TypeToken<List<Ranking>>() {
        }.getType());
        // A JSON null or a non-object value is treated the same as a missing key.
        ranking = reply.has("my_ranking") && reply.get("my_ranking").isJsonObject()
                ? NetworkManager.getGson().fromJson(reply.get("my_ranking"), Ranking.class) : null;
        // With no user row, the header views keep whatever text they already had.
        if (ranking != null) {
            myTotalBonus.setText(MathUtils.toPlainString(ranking.getTotal_bonus()));
            myRankNumberView.setText(String.valueOf(ranking.getNumber()));
            myRankNumberAltView.setText(String.valueOf(ranking.getNumber()));
            Ranking.UserInfo info = ranking.getUser_info();
            if (info != null) {
                myNicknameView.setText(info.getNickname());
                myNicknameAltView.setText(info.getNickname());
                // Both photo views show the same head photo; an empty URL leaves them unchanged.
                if (!TextUtils.isEmpty(info.getHead_photo())) {
                    firstUserPhoto.setImageURI(Uri.parse(info.getHead_photo()));
                    secondUserPhoto.setImageURI(Uri.parse(info.getHead_photo()));
                }
            }
        }
        // A new adapter is built for each reply and gets the user's ranking id, or null when the
        // user is unranked.
        rankAdapter = new RankingAdapter(this, rankings, ranking != null ? ranking.getRanking_id() : null);
        rankListView.setAdapter(rankAdapter);
    }
}
