/*
 * Stand-in for Xiaomi push's com.xiaomi.mipush.sdk.MiPushClient (not served by any registry).
 * There is no push service here: the registration id is made once and kept, and the calls are
 * accepted. Pushes reach the app as broadcasts to its PushMessageReceiver.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {

    /**
     * Made on the first call and kept in the app's preferences, so it stays the same across runs.
     */
    public static String getRegId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = preferences.getString("reg_id", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("reg_id", regId).apply();
        }
        return regId;
    }

    /**
     * Accepted: the registration id is the one getRegId keeps.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        getRegId(context);
    }

    public static void subscribe(Context context, String topic, String category) {
    }
}
