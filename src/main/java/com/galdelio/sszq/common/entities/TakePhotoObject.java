/*
 * Records a photo by a key and a time stamp, together with a server activity id and a server
 * question id. It is stored through LitePal and passed between components as a Parcel, writing and
 * reading the four fields in the same order.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

public class TakePhotoObject extends DataSupport implements Parcelable {
    private String key;
    private long time_stamp;
    private String serverActivityId;
    private String serverQuestionId;

    /**
     * Returns LitePal's id for this record, held by the base class.
     */
    public long getId() {
        return getBaseObjId();
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * getTime and setTime read and write the time_stamp field, so queries on the stored record
     * must use the field name, not the accessor name.
     */
    public long getTime() {
        return time_stamp;
    }

    public void setTime(long time_stamp) {
        this.time_stamp = time_stamp;
    }

    public String getServerActivityId() {
        return serverActivityId;
    }

    public void setServerActivityId(String serverActivityId) {
        this.serverActivityId = serverActivityId;
    }

    public String getServerQuestionId() {
        return serverQuestionId;
    }

    public void setServerQuestionId(String serverQuestionId) {
        this.serverQuestionId = serverQuestionId;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        // The time stamp is written with writeLong and read back with readLong in the constructor.
        // The slot order of key, time, activity id and question id must stay the same on both
        // sides.
        dest.writeLong(this.time_stamp);
        dest.writeString(this.serverActivityId);
        dest.writeString(this.serverQuestionId);
    }

    public TakePhotoObject() {
    }

    protected TakePhotoObject(Parcel in) {
        this.key = in.readString();
        this.time_stamp = in.readLong();
        this.serverActivityId = in.readString();
        this.serverQuestionId = in.readString();
    }

    public static final Parcelable.Creator<TakePhotoObject> CREATOR = new Parcelable.Creator<TakePhotoObject>() {
        @Override
        public TakePhotoObject createFromParcel(Parcel source) {
            return new TakePhotoObject(source);
        }

        @Override
        public TakePhotoObject[] newArray(int size) {
            return new TakePhotoObject[size];
        }
    };

    @Override
    public String toString() {
        return "TakePhotoObject{" +
                ", key='" + key + '\'' +
                ", time_stamp=" + time_stamp +
                ", serverActivityId='" + serverActivityId + '\'' +
                ", serverQuestionId='" + serverQuestionId + '\'' +
                '}';
    }
}
