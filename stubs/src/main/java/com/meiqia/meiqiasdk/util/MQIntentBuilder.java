/*
 * Stand-in for Meiqia's com.meiqia.meiqiasdk.util.MQIntentBuilder (not served by any registry).
 */
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.Intent;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;

public class MQIntentBuilder {
    private final Context context;

    public MQIntentBuilder(Context context) {
        this.context = context;
    }

    /**
     * The intent that opens the chat screen.
     */
    public Intent build() {
        return new Intent(context, MQConversationActivity.class);
    }
}
