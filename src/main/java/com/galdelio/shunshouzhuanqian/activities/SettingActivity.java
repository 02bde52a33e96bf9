/*
 * Builds the settings screen: initViews wires the header, logout, binding, help-video,
 * pending-upload and user-info rows, and onResume refreshes the signed-in user and the phone row.
 * The currentUser field is shared state. onResume fills it, and the help-center and bind-phone
 * click handlers read it. Android runs onResume before the screen takes input, so those handlers
 * see a user loaded on the latest resume. Logout goes through a confirmation dialog whose Handler
 * clears the stored account, uploads, token and preferences, then opens MainActivity.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.activities.PlayVideoActivity;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.activities.UnUploadFileUAsActivity;
import com.galdelio.sszq.common.activities.UserInfoActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.widgets.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class SettingActivity extends SSZQBaseActivity {
    RelativeLayout bindWechatLayout;

    RelativeLayout userInfoLayout;

    RelativeLayout helpCenterLayout;

    RelativeLayout bindPhoneLayout;

    RelativeLayout uploadFileLayout;

    TextView phoneView;

    TextView versionView;

    TextView logoutView;

    TextView backButton;

    TextView titleView;

    /**
     * Reloaded on every resume and never cleared here, so click handlers always act on the user
     * loaded most recently.
     */
    private User currentUser;

    /**
     * This screen reads no intent extras, so the hook is left empty.
     */
    @Override
    public void readIntent() {

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_setting);

        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);
        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(R.string.config);

        logoutView = (TextView) findViewById(R.id.tvLogout);
        logoutView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog reports the user's choice by sending a Message to the Handler below,
                // rather than through a click listener.
                DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null,
                        getString(R.string.logout_confirm),
                        getString(R.string.cancel), getString(R.string.confirm), false, true, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                List<UploadFile> uploadFiles = new ArrayList<>();

                                // Only message code 2 runs the logout steps, and any other code
                                // leaves the account untouched. The stored User rows are deleted
                                // before the in-memory user is nulled, so nothing can reload the
                                // old account from the database.
                                if (msg.what == 2) {
                                    DataSupport.deleteAll(User.class);

                                    SSZQApplication.setCurrentUser((User) null);

                                    // Only UploadFile rows with status "unFind" are removed, and
                                    // rows with any other status stay in the database after
                                    // logout.
                                    DataSupport.deleteAll(UploadFile.class, "status = ?", "unFind");

                                    NetworkManager.clearAccessToken();

                                    // clear2() wipes every stored key, so "isInstalled" is written
                                    // back right after to keep it set.
                                    LocationHelper.clear2();
                                    LocationHelper.putBoolean2("isInstalled", true);

                                    // MainActivity is started on top, and this activity is not
                                    // finished here.
                                    startActivity(new Intent(context, MainActivity.class));
                                }
                            }
                        });
            }
        });

        bindWechatLayout = (RelativeLayout) findViewById(R.id.rlBindingWechat);
        bindWechatLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(context, BindingActivity.class));
            }
        });

        helpCenterLayout = (RelativeLayout) findViewById(R.id.rlHelpCenter);
        // The key is read once, when the views are built. If it is missing (null), the help row is
        // hidden and gets no click handler, so a key stored later only shows up after the screen
        // is recreated.
        final String videoKey = LocationHelper.getString2("app_video_key", (String) null);
        if (videoKey != null) {
            helpCenterLayout.setVisibility(View.VISIBLE);
            // 入口
            helpCenterLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Opening the help video also marks the user as no longer a freshman. The flag
                    // is written to preferences, saved to the database and pushed to the
                    // application-wide user, so all three agree.
                    LocationHelper.putBoolean2("watchFreshmanVideo", true);
                    currentUser.setNot_freshman(true);
                    currentUser.save();
                    SSZQBaseApplication.setCurrentUser(currentUser);
                    final Intent intent = new Intent(context, PlayVideoActivity.class);
                    // The stored key is turned into a playable address by ImageUrls and passed as
                    // the "url" extra that PlayVideoActivity reads.
                    intent.putExtra("url", ImageUrls.getUrl(videoKey));
                    startActivity(intent);
                }
            });
        } else {
            helpCenterLayout.setVisibility(View.GONE);
        }

        bindPhoneLayout = (RelativeLayout) findViewById(R.id.rlBindingPhone);
        bindPhoneLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A user with an empty or missing mobile number goes to phone verification. A user
                // who already has one only gets a toast, so a number cannot be rebound from here.
                if (TextUtils.isEmpty(currentUser.getMobile_phone())) {
                    startActivity(new Intent(context, VerifyPhoneActivity.class));
                } else {
                    showToast2(getString(R.string.commit_binding_mobile_phone), 0);
                }
            }
        });

        phoneView = (TextView) findViewById(R.id.tvPhone);

        uploadFileLayout = (RelativeLayout) findViewById(R.id.rlUploadFile);
        uploadFileLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(context, UnUploadFileUAsActivity.class));
            }
        });

        userInfoLayout = (RelativeLayout) findViewById(R.id.rlUserInfo);
        userInfoLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(context, UserInfoActivity.class));
            }
        });

        versionView = (TextView) findViewById(R.id.tvVersionName);
        // The version label is fixed text and is not read from the package info.
        versionView.setText("版本号：2.2.39");
    }

    @Override
    public void loadData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user is re-read on every resume so a phone bound in VerifyPhoneActivity shows up on
        // return. getCurrentUser() must not return null here.
        currentUser = SSZQApplication.getCurrentUser();
        // There is no else branch, so when the number is empty the arrow and the phone view keep
        // whatever state the layout or an earlier resume left them in.
        if (!TextUtils.isEmpty(currentUser.getMobile_phone())) {
            findViewById(R.id.ivPhoneArrow).setVisibility(View.GONE);
            phoneView.setVisibility(View.VISIBLE);
            phoneView.setText(currentUser.getMobile_phone());
        }
    }
}
