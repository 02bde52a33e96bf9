/*
 * Lets the signed-in user enter an invitation code and send it to the server. Confirm trims the
 * input and rejects an empty value with a toast; otherwise a loading dialog is shown and the
 * request goes out through ServerApi. On a "success" result the code is stored on the current user
 * as the parent invitation code and saved; any other result goes to auth-error handling and a
 * prompt toast. The screen stays open in both cases.
 */
package com.galdelio.sszq.common.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import rx.Subscriber;

public class InputInviteCodeActivity extends SSZQBaseActivity {

    TextView backButton;

    TextView titleView;

    TextView skipView;

    TextView confirmView;

    EditText inviteCodeEdit;

    @Override
    public void readIntent() {
        // Created here so it exists before any click wired up in initViews can show it.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_input_invite_code);

        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_light);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(R.string.binding_invite_code);

        skipView = (TextView) findViewById(R.id.tvSkip);
        skipView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
            }
        });

        confirmView = (TextView) findViewById(R.id.tvConfirm);
        confirmView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Trimmed, so a code of only spaces counts as empty; inviteCodeEdit is assigned
                // later in initViews, but before any click can reach this handler.
                String code = inviteCodeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    showToast2(getString(R.string.please_input_the_code), Toast.LENGTH_SHORT);
                } else {
                    submitInviteCode(code);
                }
            }
        });

        inviteCodeEdit = (EditText) findViewById(R.id.etInviteCode);
    }

    @Override
    public void loadData() {

    }

    private void submitInviteCode(final String code) {
        // Shown before the request; it is dismissed in onError or in handleResult, since
        // onCompleted does nothing.
        loadingDialog.show();

        ServerApi.getInstance().invitationCode(code, new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.dismiss();

                e.printStackTrace();

                // Passes no offline layout and false, unlike the message list, which passes its
                // offline view and first-load flag.
                NetworkManager.handleNetworkError(e, activity, null, false);
            }

            @Override
            public void onNext(Object o) {

                handleResult((ErrorInfo) o);
            }

            private void handleResult(ErrorInfo errorInfo) {

                loadingDialog.dismiss();

                // The local user is changed only after the server answers "success", so a rejected
                // code never reaches the saved profile.
                if (errorInfo.getType().equals("success")) {
                    User user = SSZQBaseApplication.getCurrentUser();
                    user.setParent_invitation_code(code);
                    user.saveThrows();
                } else {
                    NetworkManager.handleAuthError(context, errorInfo);
                    showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
