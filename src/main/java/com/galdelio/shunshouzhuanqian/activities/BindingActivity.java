/*
 * Settings screen with two steps for the current user: binding a WeChat account and then
 * following. Each step is shown as a row that is red with a call to action until done and green
 * with a tick afterwards. loadData reads the current user and paints both rows from its
 * third-party account id and payment id. Binding sends a WeChat auth request, receives the result
 * through a broadcast and sends the returned code to the server, which may answer that the account
 * belongs to another phone number and needs a confirmed rebind. Following opens WeChat and
 * refreshes the user from the server on return.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.api.WechatApi;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import rx.Subscriber;

public class BindingActivity extends SSZQBaseActivity {
    RelativeLayout bindingLayout;
    RelativeLayout focusLayout;
    TextView bindingText;
    TextView focusText;
    TextView headerLeftText;
    /**
     * Created and registered with the app id in readIntent; startWechatAuth relies on it being
     * set.
     */
    private IWXAPI wxApi;
    /**
     * Registered lazily on the first auth attempt and unregistered in onDestroy; it stays null if
     * the user never starts binding.
     */
    private BroadcastReceiver wxCallbackReceiver;
    /**
     * Set only from a replace answer in bindWechatCode and read by bindReplacedAccount, so the
     * rebind must follow that answer.
     */
    private String replaceUserId;
    /**
     * Raised when WeChat is launched for following so the next onResume fetches fresh user data
     * once, then cleared.
     */
    private boolean returningFromWechat;
    /**
     * Assigned in loadData; both click listeners read it, so they expect loadData to have run.
     */
    private User user;

    @Override
    public void readIntent() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_binding);

        ((TextView)findViewById(R.id.tvDefaultHeaderTitle)).setText(R.string.binding_title);
        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);
        headerLeftText = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        headerLeftText.setBackgroundResource(R.drawable.button_back_dark);
        headerLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bindingLayout = (RelativeLayout) findViewById(R.id.rlBinding);
        focusLayout = (RelativeLayout) findViewById(R.id.rlFocus);
        bindingText = (TextView) findViewById(R.id.tvBinding);
        focusText = (TextView) findViewById(R.id.tvFocus);

        bindingLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Once an account id is set the row does nothing, so binding cannot be repeated
                // from here.
                if (TextUtils.isEmpty(user.getThird_party_account_id())) {
                    startWechatAuth();
                }
            }
        });

        focusLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Following requires a bound account; when both account id and payment id are
                // present, a click does nothing.
                if (TextUtils.isEmpty(user.getThird_party_account_id())) {
                    BindingActivity.this.showToast2(getString(R.string.focus_must_after_binding), Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(user.getPayment_id())) {
                    // the payment state is refreshed when the user comes back from WeChat
                    returningFromWechat = true;
                    try {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(cn);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showShortToast(getString(R.string.un_install_wechat));
                    }
                }
            }
        });
    }

    @Override
    public void loadData() {
        user = SSZQApplication.getCurrentUser();
        // TextUtils.isEmpty treats both empty and null ids as not done.
        if (TextUtils.isEmpty(user.getThird_party_account_id())) {
            bindingLayout.setBackgroundResource(R.drawable.button_color_red);
            bindingText.setText(R.string.to_binding);
        } else {
            bindingLayout.setBackgroundResource(R.drawable.radius_45dp_col_white_border_green);
            // The label is cleared and the tick is drawn as the text background, so a finished row
            // shows only the icon.
            bindingText.setText("");
            bindingText.setBackgroundResource(R.drawable.ic_ticked);
        }

        if (TextUtils.isEmpty(user.getPayment_id())) {
            focusLayout.setBackgroundResource(R.drawable.button_color_red);
            focusText.setText(R.string.to_focus);
        } else {
            focusLayout.setBackgroundResource(R.drawable.radius_45dp_col_white_border_green);
            focusText.setText("");
            focusText.setBackgroundResource(R.drawable.ic_ticked);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (returningFromWechat) {
            // Cleared before fetching so only the first resume after launching WeChat triggers a
            // refresh.
            returningFromWechat = false;
            fetchUserInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wxCallbackReceiver != null) {
            unregisterReceiver(wxCallbackReceiver);
        }
    }

    private void fetchUserInfo() {
        // The dialog is dismissed in onCompleted or onError, so it stays up until the stream ends.
        loadingDialog.show();
        WechatApi.getInstance3().authenticate(new Subscriber() {
            @Override
            public void onNext(Object o) {
                ErrorInfo info = (ErrorInfo) o;
                handleInfo(info);
            }

            @Override
            public void onCompleted() {
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.dismiss();
                e.printStackTrace();
                NetworkManager.handleNetworkError(e, activity, null, false);
            }

            public void handleInfo(ErrorInfo info) {
                if (info.getType().equals("success")) {
                    // The server returns the user as JSON. The parsed copy takes the existing
                    // local id before it is saved, then replaces both the field and the
                    // application's current user so loadData repaints from it.
                    JsonObject user_info = (JsonObject) info.object;
                    User user = NetworkManager.getGson().fromJson(user_info, User.class);
                    user.setId(BindingActivity.this.user.getId());
                    user.saveThrows();
                    BindingActivity.this.user = user;
                    SSZQApplication.setCurrentUser(user);
                    loadData();
                } else {
                    showToast2(info.getPromptMsg(context), Toast.LENGTH_SHORT);
                    // Failures show the server prompt and are passed to the shared auth-error
                    // handler.
                    NetworkManager.handleAuthError(context, info);
                }
            }
        });
    }

    private void startWechatAuth() {
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, getString(R.string.un_install_wechat), Toast.LENGTH_SHORT).show();
        } else {
            // The row is disabled to stop repeat requests; every later branch that ends the flow,
            // except the default errCode branch, enables it again.
            bindingLayout.setEnabled(false);
            loadingDialog.show();
            final SendAuth.Req req = new SendAuth.Req();
            // The state is "sszq" plus the first eight digits of the current milliseconds. A
            // 13-digit value such as 1234567890123 gives "sszq12345678", which changes every 100
            // seconds.
            String timestamp = String.valueOf(System.currentTimeMillis()).substring(0, 8);
            req.scope = "snsapi_userinfo";
            req.state = "sszq" + timestamp;
            wxApi.sendReq(req);
            // The receiver is created and registered once per activity instance; later attempts
            // reuse it.
            if (wxCallbackReceiver == null) {
                // the WeChat callback activity broadcasts the auth result
                wxCallbackReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ("wxCallback".equals(intent.getAction())) {
                            // A missing errCode extra reads as -1 and, like any other unlisted
                            // code, only dismisses the dialog.
                            switch (intent.getIntExtra("errCode", -1)) {
                                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                                    loadingDialog.dismiss();
                                    showToast2(getString(R.string.err_auth_denied), Toast.LENGTH_SHORT);
                                    bindingLayout.setEnabled(true);
                                    break;

                                case BaseResp.ErrCode.ERR_USER_CANCEL:
                                    loadingDialog.dismiss();
                                    showToast2(getString(R.string.err_user_cancel), Toast.LENGTH_SHORT);
                                    bindingLayout.setEnabled(true);
                                    break;

                                // On success the dialog stays up and the auth code is handed to
                                // the server binding call.
                                case BaseResp.ErrCode.ERR_OK:
                                    String code = intent.getStringExtra("code");
                                    bindWechatCode(code);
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
                // From API 33 (TIRAMISU) a receiver flag is passed; RECEIVER_NOT_EXPORTED keeps
                // the receiver from getting this action from other apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(wxCallbackReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(wxCallbackReceiver, filter);
                }
            }
        }
    }

    private void bindWechatCode(String wxCode) {
        WechatApi.getInstance3().bindWechat(wxCode, new Subscriber() {
            @Override
            public void onNext(Object o) {
                ErrorInfo info = (ErrorInfo) o;
                handleInfo(info);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.dismiss();
                bindingLayout.setEnabled(true);
                e.printStackTrace();
                NetworkManager.handleNetworkError(e, activity, null, false);
            }

            public void handleInfo(ErrorInfo info) {
                // Every server answer first ends the loading state and re-enables the binding row,
                // whatever its type.
                loadingDialog.dismiss();
                bindingLayout.setEnabled(true);
                if (info.getType().equals("success")) {
                    JsonObject result = (JsonObject) info.object;
                    // Inside a success answer, result_code chooses the branch: success stores the
                    // returned user, replace asks for a rebind, and any other value does nothing
                    // further.
                    String resultCode = result.get("result_code").getAsString();
                    if (resultCode.equals("success")) {
                        BindingActivity.this.showShortToast(getString(R.string.bind_wechat_success));

                        User user = NetworkManager.getGson().fromJson(result.get("user"), User.class);
                        user.setId(BindingActivity.this.user.getId());
                        user.save();
                        SSZQBaseApplication.setCurrentUser(user);

                        loadData();
                    }
                    else if (resultCode.equals("replace")) {
                        // this WeChat account is already bound to another phone number; ask before rebinding
                        replaceUserId = result.get("user_id").getAsString();
                        // The phone number already bound to this WeChat account is shown in the
                        // prompt, and replaceUserId is kept for bindReplacedAccount.
                        String mobilephone = result.get("bind_mobile_phone").getAsString();
                        DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, getString(R.string.bound_wechat_diff, mobilephone), getString(R.string.cancel), getString(R.string.go_on), false, true, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Only a dialog message with what equal to 2 starts the rebind;
                                // any other message leaves the binding unchanged.
                                if (msg.what == 2) {
                                    bindReplacedAccount();
                                }
                            }
                        });
                    }
                } else if (info.getType().equals("wechat_binded")) {
                    // When the server reports the account as already bound, the user is refreshed
                    // from the server instead of being bound again.
                    fetchUserInfo();
                } else {
                    BindingActivity.this.showToast2(info.getPromptMsg(context), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void bindReplacedAccount() {
        loadingDialog.show();
        // Uses replaceUserId from the last replace answer. On success it saves the returned user
        // with the local id kept and repaints the rows, as the plain binding success does.
        WechatApi.getInstance3().replaceWechatUserOfNormal(replaceUserId, new Subscriber() {
            @Override
            public void onNext(Object o) {
                ErrorInfo info = (ErrorInfo) o;
                handleInfo(info);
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

            public void handleInfo(ErrorInfo info) {
                loadingDialog.dismiss();

                if (info.getType().equals("success")) {
                    BindingActivity.this.showShortToast(getString(R.string.bind_wechat_success));

                    JsonObject result = (JsonObject) info.object;
                    User user = NetworkManager.getGson().fromJson(result.get("user"), User.class);
                    user.setId(BindingActivity.this.user.getId());
                    user.save();
                    SSZQBaseApplication.setCurrentUser(user);

                    loadData();
                } else {
                    BindingActivity.this.showShortToast(info.getPromptMsg(context));
                }
            }
        });
    }
}
