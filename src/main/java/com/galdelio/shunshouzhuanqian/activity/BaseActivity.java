/*
 * Base for the app's screens. onCreate registers the activity with SSZQApplication, then calls the
 * subclass hooks initData, initView and loadData in that order. The lifecycle callbacks keep
 * isResumed current, record page start and end for analytics, dismiss the shared loadingDialog on
 * pause and destroy, and start FileUploadService whenever it reports not running. A
 * customer-service entry made of csLayout and csHintIcon shows an unread badge driven by the
 * static MessageReceiver.newMessageReceived flag. startMeiqiaChat sends the user's profile and
 * opens the chat, setting a flag that the next onResume uses to clear that badge.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.api.ActivityApi;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.shunshouzhuanqian.receiver.MessageReceiver;
import com.galdelio.shunshouzhuanqian.service.FileUploadService;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;
import com.meiqia.core.a_2;
import com.meiqia.meiqiasdk.util.p;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

import rx.cw;

public abstract class BaseActivity extends FragmentActivity {

    protected Context context;
    protected BaseActivity activity;

    public LoadingDialog loadingDialog;

    /**
     * 标记页面是否处于活动状态，即running or paused
     */
    protected boolean isResumed;

    /**
     * Reused across calls, so a new message replaces the text of the toast already on screen
     * instead of queueing another one.
     */
    private Toast toast;

    /**
     * Subclasses assign these in initView. onCreate attaches the click listener only if csLayout
     * is non-null after the hooks run, and onResume then expects csHintIcon to be set as well.
     */
    protected ImageView csHintIcon;
    protected RelativeLayout csLayout;

    /**
     * Extra context sent to the chat as its location and task entries; set through
     * setLocationAndTask.
     */
    protected String location;
    protected String task;

    /**
     * Set when startMeiqiaChat launches the chat, and read on the next onResume as the sign that
     * the user has been to the chat screen.
     */
    private boolean meiqiaOpened;

    public abstract void initData();

    public abstract void initView(Bundle savedInstanceState);

    public abstract void loadData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        SSZQApplication.addActivity(activity);
        // The order matters: initView may read what initData prepared, and loadData may touch
        // views from initView. csLayout is checked only after all three hooks, so a subclass must
        // set it in initView.
        initData();
        initView(savedInstanceState);
        loadData();
        TCAgent.onPageStart(this, getLocalClassName());
        if (csLayout != null) {
            csLayout.setOnClickListener(new CustomerServiceClickListener(this));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TCAgent.onPageEnd(this, getLocalClassName());
        SSZQApplication.removeActivity(getLocalClassName());
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        /**
         * 若完成打开美洽页面操作，则清除新消息提醒的标记
         */
        if (meiqiaOpened) {
            // The flag is static, so clearing it here hides the badge on every screen, not just
            // this one.
            MessageReceiver.newMessageReceived = false;
            meiqiaOpened = false;
        }
        if (csLayout != null) {
            if (MessageReceiver.newMessageReceived) {
                csHintIcon.setVisibility(View.VISIBLE);
            } else {
                csHintIcon.setVisibility(View.GONE);
            }
        }
        // Checked on each resume, so the upload service is started again if it has stopped.
        if (!FileUploadService.running) {
            startService(new Intent(getApplicationContext(), FileUploadService.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Example: showToast("A", ...) followed by showToast("B", ...) shows one toast whose text
     * changes to B. The later call only applies setText, so the first call's duration is kept.
     */
    public void showToast(String msg, int duration) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, duration);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    /**
     * Wraps the given subscriber in an ActivitySubscriber that also holds this activity, before
     * handing it to ActivityApi.load.
     */
    public void subscribeTo(cw subscriber) {
        ActivityApi.getInstance().load(
                new ActivitySubscriber(this, subscriber)
        );
    }

    protected void startMeiqiaChat() {
        // Does nothing when no user is logged in, and meiqiaOpened then stays false.
        if (SSZQApplication.isLoggedIn()) {
            User user = SSZQApplication.getUser();
            Map<String, String> clientInfo = new HashMap<>();
            clientInfo.put("name", user.getNickname());
            clientInfo.put("avatar", user.getHead_photo());
            clientInfo.put("gender", user.getSex());
            clientInfo.put("tel", user.getMobile_phone());
            // Concatenating with "" turns the age into the String the map requires.
            clientInfo.put("age", user.getAge() + "");
            // Falls back to the R.string.ua_online text when no location is set. The task entry is
            // left out entirely when it is empty.
            if (!TextUtils.isEmpty(location)) {
                clientInfo.put("地点", location);
            } else {
                clientInfo.put("地点", getString(R.string.ua_online));
            }
            if (!TextUtils.isEmpty(task)) {
                clientInfo.put("任务", task);
            }
            a_2.a(this).b(clientInfo, new ClientInfoCallback(this));
            Intent intent = new p(this).a();
            startActivity(intent);
            // Set after startActivity, so the onResume that runs on return from the chat clears
            // the new-message flag.
            meiqiaOpened = true;
        }
    }

    protected void setLocationAndTask(String location, String task) {
        this.location = location;
        this.task = task;
    }

}
