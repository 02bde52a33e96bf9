/*
 * Builds a full-width bottom popup whose buttons share either a task or the user's invitation as a
 * web page link, to a WeChat chat, WeChat moments or QQ. The constructor wires the buttons: the
 * two WeChat buttons go through shareToWechat with their scene, the QQ button goes through
 * shareToQQ, and cancel only dismisses. Both share paths take their link, title and description
 * from getShareUrl, getShareTitle and getShareDescription, and each of these picks the task or
 * invitation variant by type. For WeChat, the caller's handler gets message 1 right after the
 * request is sent. For QQ, that message waits for QQ's completion callback.
 */
package com.galdelio.shunshouzhuanqian.popup;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.constants.EventKeys;
import com.galdelio.sszq.common.constants.PreferenceKeys;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Bottom share sheet: shares a task (type 100) or the user's invitation (type 101) as a
 * web page to a WeChat friend, the WeChat moments or QQ, then tells the caller's handler.
 */
public class SharePopupWindow extends PopupWindow {
    /**
     * Only this value selects the task variant; any other type is shared as an invitation.
     */
    private static final int TYPE_TASK = 100;
    /**
     * The only message this popup sends to the caller's handler. It means a share went out.
     */
    private static final int MSG_SHARED = 1;

    /**
     * Fixed at construction. It decides the URL, title, description and analytics label of every
     * share.
     */
    private final int type;
    private final Activity activity;
    /**
     * Read only for tasks, for its id and title. It is not touched for invitations.
     */
    private final UserActivity userActivity;
    private final Handler handler;
    private final IWXAPI wxApi;

    /**
     * Hears QQ's answer; the caller hands it the activity result through Tencent.
     */
    public IUiListener qqListener;

    public SharePopupWindow(int type, Activity activity, UserActivity userActivity, Handler handler) {
        super(LayoutInflater.from(activity).inflate(R.layout.pop_share, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.type = type;
        this.activity = activity;
        this.userActivity = userActivity;
        this.handler = handler;
        // The API is created and registered once per popup, before any button can send a request
        // through it.
        wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // Lets a touch outside the sheet dismiss it.
        setOutsideTouchable(true);

        View view = getContentView();
        view.findViewById(R.id.tvWechatFriend).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                shareToWechat(SendMessageToWX.Req.WXSceneSession, "friend");
            }
        });
        view.findViewById(R.id.tvWechatMoments).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                shareToWechat(SendMessageToWX.Req.WXSceneTimeline, "moments");
            }
        });
        view.findViewById(R.id.tvQQ).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                shareToQQ();
            }
        });
        view.findViewById(R.id.tvCancel).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * A task is shared as the task share page with its id, an invitation as the achievement page
     * with the user's invitation code.
     */
    private String getShareUrl() {
        // Example: with a stored task page "P" and activity id "42", the link is
        // "P?activity_id=42". If nothing is stored, the default "" leaves only the query part.
        if (type == TYPE_TASK) {
            return SpUtils.getString2(PreferenceKeys.TASK_SHARE_PAGE_URL, "") + "?activity_id=" + userActivity.getActivity_id();
        }
        // The invitation link carries the current user's own invitation code, so the current user
        // must be set when sharing.
        return SpUtils.getString2(PreferenceKeys.TASK_ACHIEVEMENT_PAGE_URL, "") + "?invitation_code="
                + SSZQBaseApplication.getCurrentUser().getMy_invitation_code();
    }

    private String getShareTitle() {
        return type == TYPE_TASK ? userActivity.getTitle() : activity.getString(R.string.share_invitation_title);
    }

    /**
     * The invitation description has the invitation code formatted into its string resource. The
     * task description is fixed text.
     */
    private String getShareDescription() {
        return type == TYPE_TASK ? activity.getString(R.string.share_task_description)
                : activity.getString(R.string.share_invitation_description, SSZQBaseApplication.getCurrentUser().getMy_invitation_code());
    }

    private void shareToWechat(int scene, String sceneName) {
        // Without WeChat installed, only a toast appears. The popup stays open and no analytics
        // event or handler message is sent.
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(activity, activity.getString(R.string.un_install_wechat), Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getShareUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getShareTitle();
        msg.description = getShareDescription();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);
        // The share is counted as done as soon as the request is handed to WeChat, without waiting
        // for WeChat's answer.
        onShared(sceneName);
    }

    private void shareToQQ() {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, getShareTitle());
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, getShareDescription());
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, getShareUrl());
        // Assigned before shareToQQ so the field is already set when the caller passes the
        // activity result on to Tencent.
        qqListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // Only a completed QQ share notifies the caller. An error shows QQ's message and a
                // cancel does nothing.
                handler.sendEmptyMessage(MSG_SHARED);
            }

            @Override
            public void onError(UiError error) {
                Toast.makeText(activity, error.errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            }
        };
        Tencent.createInstance("YOUR_QQ_APP_ID", activity).shareToQQ(activity, params, qqListener);
        // The QQ analytics event carries only the scene, even for a task, unlike onShared.
        Map<String, String> map = new HashMap<>();
        map.put("scene", "qq");
        TCAgent.onEvent(activity, EventKeys.TYPE_002, type == TYPE_TASK ? EventKeys.SHARE_TASK : EventKeys.SHARE_INVITATION, map);
        // The popup closes as soon as QQ is launched, while qqListener still waits for the
        // outcome.
        dismiss();
    }

    /**
     * The WeChat paths finish here: they log the event (with the activity id for tasks), notify
     * the handler, then close the popup.
     */
    private void onShared(String sceneName) {
        Map<String, String> map = new HashMap<>();
        map.put("scene", sceneName);
        if (type == TYPE_TASK) {
            map.put("activity_id", userActivity.getActivity_id());
        }
        TCAgent.onEvent(activity, EventKeys.TYPE_002, type == TYPE_TASK ? EventKeys.SHARE_TASK : EventKeys.SHARE_INVITATION, map);
        handler.sendEmptyMessage(MSG_SHARED);
        dismiss();
    }
}
