/*
 * Stand-in for Xiaomi push's com.xiaomi.mipush.sdk.PushMessageReceiver (not served by any
 * registry): turns the push broadcasts into the callbacks the app overrides.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push arrives with the action "com.xiaomi.mipush.RECEIVE_MESSAGE" or, for a notification that
 * was shown, "com.xiaomi.mipush.MESSAGE_ARRIVED". Its String extras "message_id", "topic",
 * "alias" and "category", and the Bundle extra "extra" of String values, make the MiPushMessage;
 * a received message with the int extra "pass_through" 1 is a pass-through message, otherwise a
 * tapped notification. A received broadcast with the String extra "command" is a command result
 * instead, with the String list extra "command_arguments" and the long extra "result_code".
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    private static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    private static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction()) && intent.hasExtra("command")) {
            MiPushCommandMessage message = new MiPushCommandMessage(intent.getStringExtra("command"),
                    intent.getStringArrayListExtra("command_arguments"),
                    intent.getLongExtra("result_code", 0));
            if ("register".equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
            onCommandResult(context, message);
            return;
        }
        Map<String, String> extra = new HashMap<>();
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extra.put(key, bundle.getString(key));
            }
        }
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("message_id"), extra,
                intent.getStringExtra("topic"), intent.getStringExtra("alias"),
                intent.getStringExtra("category"));
        if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        } else if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            if (intent.getIntExtra("pass_through", 0) == 1) {
                onReceivePassThroughMessage(context, message);
            } else {
                onNotificationMessageClicked(context, message);
            }
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
