/*
 * Stand-in for Meiqia's com.meiqia.core.MQMessageManager (not served by any registry).
 */
package com.meiqia.core;

import android.content.Context;

import com.meiqia.core.bean.MQMessage;

public class MQMessageManager {

    private MQMessageManager() {
    }

    public static MQMessageManager getInstance(Context context) {
        return new MQMessageManager();
    }

    /**
     * No chat messages are kept here, so none is found.
     */
    public MQMessage getMQMessage(String messageId) {
        return null;
    }
}
