/*
 * Signs a user in by phone number with either an SMS code or a password, switching one shared
 * second input between the two modes. A code login may answer that WeChat authorisation is
 * required; the screen then sends a WeChat auth request, waits for a "wxCallback" broadcast
 * carrying the auth code, exchanges it with the server and, if that WeChat account is bound
 * elsewhere, asks whether to force a rebinding. Every successful branch ends in onLoginSuccess,
 * which stores the user and token and moves to the map screen. The phoneNumber field, read on each
 * button click, is reused by every later step of the WeChat chain.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.StringUtils;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.view.LineEditText;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.api.WechatApi;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.galdelio.sszq.common.widgets.CodeCountDownTimer;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import rx.Subscriber;

/**
 * @ClassName: LoginActivity
 * @Description: 登入页面
 */
public class LoginActivity extends SSZQBaseActivity {

    private IWXAPI wxApi;
    /**
     * Starts true, so the screen first appears in SMS-code mode; the login button uses it to
     * choose between loginWithCode and loginWithPassword.
     */
    private boolean isCodeLogin = true;
    private CodeCountDownTimer codeTimer;
    private String phoneNumber;
    /**
     * Set by a successful getSMSCode and passed to signByCode; it stays null if no code was
     * requested while this activity lives.
     */
    private String smsSessionId;
    private User currentUser;
    private String accessToken;
    private BroadcastReceiver wxCallbackReceiver;
    /**
     * Set from the server's user_id when a code login needs WeChat authorisation or WeChat reports
     * a binding conflict, and sent later by bindWechat.
     */
    private String wechatUserId;  // 绑定微信时所用的用户id
    private String deviceId;
    private String deviceInfo;
    ImageView backButton;   // 返回按钮
    LineEditText phoneEditText;  // 手机号码输入框
    TextView secondLabel;  // 验证码或密码文字标签
    LineEditText codeEditText;   // 验证码和密码输入框
    TextView sendCodeButton;   // 发送验证码按钮
    TextView loginButton;     // 登入按钮
    TextView loginByPwdButton;     // 用密码登入按钮
    TextView loginByCodeButton;    // 用验证码登入按钮

    private static final String SIGN_IN_SCENE = "sign_in";

