/*
 * Shows the users the current user has invited, together with the user's invitation code and
 * totals. readIntent prepares the loading dialog, the empty inviter list and the current user,
 * because initViews reads that user's code. loadData shows the dialog and fetches the invitees. A
 * successful reply replaces the inviters list. updateSummary runs from both onCompleted and
 * onError: it hides the list section when the list is empty, or shows the count and the summed
 * bonus. Subclasses supply the sharing action through shareInvite.
 */
package com.galdelio.sszq.common.activities;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.view.InScrollViewListView;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapter.InviterAdapter;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.Inviter;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public abstract class SSZQInviteActivity extends SSZQBaseActivity {
    protected List<Inviter> inviters;
    protected TextView backButton;
    protected TextView titleView;
    protected TextView inviteCodeView;
    protected TextView totalEarningsView;
    protected TextView bottomMsgView;
    protected TextView totalInvitesView;
    protected TextView inviteButton;
    protected InviterAdapter inviterAdapter;
    protected User user;
    protected InScrollViewListView inviteList;
    protected ImageView maskView;
    /**
     * The server's current_time string from the last successful reply. It is handed to the adapter
     * when the adapter is created.
     */
    protected String currentTime;

    @Override
    public void readIntent() {
        loadingDialog=new LoadingDialog(this);
        inviters=new ArrayList<>();
        // initViews reads this user's invitation code, so a user must be available here.
        user=SSZQBaseApplication.getCurrentUser();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_invite);
        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        inviteCodeView = (TextView) findViewById(R.id.tvMyCode);
        totalEarningsView = (TextView) findViewById(R.id.tvTotalEarnings);
        inviteList = (InScrollViewListView) findViewById(R.id.lvInvites);
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView.setText(R.string.invite_title);
        inviteCodeView.setText(user.getMy_invitation_code() + "");
        inviteCodeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Tapping the code copies it to the clipboard. Appending "" turns the code into
                // text whatever its type.
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cmb.setText(user.getMy_invitation_code() + "");
                showToast2(getString(R.string.copy_success), Toast.LENGTH_SHORT);
            }
        });
        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);
        totalInvitesView = (TextView) findViewById(R.id.tvTotalInvites);
        bottomMsgView = (TextView) findViewById(R.id.tvBottomMsg);
        inviteButton = (TextView) findViewById(R.id.tvToInvite);
        inviteButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                shareInvite();
            }
        });
        maskView = (ImageView) findViewById(R.id.ivMask);
    }

    @Override
    public void loadData() {
        loadingDialog.show();
        loadInviters();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void updateSummary(){
        // An empty list hides the whole list section, which also happens after a failed load.
        if(inviters.size()==0){
            findViewById(R.id.llInviteList).setVisibility(View.GONE);
        }else{
            // The adapter is built once, on the first non-empty update. Later updates neither
            // rebuild it nor pass it a newer currentTime.
            if(inviterAdapter==null){
                inviterAdapter=new InviterAdapter(context,inviters,currentTime);
                inviteList.setAdapter(inviterAdapter);
                inviterAdapter.notifyDataSetChanged();
            }
            String totalInvites=getString(R.string.invite_count,inviters.size());
            totalInvitesView.setText(totalInvites);
            // Bonuses are summed over all invitees and formatted by earnings_money; for example,
            // 1.5 and 2.0 give 3.5.
            double totalEarnings=0;
            for(Inviter inviter:inviters){
                totalEarnings+=inviter.getTotal_bonus();
            }
            String strTotailEarnings=getString(R.string.earnings_money,totalEarnings);
            totalEarningsView.setText(strTotailEarnings);
        }
    }

    private void loadInviters(){
        ServerApi.getInstance().getSlaves(new Subscriber() {
            @Override
            public void onCompleted() {
                // The summary runs on completion and on error alike, so it always reflects the
                // last list that was parsed.
                updateSummary();
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.dismiss();
                updateSummary();
                NetworkManager.handleNetworkError(e, activity, null, false);
                e.printStackTrace();
            }

            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
            }
            public void handleResult(ErrorInfo errorInfo) {
                if(errorInfo.getType().equals("success")){
                    JsonObject resultObject=(JsonObject)errorInfo.object;
                    JsonArray slavesArray= resultObject.getAsJsonArray("slaves");
                    // A TypeToken is used because List.class alone cannot tell Gson the element
                    // type.
                    currentTime=resultObject.get("current_time").getAsString();
                    Type type = new TypeToken<List<Inviter>>() {}.getType();
                    List<Inviter> slaves= NetworkManager.getGson().fromJson(slavesArray,type);
                    // Clearing and refilling keeps the same list object that the adapter was
                    // given.
                    inviters.clear();
                    inviters.addAll(slaves);
                }else{
                    showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(context, errorInfo);
                }
            }
        });
    }
    /**
     * Called when the invite button is tapped.
     */
    protected abstract void shareInvite();
}
