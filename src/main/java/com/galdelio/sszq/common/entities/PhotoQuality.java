/*
 * Holds an activity's per-photo size limit, storable through LitePal's DataSupport and passable as
 * a Parcelable that writes and reads its single int.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

/**
 * Photo limit of an activity: size is the largest size of one photo in KB, 0 when not set.
 */
public class PhotoQuality extends DataSupport implements Parcelable {
    /**
     * Kilobytes per photo. A value of 0 means not set and is not a real limit, so a caller has to
     * handle 0 before comparing a photo's size against it.
     */
    private int size;

    public PhotoQuality() {
    }

    public int getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size);
    }

    protected PhotoQuality(Parcel in) {
        this.size = in.readInt();
    }

    public static final Parcelable.Creator<PhotoQuality> CREATOR = new Parcelable.Creator<PhotoQuality>() {
        @Override
        public PhotoQuality createFromParcel(Parcel source) {
            return new PhotoQuality(source);
        }

        @Override
        public PhotoQuality[] newArray(int size) {
            return new PhotoQuality[size];
        }
    };
}
