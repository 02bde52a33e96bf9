/*
 * Stand-in for TalkingData's com.tendcloud.tenddata.TCAgent (analytics, not served by any
 * registry): the calls are accepted and nothing is recorded.
 */
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.Map;

public class TCAgent {

    public static void init(Context context, String appId, String channelId) {
    }

    public static void onPageStart(Context context, String pageName) {
    }

    public static void onPageEnd(Context context, String pageName) {
    }

    public static void onEvent(Context context, String eventId, String eventLabel, Map eventData) {
    }
}
