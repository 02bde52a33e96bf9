/*
 * Shows whether the logged-in user has a bound third-party account and a payment id, and lets them
 * bind through WeChat authorization. loadData paints each row from the cached User: red with a
 * call to action, or green with a tick. sendWxAuth sends an authorization request and registers a
 * receiver for the "wxCallback" broadcast. bindWithCode passes the received code to the bind API.
 * pendingLoad makes the next onResume refetch user info, and onDestroy releases the receiver and
 * the bind subscriber.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import rx.cw;

/**
 * 绑定与关注激活界面
 */
public class BindingActivity extends BaseActivity {

    private IWXAPI wxApi;

    RelativeLayout bindingLayout;
    RelativeLayout focusLayout;
    TextView bindingText;
    TextView focusText;
    TextView leftText;

    private BroadcastReceiver wxReceiver;

    User user;

    private cw subscription;

    @Override
    public void initData() {
        user = SSZQApplication.getUser();
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        wxApi.registerApp("YOUR_WX_APP_ID");
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_binding);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.binding_title);
        findViewById(R.id.rlHeader).setBackgroundResource(R.color.bg_light_gray);
        leftText = (TextView) findViewById(R.id.tvLeft);
        leftText.setBackgroundResource(R.drawable.button_back_dark);
        leftText.setOnClickListener(new BindingBackClickListener(this));
        bindingLayout = (RelativeLayout) findViewById(R.id.rlBinding);
        focusLayout = (RelativeLayout) findViewById(R.id.rlFocus);
        bindingText = (TextView) findViewById(R.id.tvBinding);
        focusText = (TextView) findViewById(R.id.tvFocus);
        bindingLayout.setOnClickListener(new BindingClickListener(this));
        focusLayout.setOnClickListener(new FocusClickListener(this));
    }

    @Override
    public void loadData() {
        // An empty or null third-party id means the account is not yet bound: the row gets the red
        // background and the to_binding label. Otherwise the label is cleared and the tick
        // drawable becomes the text view's background.
        if (TextUtils.isEmpty(user.getThird_party_account_id())) {
            bindingLayout.setBackgroundResource(R.drawable.button_color_red);
            bindingText.setText(R.string.to_binding);
        } else {
            bindingLayout.setBackgroundResource(R.drawable.radius_45dp_col_white_border_green);
            bindingText.setText("");
            bindingText.setBackgroundResource(R.drawable.ic_ticked);
        }
        // The focus row follows the same rule, based on payment_id.
        if (TextUtils.isEmpty(user.getPayment_id())) {
            focusLayout.setBackgroundResource(R.drawable.button_color_red);
            focusText.setText(R.string.to_focus);
        } else {
            focusLayout.setBackgroundResource(R.drawable.radius_45dp_col_white_border_green);
            focusText.setText("");
            focusText.setBackgroundResource(R.drawable.ic_ticked);
        }
    }

    /**
     * When true, the next onResume clears it first, so each setting triggers a single user-info
     * request with the loading dialog shown.
     */
    boolean pendingLoad;

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingLoad) {
            pendingLoad = false;
            loadingDialog.show();
            ApiClient.getInstance().getUserInfo(new UserInfoSubscriber(this));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is created lazily in sendWxAuth, so it is null if authorization was never
        // requested.
        if (wxReceiver != null) {
            unregisterReceiver(wxReceiver);
        }
        // Only reached when bindWithCode has created a bind subscriber.
        if (subscription != null && subscription.b()) {
            subscription.b_();
        }
    }

    /**
     * 发送微信授权请求
     */
    final void sendWxAuth() {
        // The binding row is disabled to stop repeated taps while the request is outstanding.
        bindingLayout.setEnabled(false);
        loadingDialog.show();
        final SendAuth.Req req = new SendAuth.Req();
        // The state is "sszq" plus the first eight digits of the millisecond clock. For example,
        // 1234567890123 gives "sszq12345678". With a 13-digit timestamp the last five digits are
        // dropped, so the value changes about every 100 seconds.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 8);
        req.scope = "snsapi_userinfo";
        req.state = "sszq" + time;
        wxApi.sendReq(req);
        // Registered once, on the first request, and kept for later retries; onDestroy unregisters
        // it.
        if (wxReceiver == null) {
            wxReceiver = new WxCallbackReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("wxCallback");
            registerReceiver(wxReceiver, intentFilter);
        }
    }

    /**
     * 以接收到的微信授权码绑定用户
     */
    private void bindWithCode(String code) {
        // Kept in a field so that onDestroy can reach it if the activity closes before the reply
        // arrives.
        subscription = new BindWeChatSubscriber(this);
        ApiClient.getInstance().bindWeChat(code, subscription);
    }

}
