/*
 * One start/end pair of an activity's answer periods, with setters, LitePal storage through
 * DataSupport and Parcelable support. UserActivity keeps a list of these and rebuilds that list
 * through this CREATOR.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

/**
 * One answer period of an activity, start and end as ISO time strings.
 */
public class TimeSchedule extends DataSupport implements Parcelable {
    /**
     * Both times are kept as the strings received, with no parsing or validation here, so either
     * one may be null or in whatever form the source sent.
     */
    private String start_time;
    private String end_time;

    public TimeSchedule() {
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes start_time and then end_time, and the Parcel constructor reads them in that order.
     * Since both are strings, reordering one side would swap start and end without any error.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.start_time);
        dest.writeString(this.end_time);
    }

    protected TimeSchedule(Parcel in) {
        this.start_time = in.readString();
        this.end_time = in.readString();
    }

    public static final Parcelable.Creator<TimeSchedule> CREATOR = new Parcelable.Creator<TimeSchedule>() {
        @Override
        public TimeSchedule createFromParcel(Parcel source) {
            return new TimeSchedule(source);
        }

        @Override
        public TimeSchedule[] newArray(int size) {
            return new TimeSchedule[size];
        }
    };
}
