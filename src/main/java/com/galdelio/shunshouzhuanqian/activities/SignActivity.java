/*
 * Runs sign-up by phone number. The send-code link calls requestSmsCode, which checks the number,
 * asks the server for an SMS code, keeps the returned token in smsToken and starts the countdown.
 * The sign button calls submitSignUp, which stores the invite-code preferences and checks the
 * phone, password and code. It then sends them with smsToken and device details to
 * ServerApi.signup. On success it opens the "MapActivity" action and closes. loadData must create
 * the countdown timer before any SMS reply can start it.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.util.StringUtils;
import com.galdelio.common.view.LineEditText;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.galdelio.sszq.common.widgets.CodeCountDownTimer;

import rx.Subscriber;

public class SignActivity extends SSZQBaseActivity {
    ImageView backButton;

    LineEditText phoneInput;

    LineEditText passwordInput;

    LineEditText smsCodeInput;

    LineEditText inviteCodeInput;

    TextView signView;

    TextView sendCodeView;

    /**
     * Null until an SMS request succeeds, and replaced by each later successful request. Sign-up
     * sends whatever value it holds at that moment, even null if no code was ever obtained.
     */
    private String smsToken;
    private CodeCountDownTimer smsCountDownTimer;
    /**
     * Request type sent with every SMS code request from this screen.
     */
    private static final String SIGN_UP_TYPE = "sign_up";

    @Override
    public void readIntent() {
        // The dialog is not cancelable, so the user cannot dismiss it while a sign-up request is
        // pending.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_sign);
        // The window resizes when the soft keyboard opens, so the lower fields and the sign button
        // can still be reached.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        phoneInput = (LineEditText) findViewById(R.id.etPhoneNumber);
        smsCodeInput = (LineEditText) findViewById(R.id.etSMSCode);
        passwordInput = (LineEditText) findViewById(R.id.etPassword);
        inviteCodeInput = (LineEditText) findViewById(R.id.etInviteCode);

        sendCodeView = (TextView) findViewById(R.id.tvSendCode);
        sendCodeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The number is read at click time, and requestSmsCode checks it.
                String phoneNumber = phoneInput.getText().toString();
                requestSmsCode(phoneNumber);
            }
        });

        signView = (TextView) findViewById(R.id.tvSign);
        signView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                submitSignUp();
            }
        });

        setInputHints();
    }

    @Override
    public void loadData() {
        // One timer is built and reused for every code request. It gets sendCodeView to drive,
        // with a total of 60000 and a step of 1000, which is 60 steps.
        smsCountDownTimer = new CodeCountDownTimer(60000L,
                1000L, SignActivity.this,
                sendCodeView);
    }

    /**
     * Each hint is wrapped in an 18 dip AbsoluteSizeSpan (true selects dip units), so hint text
     * keeps that size apart from the field's own text size. The invite-code field gets no hint
     * here.
     */
    private void setInputHints() {
        SpannableString ss = new SpannableString(getString(R.string.input_mobile_phone));
        AbsoluteSizeSpan fontSize = new AbsoluteSizeSpan(18, true);
        ss.setSpan(fontSize, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneInput.setHint(new SpannedString(ss));

        ss = new SpannableString(getString(R.string.input_verify_code));
        fontSize = new AbsoluteSizeSpan(18, true);
        ss.setSpan(fontSize, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsCodeInput.setHint(new SpannedString(ss));

        ss = new SpannableString(getString(R.string.pls_set_password));
        fontSize = new AbsoluteSizeSpan(18, true);
        ss.setSpan(fontSize, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        passwordInput.setHint(new SpannedString(ss));
    }

    private void requestSmsCode(String phoneNumber) {
        // An empty number and a badly formed number get different toasts. Only a number that
        // passes StringUtils.isMobileNumber reaches the server.
        if (TextUtils.isEmpty(phoneNumber)) {
            showShortToast(getString(R.string.input_phone_number));
        } else if (!StringUtils.isMobileNumber(phoneNumber)) {
            showShortToast(getString(R.string.must_input_phone_number));
        } else {
            // The button stays disabled during the request. It is enabled again on error or
            // rejection, and left to the countdown on success.
            sendCodeView.setEnabled(false);
            ServerApi.getInstance().getSMSCode(phoneNumber,
                    SIGN_UP_TYPE, new Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            onResult((ErrorInfo) o);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            sendCodeView.setEnabled(true);
                            NetworkManager.handleNetworkError(e, activity, null, false);
                        }

                        public void onResult(ErrorInfo info) {
                            if (info.getType().equals("success")) {
                                // A successful reply carries the SMS token in info.object, and
                                // sign-up sends it back together with the typed code.
                                smsToken = (String) info.object;
                                showShortToast(getString(R.string.get_sms_code_success));
                                smsCountDownTimer.start();
                            } else {
                                // On rejection the server's own message is shown and another
                                // request is allowed at once.
                                showShortToast(info.getPromptMsg(context));
                                sendCodeView.setEnabled(true);
                            }
                        }
                    });
        }
    }

    /**
     * The checks run in a fixed order: invite code, phone, password, SMS code. The first failure
     * shows its toast and returns. The invite preferences are written before the later checks, so
     * they stay stored even when a later field fails.
     */
    private void submitSignUp() {
        String invitationCode = inviteCodeInput.getText().toString();
        // getText().toString() never returns null, so only length matters. An empty code is
        // allowed, but a non-empty one must have exactly 10 characters. For example, a 9-character
        // code is rejected with no request sent.
        if (invitationCode != null && invitationCode.length() > 0) {
            if (invitationCode.length() != 10) {
                showShortToast(getString(R.string.invalid_invitation_code));
                return;
            } else {
                // A valid code is stored with commit_invite_code false. No code stores "" with the
                // flag true.
                SpUtils.putString2("invite_code", invitationCode);
                SpUtils.putBoolean2("commit_invite_code", false);
            }
        } else {
            SpUtils.putString2("invite_code", "");
            SpUtils.putBoolean2("commit_invite_code", true);
        }

        String phoneNumber = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            showShortToast(getString(R.string.input_phone_number));
            return;
        } else if (!StringUtils.isMobileNumber(phoneNumber)) {
            showShortToast(getString(R.string.must_input_phone_number));
            return;
        }

        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showShortToast(getString(R.string.input_password));
            return;
        } else if (password.length() < 6) {
            showShortToast(getString(R.string.password_limit_six));
            return;
        }

        String smsCode = smsCodeInput.getText().toString();
        // The SMS code is only checked for being non-empty, and the server judges whether it is
        // right.
        if (TextUtils.isEmpty(smsCode)) {
            showShortToast(getString(R.string.input_verify_code));
            return;
        }

        String systemVersion = DeviceInfo.getSystemVersion();
        String deviceType = DeviceInfo.getDeviceType();

        loadingDialog.show();
        // invitationCode goes out as typed, either the checked 10 characters or an empty string.
        ServerApi.getInstance().signup(phoneNumber, password, smsToken, smsCode,
                systemVersion, deviceType, invitationCode, new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        onResult((ErrorInfo) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                        NetworkManager.handleNetworkError(e, activity, null, false);
                    }

                    public void onResult(ErrorInfo info) {
                        loadingDialog.dismiss();

                        if (info.getType().equals("success")) {
                            Intent intent = new Intent();
                            // The next screen is found by the action string "MapActivity", not by
                            // class, and this screen then finishes so back does not return to
                            // sign-up.
                            intent.setAction("MapActivity");
                            startActivity(intent);
                            finish();
                        } else {
                            showShortToast(info.getPromptMsg(context));

                            // When the server says the SMS code has timed out, the timer's
                            // end-of-countdown handling runs at once instead of waiting out the
                            // remaining time.
                            if (info.getType().equals("sms_verify_timeout")) {
                                smsCountDownTimer.onFinish();
                            }
                        }
                    }
                });
    }
}
