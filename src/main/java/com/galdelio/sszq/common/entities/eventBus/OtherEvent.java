package com.galdelio.sszq.common.entities.eventBus;

/**
 * Event for the location client: type "start_location", "stop_location" or
 * "change_position_interval", whose data is the new interval in ms as a Long.
 */
public class OtherEvent<T> {
    private String type;
    private T data;

    public OtherEvent() {
    }

    public OtherEvent(String type, T data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public T getData() {
        return data;
    }
}