    @Override
    public void readIntent() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        // The API object is created and registered once here; loginWithWechat relies on it for the
        // install check and for sending the auth request.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // Device id and description are read once and sent with every login request below.
        deviceId = DeviceInfo.getDeviceId();
        deviceInfo = DeviceInfo.getDeviceInfo();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_login);

        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        secondLabel = (TextView) findViewById(R.id.tvSecond);
        sendCodeButton = (TextView) findViewById(R.id.tvSendCode);
        sendCodeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The phone field is read at click time, so phoneNumber always holds what was
                // typed when send or login was last tapped.
                phoneNumber = phoneEditText.getText().toString();
                sendSmsCode();
            }
        });

        loginButton = (TextView) findViewById(R.id.tvLogin);
        loginButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                phoneNumber = phoneEditText.getText().toString();
                // Same phone checks as sendSmsCode: empty input and numbers failing isMobileNumber
                // are rejected with a toast before any request is made.
                if (TextUtils.isEmpty(phoneNumber)) {
                    showShortToast(getString(R.string.input_phone_number));
                } else if (!StringUtils.isMobileNumber(phoneNumber)) {
                    showShortToast(getString(R.string.must_input_phone_number));
                } else if (isCodeLogin) {
                    loginWithCode();
                } else {
                    loginWithPassword();
                }
            }
        });

        loginByPwdButton = (TextView) findViewById(R.id.tvLoginByPwd);
        loginByPwdButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                isCodeLogin = false;
                updateLoginMode();
            }
        });

        loginByCodeButton = (TextView) findViewById(R.id.tvLoginByCode);
        loginByCodeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                isCodeLogin = true;
                updateLoginMode();
            }
        });

        phoneEditText = (LineEditText) findViewById(R.id.etPhoneNumber);
        codeEditText = (LineEditText) findViewById(R.id.etSecond);

        // updateLoginMode runs first, then setHints sets the phone hint and overwrites the code
        // hint; with isCodeLogin starting true both calls give the verify-code hint.
        updateLoginMode();
        setHints();
    }

    @Override
    public void loadData() {
        // A 60 s countdown ticking each second, bound to the send-code button; codeTimer is null
        // until this runs, and sendSmsCode starts it after a successful request.
        codeTimer = new CodeCountDownTimer(60000, 1000, this, sendCodeButton);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only once loginWithWechat has run, so it is unregistered only in
        // that case.
        if (wxCallbackReceiver != null) {
            unregisterReceiver(wxCallbackReceiver);
        }
    }

    private void setHints() {
        SpannableString hint = new SpannableString(getString(R.string.input_mobile_phone));
        // AbsoluteSizeSpan with dip=true sizes the whole hint at 18 dp, independent of the field's
        // own text size.
        hint.setSpan(new AbsoluteSizeSpan(18, true), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneEditText.setHint(new SpannedString(hint));

        hint = new SpannableString(getString(R.string.input_verify_code));
        hint.setSpan(new AbsoluteSizeSpan(18, true), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        codeEditText.setHint(new SpannedString(hint));
    }

    /**
     * @Description 更新登录方式，可用密码登入也可用验证码登入
     */
    private void updateLoginMode() {
        // 清空输入并更新标签颜色
        codeEditText.setText("");
        // The same field holds either a code or a password, so leftover text from the other mode
        // is dropped; code mode shows the send button and a numeric keypad, password mode hides it
        // and masks input as a text password, each with its own 18 dp hint.
        if (isCodeLogin) {
            loginByPwdButton.setTextColor(ContextCompat.getColor(this, R.color.light_line));
            loginByCodeButton.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            sendCodeButton.setVisibility(View.VISIBLE);
            secondLabel.setText(getString(R.string.verify_code));
            codeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);    // 验证码输入框输入类型只能为数字
            SpannableString hint = new SpannableString(getString(R.string.input_verify_code));
            hint.setSpan(new AbsoluteSizeSpan(18, true), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            codeEditText.setHint(new SpannedString(hint));
        } else {
            loginByPwdButton.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            loginByCodeButton.setTextColor(ContextCompat.getColor(this, R.color.light_line));
            sendCodeButton.setVisibility(View.GONE);
            secondLabel.setText(getString(R.string.password));
            codeEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);    // 密码输入框输入类型为密码
            SpannableString hint = new SpannableString(getString(R.string.pls_input_password));
            hint.setSpan(new AbsoluteSizeSpan(18, true), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            codeEditText.setHint(new SpannedString(hint));
        }
    }

    /**
     * @Description 获取短信验证码
     */
    private void sendSmsCode() {
        if (TextUtils.isEmpty(phoneNumber)) {
            showShortToast(getString(R.string.input_phone_number));
        } else if (!StringUtils.isMobileNumber(phoneNumber)) {
            showShortToast(getString(R.string.must_input_phone_number));
        } else {
            // The button is disabled during the request to block repeat sends; it is re-enabled on
            // a network error or a failure result, and on success it stays disabled while
            // codeTimer runs.
            sendCodeButton.setEnabled(false);
            ServerApi.getInstance().getSMSCode(phoneNumber, SIGN_IN_SCENE, new
                    Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            handleResult((ErrorInfo) o);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            sendCodeButton.setEnabled(true);
                            NetworkManager.handleNetworkError(e, activity, null, false);
                        }

                        public void handleResult(ErrorInfo errorInfo) {
                            if (errorInfo.getType().equals("success")) {
                                smsSessionId = (String) errorInfo.object;
                                showShortToast(getString(R.string.get_sms_code_success));
                                codeTimer.start();
                            } else {
                                // A failure with message sms_verify_timeout also clears any code
                                // already typed before the toast is shown.
                                if (errorInfo.getMessage().equals("sms_verify_timeout")) {
                                    codeEditText.setText("");
                                }
                                showShortToast(errorInfo.getPromptMsg(context));
                                sendCodeButton.setEnabled(true);
                            }
                        }
                    });
        }
    }

    /**
     * @Description 通过短信验证码登入（若该用户未绑定微信，则登入前要先与微信绑定）
     */
    private void loginWithCode() {
        String verifyCode = codeEditText.getText().toString();
        // Only emptiness is checked here; the code is sent as typed, together with whatever
        // smsSessionId holds.
        if (TextUtils.isEmpty(verifyCode)) {
            showShortToast(getString(R.string.input_verify_code));
        } else {
            loadingDialog.show();
            ServerApi.getInstance().signByCode(phoneNumber, smsSessionId, verifyCode, deviceId, deviceInfo, new Subscriber() {
                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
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

                public void handleResult(ErrorInfo errorInfo) {
                    loadingDialog.dismiss();
                    if (errorInfo.getType().equals("success")) {
                        JsonObject jo = (JsonObject) errorInfo.object;
                        String result_code = jo.get("result_code").getAsString();
                        // wechat_authorize means the account must bind WeChat before it can sign
                        // in: the user id is kept and a dialog reply with what == 2 starts
                        // loginWithWechat; any other result_code is read as a completed login
                        // carrying user and access_token.
                        if (result_code.equals("wechat_authorize")) {
                            /**
                             * 该用户需要授权微信。此时提示先绑定微信，再登入
                             */
                            wechatUserId = jo.get("user_id").getAsString();
                            DialogUtils.showPromptDialog(context, R.drawable.bg_prompt,
                                    null,
                                    getString(R.string.must_binding_wechat_again),
                                    null,
                                    getString(R.string.to_binding), false, true,
                                    new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            if (msg.what == 2) {
                                                loginWithWechat();
                                            }
                                        }
                                    });
                        } else {
                            JsonObject userElement = jo.getAsJsonObject("user");
                            currentUser = NetworkManager.getGson().fromJson(userElement, User.class);
                            accessToken = jo.get("access_token").getAsString();
                            onLoginSuccess();
                        }
                    } else {
                        showShortToast(errorInfo.getPromptMsg(context));
                        // On an error type of sms_verify_timeout the timer's onFinish is called
                        // directly instead of waiting out the 60 s countdown.
                        if (errorInfo.getType().equals("sms_verify_timeout")) {
                            codeTimer.onFinish();
                        }
                    }
                }
            });
        }
    }

    /**
     * @Description 通过密码登入
     */
    private void loginWithPassword() {
        String pwd = codeEditText.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            showShortToast(getString(R.string.input_password));
        } else if (pwd.length() < 6) {
            showShortToast(getString(R.string.password_limit_six));
        } else {
            loadingDialog.show();
            ServerApi.getInstance().loginByPwd(phoneNumber, pwd, deviceId, deviceInfo, new Subscriber() {
                @Override
                public void onNext(Object o) {
                    handleResult((ErrorInfo) o);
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

                public void handleResult(ErrorInfo errorInfo) {
                    loadingDialog.dismiss();
                    if (errorInfo.getType().equals("success")) {
                        JsonObject jo = (JsonObject) errorInfo.object;
                        JsonObject userElement = jo.getAsJsonObject("user");
                        currentUser = NetworkManager.getGson().fromJson(userElement, User.class);
                        accessToken = jo.get("access_token").getAsString();
                        onLoginSuccess();
                    } else {
                        showShortToast(errorInfo.getPromptMsg(context));
                    }
                }
            });
        }
    }

    private void loginWithWechat() {
        // Without the WeChat app installed only a toast is shown and the loading dialog is never
        // opened.
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, getString(R.string.un_install_wechat), Toast.LENGTH_SHORT).show();
        } else {
            loadingDialog.show();
            SendAuth.Req req = new SendAuth.Req();
            // The state is "sszq" plus the first eight digits of the current time in milliseconds;
            // e.g. a time string "1234567890123" gives "sszq12345678".
            String state = String.valueOf(System.currentTimeMillis()).substring(0, 8);
            req.scope = "snsapi_userinfo";
            req.state = "sszq" + state;
            wxApi.sendReq(req);

            // The receiver is created and registered once per activity; later WeChat attempts
            // reuse it, and onDestroy unregisters it.
            if (wxCallbackReceiver == null) {
                wxCallbackReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("wxCallback")) {
                            // A missing errCode extra defaults to -1, which falls to the default
                            // branch and only dismisses the loading dialog.
                            int errCode = intent.getIntExtra("errCode", -1);

                            switch (errCode) {
                                case BaseResp.ErrCode.ERR_OK:
                                    String code = intent.getStringExtra("code");
                                    // The loading dialog stays open through the code exchange;
                                    // loginWithWechatCode dismisses it when the server answers.
                                    loginWithWechatCode(code);
                                    break;
                                case BaseResp.ErrCode.ERR_USER_CANCEL:
                                    loadingDialog.dismiss();
                                    showToast2(getString(R.string.err_user_cancel), Toast.LENGTH_SHORT);
                                    break;
                                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                                    loadingDialog.dismiss();
                                    showToast2(getString(R.string.err_auth_denied), Toast.LENGTH_SHORT);
                                    break;
                                default:
                                    loadingDialog.dismiss();
                                    break;
                            }
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction("wxCallback");
                registerReceiver(wxCallbackReceiver, filter);
            }
        }
    }

    private void loginWithWechatCode(String wechatCode) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the exchange, using the code field's window token.
        imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);

        WechatApi.getInstance3().authorizeWechat(wechatCode, phoneNumber, deviceId, deviceInfo, new Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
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

            public void handleResult(ErrorInfo errorInfo) {
                loadingDialog.dismiss();
                if (errorInfo.getType().equals("success")) {
                    JsonObject jo = (JsonObject) errorInfo.object;
                    String result_code = jo.get("result_code").getAsString();
                    // success signs in directly; replace means this WeChat account is bound to
                    // another user, so the user is asked whether to go on; any other result_code
                    // only closes the loading dialog.
                    if (result_code.equals("success")) {
                        currentUser = NetworkManager.getGson().fromJson(jo.get("user"), User.class);
                        accessToken = jo.get("access_token").getAsString();
                        onLoginSuccess();
                    } else if (result_code.equals("replace")) {
                        wechatUserId = jo.get("user_id").getAsString();
                        jo.get("user_nickname").getAsString();
                        DialogUtils.showPromptDialog(context, R.drawable.bg_prompt,
                                null,
                                getString(R.string.bound_wechat_diff),
                                getString(R.string.cancel),
                                getString(R.string.go_on), false, true,
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        // Confirming (what == 2) calls bindWechat(true) to force
                                        // the rebinding; any other reply still calls
                                        // bindWechat(false), so a request is sent either way.
                                        if (msg.what == 2) {
                                            bindWechat(true);
                                        } else {
                                            bindWechat(false);
                                        }
                                    }
                                });
                    }
                } else {
                    showShortToast(errorInfo.getPromptMsg(context));
                }
            }
        });
    }

    private void bindWechat(boolean force) {
        loadingDialog.show();
        // Uses the phoneNumber from the last login tap and the wechatUserId saved by an earlier
        // step; on success the returned user and access_token complete the login.
        WechatApi.getInstance3().replaceWechatUserOfLogin(phoneNumber, wechatUserId, force, deviceId, new Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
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

            public void handleResult(ErrorInfo errorInfo) {
                loadingDialog.dismiss();
                if (errorInfo.getType().equals("success")) {
                    JsonObject jo = (JsonObject) errorInfo.object;
                    currentUser = NetworkManager.getGson().fromJson(jo.get("user"), User.class);
                    accessToken = jo.get("access_token").getAsString();
                    onLoginSuccess();
                } else {
                    showShortToast(errorInfo.getPromptMsg(context));
                }
            }
        });
    }

    /**
     * @Description 登入成功后保存用户信息和 access token，并进入地图页面
     */
    private void onLoginSuccess() {
        // The user is persisted and the token stored in preferences before the app-wide current
        // user is set and the map screen is opened.
        currentUser.save();
        SpUtils.putString2("access_token", accessToken);
        SSZQBaseApplication.setCurrentUser(currentUser);

        Intent intent = new Intent();
        intent.setAction("MapActivity");
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so pressing back on the map
        // screen does not return here.
        finish();
    }
}
