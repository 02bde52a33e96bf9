/*
 * Holds a description audio's key and duration, storable as a LitePal row through DataSupport and
 * passable as a Parcelable. There are no setters, so outside the Parcel constructor the fields can
 * only be filled by a library writing them behind the no-arg constructor.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

/**
 * Description audio of an activity or a question: its CDN key and its duration in seconds.
 */
public class DescriptionAudio extends DataSupport implements Parcelable {
    private String key;
    private int duration;

    public DescriptionAudio() {
    }

    public String getKey() {
        return key;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes key first and then duration. The Parcel constructor must read the same types in the
     * same order, or the values would be misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeInt(this.duration);
    }

    protected DescriptionAudio(Parcel in) {
        this.key = in.readString();
        this.duration = in.readInt();
    }

    public static final Parcelable.Creator<DescriptionAudio> CREATOR = new Parcelable.Creator<DescriptionAudio>() {
        @Override
        public DescriptionAudio createFromParcel(Parcel source) {
            return new DescriptionAudio(source);
        }

        @Override
        public DescriptionAudio[] newArray(int size) {
            return new DescriptionAudio[size];
        }
    };
}
