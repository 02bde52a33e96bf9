/*
 * Parcelable record of a file key with its branch id and a type string. The three strings are
 * written and read in one fixed order, and CREATOR delegates to FileEntityCreator.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class FileEntity implements Parcelable {

    /**
     * String constants declared next to type; nothing in this class checks or restricts type to
     * these values.
     */
    public static final String MAX = "max";
    public static final String MIN = "min";
    public static final String ABOUT_BRANCH = "about_branch";
    private String branch_id, file_key;
    private String type;

    public String getBranch_id() {
        return branch_id;
    }

    public void setBranch_id(String branch_id) {
        this.branch_id = branch_id;
    }

    public String getFile_key() {
        return file_key;
    }

    public void setFile_key(String file_key) {
        this.file_key = file_key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "FileEntity{" +
                "branch_id='" + branch_id + '\'' +
                ", file_key='" + file_key + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    public FileEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is branch_id, file_key, type; FileEntity(Parcel) reads in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.branch_id);
        dest.writeString(this.file_key);
        dest.writeString(this.type);
    }

    /**
     * Must read the strings in the same order writeToParcel wrote them, or the values end up in
     * the wrong fields.
     */
    protected FileEntity(Parcel in) {
        this.branch_id = in.readString();
        this.file_key = in.readString();
        this.type = in.readString();
    }

    public static final Parcelable.Creator<FileEntity> CREATOR = new FileEntityCreator();
}
