/*
 * Carries a size change for a popup window as an int amount and a type string, where the two
 * constants mark the change as either height or width. It is a plain mutable holder with both an
 * empty and a full constructor, getters, setters and a readable toString.
 */
package com.galdelio.shunshouzhuanqian.entity.eventBus;

public class PopupWindowEvent {

    public static final String CHANGE_HEIGHT = "changeHeight";
    public static final String CHANGE_WIDTH = "changeWidth";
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

    @Override
    public String toString() {
        return "PopupWindowEvent{" +
                "changeSize=" + changeSize +
                ", type='" + type + '\'' +
                '}';
    }
}
