package com.galdelio.sszq.common.entities.eventBus;

import com.galdelio.sszq.common.entities.Message;

/**
 * Push message event; type is for example "grab_success", "grab_failed", "new_msg" or
 * "new_mq_msg", and message may be null.
 */
public class MsgEvent {
    private Message message;
    private String type;

    public MsgEvent() {
    }

    public MsgEvent(Message message, String type) {
        this.message = message;
        this.type = type;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
