/*
 * Carries a description video's two keys and its size, storable as a LitePal row through
 * DataSupport and passable as a Parcelable. With getters only, the fields get values from the
 * Parcel constructor or from a library filling them behind the no-arg constructor.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

/**
 * Description video of an activity or a question: CDN keys of the video and its cover image, and
 * the file size in bytes.
 */
public class DescriptionVideo extends DataSupport implements Parcelable {
    private String video_key;
    private String image_key;
    /**
     * Held as a long, so sizes above 2147483647 bytes (about 2 GB) still fit; writeLong and
     * readLong keep the full range through the Parcel.
     */
    private long file_size;

    public DescriptionVideo() {
    }

    public String getVideo_key() {
        return video_key;
    }

    public String getImage_key() {
        return image_key;
    }

    public long getFile_size() {
        return file_size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is video_key, image_key, file_size, and the Parcel constructor reads the same
     * sequence. Swapping the two string reads there would silently exchange the video key and the
     * cover key, since both are strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.video_key);
        dest.writeString(this.image_key);
        dest.writeLong(this.file_size);
    }

    protected DescriptionVideo(Parcel in) {
        this.video_key = in.readString();
        this.image_key = in.readString();
        this.file_size = in.readLong();
    }

    public static final Parcelable.Creator<DescriptionVideo> CREATOR = new Parcelable.Creator<DescriptionVideo>() {
        @Override
        public DescriptionVideo createFromParcel(Parcel source) {
            return new DescriptionVideo(source);
        }

        @Override
        public DescriptionVideo[] newArray(int size) {
            return new DescriptionVideo[size];
        }
    };
}
