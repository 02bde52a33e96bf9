/*
 * Mutable message object carrying a string type, matched against the three constants, and an
 * integer size value. Nothing here ties the size to a type, so a CLICK_POI event simply carries
 * whatever size it was given, which is zero by default.
 */
package com.galdelio.sszq.common.entities.eventBus;

public class PopupWindowEvent {
    public static final String CHANGE_WIDTH = "changeWidth";
    public static final String CHANGE_HEIGHT = "changeHeight";
    public static final String CLICK_POI = "clickPoi";

    private int changeSize;
    private String type;

    public PopupWindowEvent() {
    }

    public PopupWindowEvent(int changeSize, String type) {
        this.changeSize = changeSize;
        this.type = type;
    }

    public int getChangeSize() {
        return changeSize;
    }

    public void setChangeSize(int changeSize) {
        this.changeSize = changeSize;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
