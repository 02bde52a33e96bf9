/*
 * Carries the two extra push parameters, push_type and activity_id, and lets them travel between
 * Android components as a Parcelable. writeToParcel writes both strings, and the Parcel
 * constructor, reached through CREATOR, reads them back in the same order.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 推送额外的参数
 */
public class Extra implements Parcelable {

    /**
     * 推送类型
     */
    private String push_type;

    private String activity_id;

    /**
     * Public no-arg constructor, needed because declaring the Parcel constructor stops Java from
     * generating a default one.
     */
    public Extra() {

    }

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.push_type);
        dest.writeString(this.activity_id);
    }

    /**
     * Reads push_type then activity_id, the order writeToParcel writes them; swapping either side
     * would put each value in the other field.
     */
    protected Extra(Parcel in) {
        this.push_type = in.readString();
        this.activity_id = in.readString();
    }

    public static final Parcelable.Creator<Extra> CREATOR = new Parcelable.Creator<Extra>() {
        @Override
        public Extra createFromParcel(Parcel source) {
            return new Extra(source);
        }

        @Override
        public Extra[] newArray(int size) {
            return new Extra[size];
        }
    };

    @Override
    public String toString() {
        return "Extra{" +
                "push_type='" + push_type + '\'' +
                ", activity_id='" + activity_id + '\'' +
                '}';
    }
}
