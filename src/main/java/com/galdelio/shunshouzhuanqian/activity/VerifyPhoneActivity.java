/*
 * Screen that verifies a phone number by SMS code, guarded by a locally drawn image captcha, and
 * can also share an achievement page to WeChat Moments. initData reads the optional "activity"
 * extra and registers the WeChat API, initView wires every view, and loadData draws the first
 * captcha and builds the 60-second resend timer. Tapping get-code captures the phone number,
 * starts the countdown and requests an SMS. Tapping confirm sends the typed code with the stored
 * token once a location is known. The submitting flag and the presence of userActivity decide what
 * the confirm button, the image-code watcher and the final submit are allowed to do.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.shunshouzhuanqian.entity.UserActivity;
import com.galdelio.shunshouzhuanqian.util.ActivityCacheUtil;
import com.galdelio.shunshouzhuanqian.util.CaptchaManager;
import com.galdelio.shunshouzhuanqian.util.NetUtil;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

public class VerifyPhoneActivity extends BaseActivity {

    TextView reviewDescriptionView;
    TextView backButton;
    TextView titleView;
    TextView confirmButton;
    EditText phoneEdit;
    EditText verifyCodeEdit;
    EditText imageCodeEdit;
    ImageView imageCodeView;
    TextView getCodeButton;
    TextView skipButton;
    ImageView maskView;
    /**
     * Trimmed phone text captured when get-code is tapped, then used by sendSmsCode for the SMS
     * request.
     */
    String phoneNumber;
    /**
     * Created in loadData; sendSmsCode calls start() on it, so it must exist before the first
     * get-code tap.
     */
    SmsCountDownTimer countDownTimer;
    /**
     * Sent with the SMS code to verifySmsCode; this class only reads it.
     */
    String token;
    /**
     * True once final submission starts; it blocks repeat confirm taps and stops the image-code
     * watcher from re-enabling confirm.
     */
    boolean submitting;
    /**
     * Parcelable "activity" extra from the launching intent; null means phone verification only,
     * which hides skip and selects the plain verify call.
     */
    private UserActivity userActivity;

    private IWXAPI wxApi;

    @Override
    public void initData() {
        loadingDialog = new LoadingDialog(this);
        userActivity = getIntent().getParcelableExtra("activity");
        // Registering the app id with the API handle here prepares wxApi for the isWXAppInstalled
        // and sendReq calls in shareToWeChat.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_verify_phone);
        reviewDescriptionView = (TextView) findViewById(R.id.tvReviewDescription);
        backButton = (TextView) findViewById(R.id.tvLeft);
        backButton.setBackgroundResource(R.drawable.button_back_light);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.verify_phone);
        confirmButton = (TextView) findViewById(R.id.tvConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a submission is running, so the request is not sent twice.
                if (!submitting) {
                    confirmButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_small_confirm));
                    submitVerifyCode();
                }
            }
        });
        getCodeButton = (TextView) findViewById(R.id.tvGetCode);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the number at tap time, so edits made after a code was sent take effect on
                // the next request.
                phoneNumber = phoneEdit.getText().toString().trim();
                sendSmsCode();
            }
        });
        phoneEdit = (EditText) findViewById(R.id.etPhoneNumber);
        imageCodeEdit = (EditText) findViewById(R.id.etImageCode);
        imageCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Left alone while submitting so typing cannot undo the locked state; otherwise
                // confirm is enabled only for more than four characters, e.g. "abcd" disables it
                // and "abcde" enables it.
                if (!submitting) {
                    confirmButton.setEnabled(s.length() > 4);
                }
            }
        });
        verifyCodeEdit = (EditText) findViewById(R.id.etVerifyCode);
        imageCodeView = (ImageView) findViewById(R.id.ivImageCode);
        imageCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap replaces the captcha with a newly generated bitmap; invalidate forces
                // the view to redraw it.
                imageCodeView.setImageBitmap(CaptchaManager.getInstance().createCaptchaBitmap());
                imageCodeView.invalidate();
            }
        });
        skipButton = (TextView) findViewById(R.id.tvSkip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is attempted only when the network check passes; otherwise the user gets
                // a retry toast.
                if (NetUtil.isNetworkStateOK()) {
                    shareToWeChat();
                } else {
                    showToast(getString(R.string.network_err_tryagain), Toast.LENGTH_SHORT);
                }
            }
        });
        maskView = (ImageView) findViewById(R.id.ivMask);
    }

    @Override
    public void loadData() {
        imageCodeView.setImageBitmap(CaptchaManager.getInstance().createCaptchaBitmap());
        // 60 000 ms total with a tick every 1 000 ms drives the resend countdown shown on the
        // get-code button.
        countDownTimer = new SmsCountDownTimer(60 * 1000, 1000);
        // Without an activity there is nothing to share or skip to, so the skip button is removed
        // from the layout.
        if (userActivity == null) {
            skipButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    final void sendSmsCode() {
        // The button stays disabled until SmsCountDownTimer.onFinish re-enables it, which limits
        // SMS requests to one per countdown.
        getCodeButton.setEnabled(false);
        countDownTimer.start();
        ApiClient.getInstance().sendSmsCode(phoneNumber, new SendSmsCallback(this));
    }

    final void submitVerifyCode() {
        AMapLocation currentLocation = com.galdelio.shunshouzhuanqian.util.LocationManager.getLastLocation();
        // && binds tighter than ||, so this means no location, or both city and province empty; a
        // location with an empty city but a province set passes.
        if (currentLocation == null || TextUtils.isEmpty(currentLocation.getCity())
                && TextUtils.isEmpty(currentLocation.getProvince())) {
            showToast(getString(R.string.waiting_position), Toast.LENGTH_SHORT);
        } else {
            // The loading dialog is shown before the asynchronous verify call; VerifyCodeCallback
            // receives the result together with the captured location.
            loadingDialog.show();
            String verifyCode = verifyCodeEdit.getText().toString().trim();
            ApiClient.getInstance().verifySmsCode(verifyCode, token, new VerifyCodeCallback(this, currentLocation));
        }
    }

    /**
     * Locks every input and the get-code button, then submits either the activity with location
     * and code, or only the phone verification when no activity was passed in.
     */
    private void submitVerifyWithLocation(AMapLocation location, String verifyCode) {
        // Set before the request is issued so confirm taps and image-code edits already see the
        // locked state.
        submitting = true;
        phoneEdit.setEnabled(false);
        verifyCodeEdit.setEnabled(false);
        imageCodeView.setEnabled(false);
        getCodeButton.setEnabled(false);
        if (userActivity != null) {
            ActivityApi.getInstance().submitActivity(userActivity, location, verifyCode, new ActivitySubmitCallback(this, location));
        } else {
            ApiClient.getInstance().submitPhoneVerify(verifyCode, new SmsVerifyCallback(this));
        }
    }

    final void shareToWeChat() {
        // Without the WeChat app installed a toast is shown and nothing is sent.
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(VerifyPhoneActivity.this, getString(R.string.un_install_wechat), Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            // Uses the cached achievement page URL, or the given default when nothing is cached,
            // with the current user's invitation code appended after "?invitation_code=".
            String url = ActivityCacheUtil.getString("task_achievement_page_url", "https://share.example")+"?invitation_code=";
            url = url + SSZQApplication.getCurrentUser().getMy_invitation_code();
            webpage.webpageUrl = new StringBuffer().append(url).toString();
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = getString(R.string.achievement_share_title);
            msg.description = getString(R.string.achievement_share_description);
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_pet);
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds gives each share request its own transaction
            // string.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // The timeline scene posts to WeChat Moments, which matches the "moments" value
            // reported to analytics below.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            wxApi.sendReq(req);
            // After the request is sent, the share is logged as an analytics event with the user's
            // nickname and scene, and the application is notified through onShareSent.
            Map<String, String> map = new HashMap<>();
            map.put("nickName", SSZQApplication.getCurrentUser().getNickname());
            map.put("scene", "moments");
            TCAgent.onEvent(context, "002", "shareAchievement", map);
            SSZQApplication.onShareSent();
        }
    }

    /**
     * Countdown bound to this activity's get-code button: it shows the remaining seconds on each
     * tick and restores the button when time runs out.
     */
    class SmsCountDownTimer extends CountDownTimer {

        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59 500 ms left is shown as "59s".
            getCodeButton.setText(getString(R.string.countdown_sms_code, millisUntilFinished / 1000 + "s"));
        }

        @Override
        public void onFinish() {
            // The timer is cancelled on finish, and the button is restored to enabled, black text
            // and its original label.
            cancel();
            getCodeButton.setEnabled(true);
            getCodeButton.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            getCodeButton.setText(R.string.get_verify_code);
        }
    }
}
