/*
 * Parcelable holder of a push type and an activity id. Both strings are written and read back in
 * the same order, and CREATOR delegates to ExtraCreator.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Extra implements Parcelable {

    private String push_type;
    private String activity_id;

    public String getPush_type() {
        return push_type;
    }

    public void setPush_type(String push_type) {
        this.push_type = push_type;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    public Extra() {
    }


    @Override
    public String toString() {
        return "Extra{" +
                "push_type='" + push_type + '\'' +
                ", activity_id='" + activity_id + '\'' +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * push_type is written first and activity_id second; the Parcel constructor must keep this
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.push_type);
        dest.writeString(this.activity_id);
    }

    /**
     * Reads the two strings in the order writeToParcel wrote them; swapping the lines would swap
     * the fields.
     */
    protected Extra(Parcel in) {
        this.push_type = in.readString();
        this.activity_id = in.readString();
    }

    public static final Parcelable.Creator<Extra> CREATOR = new ExtraCreator();
}
