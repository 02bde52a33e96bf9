/*
 * Stand-in for Meiqia's com.meiqia.core.MQManager (customer-service chat, not served by any
 * registry). There is no chat service here: client info is accepted and there are never unread
 * messages.
 */
package com.meiqia.core;

import android.content.Context;

import com.meiqia.core.bean.MQMessage;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.core.callback.OnGetMessageListCallback;
import com.meiqia.core.callback.OnInitCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class MQManager {

    private MQManager() {
    }

    /**
     * Accepted at once: the callback gets a client id made for this call.
     */
    public static void init(Context context, String appKey, OnInitCallback callback) {
        callback.onSuccess(UUID.randomUUID().toString());
    }

    public static MQManager getInstance(Context context) {
        return new MQManager();
    }

    public void updateClientInfo(Map<String, String> clientInfo, OnClientInfoCallback callback) {
        callback.onSuccess();
    }

    public void getUnreadMessages(OnGetMessageListCallback callback) {
        callback.onSuccess(new ArrayList<MQMessage>());
    }
}
