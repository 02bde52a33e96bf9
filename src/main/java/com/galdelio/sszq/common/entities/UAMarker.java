/*
 * Plain in-memory holder with a float map level, a list of UserActivity objects and two boolean
 * poi flags. Nothing here sets the flags or checks that they agree, so callers fill all four
 * fields. It extends no persistence base and is not Parcelable.
 */
package com.galdelio.sszq.common.entities;

import java.util.ArrayList;
import java.util.List;

public class UAMarker {
    private float mapLevel;
    /**
     * Starts as an empty list, so callers can add to a new marker without a null check.
     */
    private List<UserActivity> userActivityList = new ArrayList<>();
    private boolean isHaveDifferentPoi;
    private boolean isHaveSamePoi;

    public float getMapLevel() {
        return mapLevel;
    }

    public void setMapLevel(float mapLevel) {
        this.mapLevel = mapLevel;
    }

    public List<UserActivity> getUserActivityList() {
        return userActivityList;
    }

    public void setUserActivityList(List<UserActivity> userActivityList) {
        this.userActivityList = userActivityList;
    }

    public boolean isHaveDifferentPoi() {
        return isHaveDifferentPoi;
    }

    public void setHaveDifferentPoi(boolean haveDifferentPoi) {
        this.isHaveDifferentPoi = haveDifferentPoi;
    }

    public boolean isHaveSamePoi() {
        return isHaveSamePoi;
    }

    public void setHaveSamePoi(boolean haveSamePoi) {
        this.isHaveSamePoi = haveSamePoi;
    }

    @Override
    public String toString() {
        return "UAMarker{" +
                "mapLevel=" + mapLevel +
                ", userActivityList=" + userActivityList +
                ", isHaveDifferentPoi=" + isHaveDifferentPoi +
                ", isHaveSamePoi=" + isHaveSamePoi +
                '}';
    }
}
