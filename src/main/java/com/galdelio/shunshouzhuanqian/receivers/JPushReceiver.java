/*
 * Handles JPush broadcasts by their action, but only when the intent carries extras. A new
 * registration id makes the app re-register the push device with the server if the signed-in
 * user's stored id is empty or differs. Custom messages and arriving notifications become EventBus
 * events, chosen by the push_type field of their JSON extras. An opened notification starts an
 * activity chosen by the same field, and any other action is only logged.
 */
package com.galdelio.shunshouzhuanqian.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.activities.BindingActivity;
import com.galdelio.shunshouzhuanqian.activities.InviteActivity;
import com.galdelio.shunshouzhuanqian.activities.MainActivity;
import com.galdelio.shunshouzhuanqian.activities.MapActivity;
import com.galdelio.shunshouzhuanqian.activities.UADetailActivity;
import com.galdelio.shunshouzhuanqian.util.DeviceRegistrar;
import com.galdelio.sszq.common.entities.Message;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.eventBus.MsgEvent;
import com.galdelio.sszq.common.entities.eventBus.UAEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // With no extras nothing is handled, not even the connection-change log.
        if (null != bundle) {
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                if (!TextUtils.isEmpty(regId)) {
                    User user = SSZQApplication.getCurrentUser();
                    // Re-registers only for a signed-in user whose stored id is empty or differs
                    // from regId; equal ids skip the call. The new id is not passed on, since
                    // DeviceRegistrar receives only the context.
                    if (null != user && (TextUtils.isEmpty(user.getDevice_registration_id())||
                            !user.getDevice_registration_id().equals(regId))) {
                        DeviceRegistrar.registerPush(context);
                    }
                }

            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

                // The extras JSON decides which event is posted; malformed JSON is caught below
                // and posts nothing.
                String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
                try {
                    JSONObject jsonObject = new JSONObject(extras);
                    // optString gives an empty string for a missing push_type, which matches no
                    // case, so nothing is posted.
                    switch (jsonObject.optString("push_type")) {
                        case "grab_failed":
                            // 发送事件通知任务抢取失败
                            MsgEvent failedPushEvent = new MsgEvent();
                            // The failure event carries a Message holding the localized
                            // grab-failed text, while the success event carries none.
                            failedPushEvent.setType("grab_failed");
                            Message message = new Message();
                            message.setContent(context.getString(R.string.grabbed_failed));
                            failedPushEvent.setMessage(message);
                            EventBus.getDefault().post(failedPushEvent);
                            break;

                        case "grab_success":
                            // 发送事件通知任务抢取成功
                            EventBus.getDefault().post(new MsgEvent(null, "grab_success"));
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");

                int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

                String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
                Log.d(TAG, extras);
                try {
                    JSONObject jsonObject = new JSONObject(extras);
                    // These four push types post the same two events, new_msg then updateUA; any
                    // other type posts nothing.
                    switch (jsonObject.optString("push_type")) {
                        case "unpassed":
                        case "passed":
                        case "paid":
                        case "redo":
                            EventBus.getDefault().post(new MsgEvent(null, "new_msg"));
                            EventBus.getDefault().post(new UAEvent(null, "updateUA"));
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

                try {
                    String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
                    // If the extras fail to parse, the catch below skips startActivity, so the tap
                    // opens nothing.
                    JSONObject jsonObject = new JSONObject(extras);
                    String push_type = jsonObject.optString("push_type");

                    Intent intent1 = new Intent();
                    // NEW_TASK is required because the receiver's context is not an Activity.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // An empty or unknown push_type falls to the default and opens MainActivity,
                    // so every click whose extras parse starts an activity.
                    switch (push_type) {
                        case "unconcern":
                            // 打开绑定再绑定页面
                            intent1.setClass(context, BindingActivity.class);
                            break;
                        case "unpassed":
                        case "passed":
                        case "paid":
                        case "redo":
                            // 打开任务详情页面
                            String activity_id = jsonObject.optString("activity_id", null);
                            intent1.setClass(context, UADetailActivity.class);
                            intent1.putExtra("activity_id", activity_id);
                            intent1.putExtra("uAType", 2);
                            break;

                        case "slave_reward":
                            // 打开邀请师兄页面
                            intent1.setClass(context, InviteActivity.class);
                            break;

                        case "new_activity":
                            // 打开地图页面
                            intent1.setClass(context, MapActivity.class);
                            break;

                        default:
                            intent1.setClass(context, MainActivity.class);
                            break;
                    }
                    context.startActivity(intent1);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

            } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                // Connection changes are only logged, with false used when the extra is absent.
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        }
    }
}
