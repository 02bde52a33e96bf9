/*
 * Links a phone number to the account, gated by an on-screen image captcha, an SMS code and a
 * known location. Tapping get-code compares the typed captcha with CaptchaGenerator's current
 * code, remembers the number, starts a 60-second countdown and asks ServerApi for a code, keeping
 * the returned token. Confirm validates the typed SMS code with that token and then calls
 * bindPhone, which submits the number through WechatApi and closes the screen on success. The
 * binding flag, phoneNumber and verifyToken carry state between these steps. Skip calls bindPhone
 * with no number, and both confirm and skip first need a location that has a city or a province.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.listener.SimpleTextWatcher;
import com.galdelio.common.util.CaptchaGenerator;
import com.galdelio.common.util.StringUtils;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.api.WechatApi;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;

public class VerifyPhoneActivity extends SSZQBaseActivity {

    /**
     * Created and registered in readIntent; used only by shareToWeChat to check that WeChat is
     * installed and to send the share request.
     */
    private IWXAPI wxApi;
    // set once the SMS code has been verified for phoneNumber; confirm then binds directly
    private boolean binding;
    /**
     * Taken from a successful getVerifyCode result and sent back with the typed code to
     * validVerifyCode; it stays null until a request succeeds and is overwritten by each later
     * one.
     */
    private String verifyToken;
    /**
     * Number the last SMS code was requested for, copied when get-code passes its checks; a
     * verified confirm binds this value, not whatever the field holds at that moment.
     */
    private String phoneNumber;

    /**
     * Built in loadData, so sendSmsCode must not run before it; onFinish is also called directly
     * by error paths to end the countdown early.
     */
    private SmsCountDownTimer countDownTimer;

    /**
     * Hidden message made visible only when validation returns sms_verify_code_wrong.
     */
    TextView reviewDescription;

    TextView backButton;
    TextView titleView;
    TextView confirmButton;
    TextView getCodeButton;
    EditText phoneNumberEdit;
    EditText imageCodeEdit;
    ImageView imageCodeView;
    EditText smsCodeEdit;
    TextView skipButton;
    ImageView maskView;

    @Override
    public void readIntent() {
        // The dialog is created here so that verifySmsCode and the bindPhone callbacks can show
        // and dismiss it.
        loadingDialog = new LoadingDialog(this);
        wxApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER");
        wxApi.registerApp("WECHAT_APP_ID_PLACEHOLDER");
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_verify_phone);
        reviewDescription = (TextView) findViewById(R.id.tvReviewDescription);

        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_light);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(R.string.verify_phone);

        confirmButton = (TextView) findViewById(R.id.tvConfirm);
        confirmButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                String phone = phoneNumberEdit.getText().toString().trim();
                String smsCode = smsCodeEdit.getText().toString().trim();
                // Checks run in order: phone format, then a non-empty SMS code, then the branch on
                // binding.
                if (!StringUtils.isMobileNumber(phone)) {
                    showToast2(getString(R.string.must_input_phone_number), 0);
                } else {
                    if (TextUtils.isEmpty(smsCode)) {
                        showToast2(getString(R.string.un_input_sms_code), 0);
                    } else {
                        // Once a code is verified, binding stays true until get-code is tapped
                        // again, so a retry after a failed bind skips validation and only needs a
                        // location.
                        if (binding) {
                            AMapLocation location = CoordinateConverter.getCurrentLocation();
                            // A fix counts as usable when it exists and has a city or a province;
                            // one with only a province passes.
                            if (location == null || (TextUtils.isEmpty(location.getCity()) && TextUtils.isEmpty(location.getProvince()))) {
                                showToast2(getString(R.string.waiting_position), 0);
                            } else {
                                // Passes the field rather than the local phone, so the number the
                                // code was sent to is the one bound.
                                bindPhone(location, VerifyPhoneActivity.this.phoneNumber);
                            }
                        } else {
                            verifySmsCode();
                        }
                    }
                }
            }
        });

        getCodeButton = (TextView) findViewById(R.id.tvGetCode);
        getCodeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Input is trimmed and lowercased before an exact comparison with the generator's
                // current code, e.g. " Ab3 " is compared as "ab3".
                String imageCode = imageCodeEdit.getText().toString().trim().toLowerCase();
                if(!imageCode.equals(CaptchaGenerator.getInstance().getCode())) {
                    showToast2(getString(R.string.must_image_code), 0);
                } else {
                    String phone = phoneNumberEdit.getText().toString().trim();
                    if (!StringUtils.isMobileNumber(phone)) {
                        showToast2(getString(R.string.must_input_phone_number), 0);
                    } else {
                        // Clearing binding means any new code request, even for the same number,
                        // needs its SMS code validated again before binding.
                        phoneNumber = phone;
                        binding = false;

                        // Stays gray while the countdown runs; SmsCountDownTimer.onFinish restores
                        // black.
                        getCodeButton.setTextColor(ContextCompat.getColor(context, R.color.text_light_gray));
                        sendSmsCode();
                    }
                }
            }
        });

        phoneNumberEdit = (EditText) findViewById(R.id.etPhoneNumber);
        imageCodeEdit = (EditText) findViewById(R.id.etImageCode);
        // Only gives visual feedback on each edit: black button text and border on a match, gray
        // text and a red border otherwise. It does not block clicks, since get-code repeats the
        // comparison itself.
        imageCodeEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String code = imageCodeEdit.getText().toString().trim();
                if (code.toLowerCase().equals(CaptchaGenerator.getInstance().getCode())) {
                    getCodeButton.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                    imageCodeEdit.setBackgroundResource(R.drawable.radius_25dp_col_white_border_black);
                } else {
                    getCodeButton.setTextColor(ContextCompat.getColor(context, R.color.text_light_gray));
                    imageCodeEdit.setBackgroundResource(R.drawable.radius_25dp_col_white_border_red);
                }
            }
        });

        smsCodeEdit = (EditText) findViewById(R.id.etSMSCode);
        imageCodeView = (ImageView) findViewById(R.id.ivImageCode);
        imageCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new image replaces the code CaptchaGenerator holds, so the typed text is
                // checked again; input that matched the old image now shows red.
                imageCodeView.setImageBitmap(CaptchaGenerator.getInstance().createImage());
                String code = imageCodeEdit.getText().toString().trim();
                if (code.toLowerCase().equals(CaptchaGenerator.getInstance().getCode())) {
                    getCodeButton.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                    imageCodeEdit.setBackgroundResource(R.drawable.radius_25dp_col_white_border_black);
                } else {
                    getCodeButton.setTextColor(ContextCompat.getColor(context, R.color.text_light_gray));
                    imageCodeEdit.setBackgroundResource(R.drawable.radius_25dp_col_white_border_red);
                }
            }
        });

        skipButton = (TextView) findViewById(R.id.tvSkip);
        skipButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Uses the same location rule as confirm but needs no phone or codes, and binds
                // with a null number.
                AMapLocation location = CoordinateConverter.getCurrentLocation();
                if (location == null) {
                    showToast2(getString(R.string.waiting_position), 0);
                } else {
                    if (TextUtils.isEmpty(location.getCity()) && TextUtils.isEmpty(location.getProvince())) {
                        showToast2(getString(R.string.waiting_position), 0);
                        return;
                    }

                    bindPhone(location, null);
                }
            }
        });

        maskView = (ImageView) findViewById(R.id.ivMask);
    }

    @Override
    public void loadData() {
        // Draws the first captcha; this relies on initViews having already found imageCodeView.
        imageCodeView.setImageBitmap(CaptchaGenerator.getInstance().createImage());

        // 60 000 ms in total with 1 000 ms ticks, so the label counts down through the seconds
        // until onFinish re-enables the button.
        countDownTimer = new SmsCountDownTimer(60 * 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The button is disabled and the countdown started before the request, so it cannot be
     * repeated while one is pending. Any error or non-success result calls onFinish to reset the
     * button at once.
     */
    private void sendSmsCode() {
        getCodeButton.setEnabled(false);
        countDownTimer.start();
        ServerApi.getInstance().getVerifyCode(phoneNumber, new Subscriber() {
            @Override
            public void onNext(Object object) {
                handleResult((ErrorInfo) object);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                countDownTimer.onFinish();
                NetworkManager.handleNetworkError(e, activity, null, true);
                e.printStackTrace();
            }

            public void handleResult(ErrorInfo info) {
                if (info.getType().equals("success")) {
                    verifyToken = (String) info.object;
                } else {
                    countDownTimer.onFinish();
                    NetworkManager.handleAuthError(context, info);
                    showToast2(info.getPromptMsg(context), 0);
                }
            }
        });
    }

    private void verifySmsCode() {
        // The location is read before the request and captured as final, so the bind that follows
        // success uses the same fix that passed this check.
        final AMapLocation location = CoordinateConverter.getCurrentLocation();
        if (location == null || (TextUtils.isEmpty(location.getCity()) && TextUtils.isEmpty(location.getProvince()))) {
            showToast2(getString(R.string.waiting_position), 0);
            return;
        }

        // The dialog stays up across validation and the bind it triggers; each failure path here
        // dismisses it, and bindPhone's callbacks dismiss it when the bind ends.
        loadingDialog.show();
        String smsCode = smsCodeEdit.getText().toString().trim();
        ServerApi.getInstance().validVerifyCode(smsCode, verifyToken,
                new Subscriber() {
                    @Override
                    public void onNext(Object object) {
                        handleResult((ErrorInfo) object);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        countDownTimer.onFinish();
                        NetworkManager.handleNetworkError(e, activity, null, true);
                        e.printStackTrace();
                    }

                    public void handleResult(ErrorInfo info) {
                        if (info.getType().equals("success")) {
                            // Set before bindPhone so that, if the bind fails, pressing confirm
                            // again binds without validating the code a second time.
                            binding = true;
                            bindPhone(location, phoneNumber);
                        } else {
                            loadingDialog.dismiss();
                            countDownTimer.onFinish();
                            NetworkManager.handleAuthError(context, info);
                            // Only this error type shows reviewDescription, and nothing here hides
                            // it again after a later result.
                            if (info.getType().equals("sms_verify_code_wrong")) {
                                reviewDescription.setText(R.string.sms_verify_code_wrong);
                                reviewDescription.setVisibility(View.VISIBLE);
                            }

                            showToast2(info.getPromptMsg(context), 0);
                        }
                    }
                });
    }

    /**
     * Locks the inputs, then sends the number (null when skipping) through WechatApi. A network
     * error unlocks them, a non-success result leaves them locked and shows the server's prompt,
     * and success shows a toast and closes the screen.
     */
    private void bindPhone(AMapLocation location, String phoneNumber) {
        phoneNumberEdit.setEnabled(false);
        smsCodeEdit.setEnabled(false);
        imageCodeView.setEnabled(false);
        getCodeButton.setEnabled(false);
        WechatApi.getInstance3().bindPhone(phoneNumber,
                new Subscriber() {
                    @Override
                    public void onNext(Object object) {
                        handleResult((ErrorInfo) object);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        phoneNumberEdit.setEnabled(true);
                        smsCodeEdit.setEnabled(true);
                        imageCodeView.setEnabled(true);
                        getCodeButton.setEnabled(true);
                        NetworkManager.handleNetworkError(e, activity, null, false);
                        e.printStackTrace();
                    }

                    public void handleResult(ErrorInfo info) {
                        loadingDialog.dismiss();
                        if (info.getType().equals("success")) {
                            showToast2(getString(R.string.bind_phone_success), 0);

                            finish();
                        }  else {
                            NetworkManager.handleAuthError(context, info);

                            showToast2(info.getPromptMsg(context), 0);
                        }
                    }
                });
     }

    /**
     * When WeChat is missing it shows a toast; otherwise it shares a page whose address comes from
     * LocationHelper.getString2 under task_achievement_page_url, with the fixed address as
     * fallback, plus the user's invitation code as a query parameter. Both branches end by calling
     * finishActivitiesExceptMap.
     */
    private void shareToWeChat() {
        if (!this.wxApi.isWXAppInstalled()) {
            Toast.makeText(this, getString(R.string.un_install_wechat), Toast.LENGTH_SHORT).show();
            SSZQApplication.finishActivitiesExceptMap();
        } else {
            WXWebpageObject webPageObject = new WXWebpageObject();
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(LocationHelper.getString2("task_achievement_page_url",
                    "https://share-page.example"))
                    .append("?invitation_code=" + SSZQApplication.getCurrentUser().getMy_invitation_code());
            webPageObject.webpageUrl = stringBuffer.toString();
            WXMediaMessage msg = new WXMediaMessage(webPageObject);
            msg.title = getString(R.string.achievement_share_title);
            msg.description = getString(R.string.achievement_share_description);
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_pet);
            msg.setThumbImage(thumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds becomes the transaction string, and WXSceneTimeline
            // posts to Moments, the same scene the analytics event names.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            wxApi.sendReq(req);

            // The event is recorded as soon as sendReq is called, whatever the user then does in
            // WeChat.
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("nickName", SSZQApplication.getCurrentUser().getNickname());
            attributes.put("scene", "moments");
            TCAgent.onEvent(this.context, "002", "shareAchievement", attributes);

            SSZQApplication.finishActivitiesExceptMap();
        }
    }

    /**
     * Drives the get-code label during the wait between SMS requests.
     */
    private class SmsCountDownTimer extends CountDownTimer {
        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, e.g. 42 750 ms remaining shows "42s".
            getCodeButton.setText(getString(R.string.countdown_sms_code, millisUntilFinished/1000 + "s"));
        }

        @Override
        public void onFinish() {
            // Cancelling first means a direct call from an error path also stops pending ticks,
            // which would otherwise overwrite the restored label.
            this.cancel();
            getCodeButton.setEnabled(true);
            getCodeButton.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            getCodeButton.setText(R.string.get_verify_code);
        }
    }

}
