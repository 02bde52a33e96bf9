/*
 * Lets the current user pick male or female and save the choice. The male flag tracks which of the
 * two check marks is shown: initViews sets both from the stored sex, and the two row clicks switch
 * them. Save sends "male" or "female" to the server. Only on a "success" reply does it write the
 * same value to the current user, persist it and finish with RESULT_OK. Nothing is fetched in
 * loadData.
 */
package com.galdelio.sszq.common.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import org.json.JSONException;

import rx.Subscriber;

/**
 * 选择性别
 */
public class SelectSexActivity extends SSZQBaseActivity {

    /**
     * True while male is checked. It stays false unless the stored sex is "male" or the male row
     * has been tapped.
     */
    private boolean male;
    private User user;

    @Override
    public void readIntent() {
        user = SSZQBaseApplication.getCurrentUser();
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_select_sex);
        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);
        findViewById(R.id.tvDefaultHeaderLeft).setBackgroundResource(R.drawable.button_back_dark);
        findViewById(R.id.tvDefaultHeaderLeft).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tvDefaultHeaderTitle)).setText(R.string.sex);
        ((TextView) findViewById(R.id.tvDefaultHeaderRight)).setText(R.string.save);
        findViewById(R.id.tvDefaultHeaderRight).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Save sends whatever is currently checked, even when it matches the stored value.
                loadingDialog.show();
                final String selectSex = male ? "male" : "female";
                try {
                    ServerApi.getInstance().updateBaseInfo(null, selectSex, 0, new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            NetworkManager.handleNetworkError(e, activity, null, false);
                        }

                        @Override
                        public void onNext(Object obj) {
                            handleResult((ErrorInfo) obj);
                        }

                        public void handleResult(ErrorInfo e) {
                            loadingDialog.dismiss();
                            // On success, the local user gets the sex, is persisted and is set
                            // again as the application's current user. Any other reply type shows
                            // the reply's prompt and passes the reply to the auth error handler.
                            if (e.getType().equals("success")) {
                                user.setSex(male ? "male" : "female");
                                user.saveThrows();
                                SSZQBaseApplication.setCurrentUser(user);
                                showToast2(getString(R.string.update_info_success), Toast.LENGTH_SHORT);
                                setResult(RESULT_OK);
                                finish();
                            } else {

                                showToast2(e.getPromptMsg(context), Toast.LENGTH_SHORT);
                                NetworkManager.handleAuthError(context, e);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Any stored value other than "male" shows female as checked. getSex must not return null
        // here, or the equals call fails.
        if (user.getSex().equals("male")) {
            findViewById(R.id.ivChoiceMale).setBackgroundResource(R.drawable.ic_check);
            male = true;
        } else {
            findViewById(R.id.ivChoiceFemale).setBackgroundResource(R.drawable.ic_check);
        }

        findViewById(R.id.rlMale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.ivChoiceMale).setBackgroundResource(R.drawable.ic_check);
                // Clearing the other row's background with 0 keeps exactly one check mark visible,
                // matching the flag set next.
                findViewById(R.id.ivChoiceFemale).setBackgroundResource(0);
                male = true;
            }
        });
        findViewById(R.id.rlFemale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.ivChoiceMale).setBackgroundResource(0);
                findViewById(R.id.ivChoiceFemale).setBackgroundResource(R.drawable.ic_check);
                male = false;
            }
        });
    }

    @Override
    public void loadData() {

    }
}
