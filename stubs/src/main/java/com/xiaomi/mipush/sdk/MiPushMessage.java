/*
 * Stand-in for Xiaomi push's com.xiaomi.mipush.sdk.MiPushMessage (not served by any registry).
 */
package com.xiaomi.mipush.sdk;

import java.util.Map;

public class MiPushMessage {
    private final String messageId;
    private final Map<String, String> extra;
    private final String topic;
    private final String alias;
    private final String category;

    MiPushMessage(String messageId, Map<String, String> extra, String topic, String alias,
                  String category) {
        this.messageId = messageId;
        this.extra = extra;
        this.topic = topic;
        this.alias = alias;
        this.category = category;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * The push's custom key/value pairs.
     */
    public Map<String, String> getExtra() {
        return extra;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public String getCategory() {
        return category;
    }
}
