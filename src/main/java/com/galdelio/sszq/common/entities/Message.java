package com.galdelio.sszq.common.entities;

/**
 * One message of the message center, filled by Gson from the "messages" items. The push receivers
 * also build one locally with only the content set. status "read" marks a read message.
 */
public class Message {
    private String msg_id;
    private String title;
    private String content;
    private String status;
    private Extra extra;

    public String getMsg_id() {
        return msg_id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public Extra getExtra() {
        return extra;
    }
}
