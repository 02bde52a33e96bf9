package com.galdelio.sszq.common.entities;

/**
 * One job choice, filled by Gson from the "jobs" items; select is local and marks the chosen one.
 */
public class UserJob {
    private String key;
    private String value;
    private boolean select;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
