/*
 * Handles Xiaomi MiPush callbacks by mapping the push_type value in each message's extra map to an
 * outcome. Pass-through messages post grab_success or grab_failed events, arriving notifications
 * post new_msg and updateUA, and a clicked notification starts an activity chosen by push_type.
 * Command and registration results are cached in instance fields. A successful registration is
 * checked against the signed-in user's stored id, and the device is re-registered with the server
 * when that id is missing or differs.
 */
package com.galdelio.shunshouzhuanqian.receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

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
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MiPushReceiver extends PushMessageReceiver {

    /**
     * Last values reported by the callbacks below; they are held only in this receiver instance
     * and each report overwrites them.
     */
    private String mRegId;
    private String messageId;
    private String alias;
    private String acceptTimeStart;
    private String acceptTimeEnd;
    private String topic;
    private String pushCategory;
    private String pushTag;
    private String pushExtra;
    private long lastPushTime = -1;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        messageId = message.getMessageId();
        if (null != message.getExtra()) {
            // The map from getExtra() holds the custom key/value pairs. An empty push_type posts
            // nothing.
            String pushType = message.getExtra().get("push_type");
            if (!TextUtils.isEmpty(pushType)) {
                switch (pushType) {
                    case "grab_success":
                        EventBus.getDefault().post(new MsgEvent(null, "grab_success"));
                        break;
                    case "grab_failed":
                        MsgEvent failedPushEvent = new MsgEvent();
                        failedPushEvent.setType("grab_failed");
                        Message msg = new Message();
                        // The failure event carries the localized grab-failed text as its message,
                        // while the success event carries none.
                        msg.setContent(context.getString(R.string.grabbed_failed));
                        failedPushEvent.setMessage(msg);
                        EventBus.getDefault().post(failedPushEvent);
                        break;
                }
            }
        }

        // Only the first non-empty of topic, alias and category is recorded, in that order of
        // priority; a message with both a topic and an alias updates only topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getCategory())) {
            pushCategory = message.getCategory();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        messageId = message.getMessageId();
        if (null != message.getExtra()) {
            String activity_id = message.getExtra().get("activity_id");
            String push_type = message.getExtra().get("push_type");
            // Nothing opens without a non-empty activity_id, even for types that do not use it,
            // such as slave_reward or new_activity.
            if (!TextUtils.isEmpty(activity_id)) {
                Intent intent = new Intent();
                // NEW_TASK is required because the receiver's context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Any push_type not matched below falls to the default and opens MainActivity.
                switch (push_type) {
                    case "unconcern":
                        // 打开绑定再绑定页面
                        intent.setClass(context, BindingActivity.class);
                        break;
                    case "unpassed":
                    case "passed":
                    case "paid":
                    case "redo":
                        // 打开任务详情页面
                        intent.setClass(context, UADetailActivity.class);
                        intent.putExtra("activity_id", activity_id);
                        intent.putExtra("uAType", 2);
                        break;

                    case "slave_reward":
                        // 打开邀请师兄页面
                        intent.setClass(context, InviteActivity.class);
                        break;

                    case "new_activity":
                        // 打开地图页面
                        intent.setClass(context, MapActivity.class);
                        break;

                    default:
                        intent.setClass(context, MainActivity.class);
                        break;
                }
                context.startActivity(intent);
            }
        }

        // Same topic, then alias, then category rule as in onReceivePassThroughMessage.
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getCategory())) {
            pushCategory = message.getCategory();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        messageId = message.getMessageId();
        if (null != message.getExtra()) {
            String push_type = message.getExtra().get("push_type");
            if (!TextUtils.isEmpty(push_type)) {
                // These four types post new_msg then updateUA; any other type, or an empty one,
                // posts nothing.
                switch (push_type) {
                    case "unpassed":
                    case "passed":
                    case "paid":
                    case "redo":
                        EventBus.getDefault().post(new MsgEvent(null, "new_msg"));
                        EventBus.getDefault().post(new UAEvent(null, "updateUA"));
                        break;
                }
            }
        }

        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getCategory())) {
            pushCategory = message.getCategory();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing arguments give null: a one-item list sets cmdArg1 and leaves cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Each recognised command updates its cached field only on result code 0; other commands
        // and non-zero codes change nothing.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                alias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                alias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                topic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                topic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // accept-time is the only command using both arguments, stored as the start and
                // the end.
                acceptTimeStart = cmdArg1;
                acceptTimeEnd = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Unlike onCommandResult, a successful registration here also compares the id with the
        // user's stored one and may re-register.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                syncRegistrationId(context, mRegId);
            }
        }
    }

    /**
     * Does nothing for an empty regId or when no user is signed in, and re-registers only when the
     * stored id is empty or differs. regId serves only for this comparison, since registerPush
     * receives just the context.
     */
    private void syncRegistrationId(Context context, String regId) {
        if (!TextUtils.isEmpty(regId)) {
            User user = SSZQApplication.getCurrentUser();
            if (null != user && (TextUtils.isEmpty(user.getDevice_registration_id())||
                    !user.getDevice_registration_id().equals(regId))) {
                DeviceRegistrar.registerPush(context);
            }
        }
    }
}
