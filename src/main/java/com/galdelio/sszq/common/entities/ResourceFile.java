/*
 * Describes a file attached to an activity by key, name, byte size and MIME type. It is a LitePal
 * row through DataSupport and a Parcelable, with getters only.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

/**
 * A file attached to an activity: CDN key, file name, size in bytes and MIME type, for example
 * "application/pdf".
 */
public class ResourceFile extends DataSupport implements Parcelable {
    private String key;
    private String name;
    /**
     * Bytes as a long, for example 1048576 for a 1 MB file; writeLong keeps values beyond the int
     * range intact through the Parcel.
     */
    private long size;
    private String type;

    public ResourceFile() {
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order key, name, size, type must match the Parcel constructor exactly.
     * UserActivity uses this CREATOR with createTypedArrayList to rebuild its resource_files list,
     * so a mismatch would break that list as well.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.name);
        dest.writeLong(this.size);
        dest.writeString(this.type);
    }

    protected ResourceFile(Parcel in) {
        this.key = in.readString();
        this.name = in.readString();
        this.size = in.readLong();
        this.type = in.readString();
    }

    public static final Parcelable.Creator<ResourceFile> CREATOR = new Parcelable.Creator<ResourceFile>() {
        @Override
        public ResourceFile createFromParcel(Parcel source) {
            return new ResourceFile(source);
        }

        @Override
        public ResourceFile[] newArray(int size) {
            return new ResourceFile[size];
        }
    };
}
