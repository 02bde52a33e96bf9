/*
 * Invite-friends screen showing the user's own invitation code, the friends who accepted, and
 * their combined bonus. loadData shows the loading dialog and requests the invitee list through
 * ApiClient with InvitersSubscriber. refreshInviteList fills the list view and the totals from the
 * shared inviters list. The invite button opens a share dialog at the bottom with a mask behind
 * it; the dialog is built once and reused on later taps.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.adapter.InviterAdapter;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.shunshouzhuanqian.entity.Inviter;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.shunshouzhuanqian.view.InScrollViewListView;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.galdelio.shunshouzhuanqian.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请好友界面
 */
public class InviteActivity extends BaseActivity {

    TextView backText;
    TextView titleText;
    TextView myCodeText;
    TextView totalEarningsText;
    InScrollViewListView inviteList;
    TextView totalInvitesText;
    TextView bottomMsgText;
    TextView inviteButton;

    List<Inviter> inviters;

    private InviterAdapter inviteAdapter;

    ShareDialog sharePopup;
    ImageView maskImage;
    private Handler handler;

    User user;

    String inviteCode;

    @Override
    public void initData() {
        loadingDialog = new LoadingDialog(this);
        inviters = new ArrayList<>();
        user = SSZQApplication.getUser();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_invite);
        backText = (TextView) findViewById(R.id.tvLeft);
        titleText = (TextView) findViewById(R.id.tvTitle);
        myCodeText = (TextView) findViewById(R.id.tvMyCode);
        totalEarningsText = (TextView) findViewById(R.id.tvTotalEarnings);
        inviteList = (InScrollViewListView) findViewById(R.id.lvInvites);
        backText.setBackgroundResource(R.drawable.button_back_dark);
        backText.setOnClickListener(new InviteBackClickListener(this));
        titleText.setText(R.string.invite_title);
        // Concatenating with "" turns the code into text whatever its type.
        myCodeText.setText(user.getMy_invitation_code() + "");
        myCodeText.setOnClickListener(new MyCodeClickListener(this));
        findViewById(R.id.rlHeader).setBackgroundResource(R.color.bg_light_gray);
        totalInvitesText = (TextView) findViewById(R.id.tvTotalInvites);
        bottomMsgText = (TextView) findViewById(R.id.tvBottomMsg);
        inviteButton = (TextView) findViewById(R.id.tvToInvite);
        inviteButton.setOnClickListener(new ToInviteClickListener(this));
        maskImage = (ImageView) findViewById(R.id.ivMask);
    }

    @Override
    public void loadData() {
        loadingDialog.show();
        fetchInviters();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 显示已接受邀请的好友列表
     */
    final void refreshInviteList() {
        // An empty list hides the whole list section and leaves the totals untouched.
        if (inviters.size() == 0) {
            findViewById(R.id.llInviteList).setVisibility(View.GONE);
        } else {
            // The adapter is built only on the first non-empty refresh and keeps the same list
            // instance, so inviters must be changed in place rather than replaced.
            if (inviteAdapter == null) {
                inviteAdapter = new InviterAdapter(context, inviters, inviteCode);
                inviteList.setAdapter(inviteAdapter);
                inviteAdapter.notifyDataSetChanged();
            }
            // The count comes from the list size; for example, three invitees fill invite_count
            // with 3.
            String sContent = getString(R.string.invite_count, inviters.size());
            totalInvitesText.setText(sContent);
            // Adds up each invitee's total_bonus; for example, 1.5 and 2.0 give 3.5 for the
            // earnings_money format.
            double sum = 0.0d;
            for (Inviter inviter : inviters) {
                sum += inviter.getTotal_bonus();
            }
            sContent = getString(R.string.earnings_money, sum);
            totalEarningsText.setText(sContent);
        }
    }

    /**
     * 从服务器获取当前用户的邀请列表
     */
    private void fetchInviters() {
        ApiClient.getInstance().getInviters(new InvitersSubscriber(this));
    }

    /**
     * 显示分享弹窗
     */
    final void showSharePopup() {
        // The handler, the dialog and its dismiss listener are created on the first call only, and
        // later calls reuse them.
        if (sharePopup == null) {
            handler = new ShareHandler(this);
            sharePopup = new ShareDialog(101, this, null, handler);
            sharePopup.setFocusable(true);
            sharePopup.setOnDismissListener(new ShareDismissListener(this));
        }
        // The mask becomes visible before the dialog is shown at the bottom centre of rlMain.
        maskImage.setVisibility(View.VISIBLE);
        sharePopup.showAtLocation(findViewById(R.id.rlMain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
