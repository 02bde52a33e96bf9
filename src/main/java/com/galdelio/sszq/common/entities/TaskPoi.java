/*
 * Links a task to a Poi and tracks who has claimed it: user_id holds the claiming user and
 * refuse_claim marks a refused claim. getPoiStatusToUser turns those two fields into one of three
 * status codes for a given user. The object is filled from JSON through Gson and passed as a
 * Parcel, with the nested Poi written by writeParcelable.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class TaskPoi implements Parcelable {
    public final static String TASK_POI = "taskPoi";
    public final static String TASK_POIS = "task_pois";
    public final static String PRIVATE_POI_ID = "private_poi_id";
    public final static String IS_MY_SHOP = "is_my_shop";
    //已经被当前用户认领
    public final static int CLAIMED = 0;
    //没有人认领，也可以认领
    public final static int UN_CLAIM = 1;
    //已经被其他人认领，或者拒绝认领
    public final static int CLAIMED_OTHER = 2;

    /**
     * Gson maps the JSON key _id to this field.
     */
    @SerializedName("_id")
    private String task_poi_id;
    private Poi poi;
    private boolean refuse_claim;
    private String user_id;

    public TaskPoi() {
    }

    public String getTask_poi_id() {
        return task_poi_id;
    }

    public void setTask_poi_id(String task_poi_id) {
        this.task_poi_id = task_poi_id;
    }

    public Poi getPoi() {
        return poi;
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
    }

    public boolean isRefuse_claim() {
        return refuse_claim;
    }

    public void setRefuse_claim(boolean refuse_claim) {
        this.refuse_claim = refuse_claim;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * 根据当前用户判断poi的认领状态
     */
    public int getPoiStatusToUser(@NonNull String userId) {
        // The caller's own claim is checked first, so it wins even when refuse_claim is set. For
        // example, user_id "u1" with refuse_claim true and userId "u1" gives CLAIMED (0).
        if (userId.equals(user_id)) {
            return CLAIMED;
        } else {
            // Only an unowned, unrefused poi is claimable: user_id null with refuse_claim false
            // gives UN_CLAIM (1). Either user_id "u2" for caller "u1", or user_id null with
            // refuse_claim true, gives CLAIMED_OTHER (2).
            if (user_id == null && !refuse_claim) {
                return UN_CLAIM;
            } else {
                return CLAIMED_OTHER;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.task_poi_id);
        // writeParcelable stores the class name along with the Poi, and the reader rebuilds it
        // with Poi's class loader. A null poi is carried as null.
        dest.writeParcelable(this.poi, flags);
        dest.writeByte(this.refuse_claim ? (byte) 1 : (byte) 0);
        dest.writeString(this.user_id);
    }

    protected TaskPoi(Parcel in) {
        this.task_poi_id = in.readString();
        this.poi = in.readParcelable(Poi.class.getClassLoader());
        this.refuse_claim = in.readByte() != 0;
        this.user_id = in.readString();
    }

    public static final Creator<TaskPoi> CREATOR = new Creator<TaskPoi>() {
        @Override
        public TaskPoi createFromParcel(Parcel source) {
            return new TaskPoi(source);
        }

        @Override
        public TaskPoi[] newArray(int size) {
            return new TaskPoi[size];
        }
    };

    @Override
    public String toString() {
        return "TaskPoi{" +
                "task_poi_id='" + task_poi_id + '\'' +
                ", poi=" + poi +
                ", refuse_claim=" + refuse_claim +
                ", user_id='" + user_id + '\'' +
                '}';
    }
}
