/*
 * Holds a branch id, a display value and photo, a selection flag, two lists of taken photos and
 * two server ids. It is both a LitePal row, through DataSupport, and a Parcelable. Gson fills
 * branch_id from the JSON key "_id". The Parcel constructor must read exactly what writeToParcel
 * writes, in the same order, and CREATOR exposes that constructor to the framework.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class Branch extends DataSupport implements Parcelable {
    /**
     * Gson reads and writes this field under the JSON key "_id" rather than under its own name.
     */
    @SerializedName("_id")
    private String branch_id;

    private String display_value;
    private String display_photo;
    private int take_photo_count;


    private boolean selected;

    /**
     * Both lists start empty for objects built with new Branch(). The Parcel constructor replaces
     * them with whatever was parceled, which is null if a null list was written.
     */
    private List<String> take_photos = new ArrayList<>();
    private List<TakePhotoObject> take_photo_objects = new ArrayList<>();

    private String serverActivityId;
    private String serverQuestionId;


    /**
     * Reads the nine values in writeToParcel's order; the selected flag comes back from a single
     * byte, where any non-zero value means true. The LitePal row id is not part of the parcel, so
     * getId on the rebuilt copy does not return the original's id.
     */
    protected Branch(Parcel in) {
        branch_id = in.readString();
        display_value = in.readString();
        display_photo = in.readString();
        take_photo_count = in.readInt();
        selected = in.readByte() != 0;
        take_photos = in.createStringArrayList();
        // Each photo object is rebuilt through TakePhotoObject.CREATOR, so that class's own parcel
        // layout must also stay consistent.
        take_photo_objects = in.createTypedArrayList(TakePhotoObject.CREATOR);

        serverActivityId = in.readString();
        serverQuestionId =  in.readString();
    }

    /**
     * Returns the row id that LitePal keeps for this object in its database, which is separate
     * from branch_id.
     */
    public long getId() {
        return getBaseObjId();
    }

    public Branch() {
    }

    public static final Creator<Branch> CREATOR = new Creator<Branch>() {
        @Override
        public Branch createFromParcel(Parcel in) {
            return new Branch(in);
        }

        @Override
        public Branch[] newArray(int size) {
            return new Branch[size];
        }
    };

    public String getBranch_id() {
        return branch_id;
    }

    public void setBranch_id(String branch_id) {
        this.branch_id = branch_id;
    }

    public String getDisplay_value() {
        return display_value;
    }

    public void setDisplay_value(String display_value) {
        this.display_value = display_value;
    }

    public String getDisplay_photo() {
        return display_photo;
    }

    public void setDisplay_photo(String display_photo) {
        this.display_photo = display_photo;
    }

    public int getTake_photo_count() {
        return take_photo_count;
    }

    public void setTake_photo_count(int take_photo_count) {
        this.take_photo_count = take_photo_count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<String> getTake_photos() {
        return take_photos;
    }

    public void setTake_photos(List<String> take_photos) {
        this.take_photos = take_photos;
    }

    public List<TakePhotoObject> getTake_photo_objects() {
        return take_photo_objects;
    }

    public void setTake_photo_objects(List<TakePhotoObject> take_photo_objects) {
        this.take_photo_objects = take_photo_objects;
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
        dest.writeString(branch_id);
        dest.writeString(display_value);
        dest.writeString(display_photo);
        dest.writeInt(take_photo_count);
        // The flag is stored as a byte, 1 or 0, which matches the != 0 test on read.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeStringList(take_photos);
        dest.writeTypedList(take_photo_objects);
        dest.writeString(serverActivityId);
        dest.writeString(serverQuestionId);
    }

    @Override
    public String toString() {
        return "Branch{" +
                "branch_id='" + branch_id + '\'' +
                ", display_value='" + display_value + '\'' +
                ", display_photo='" + display_photo + '\'' +
                ", take_photo_count=" + take_photo_count +
                ", selected=" + selected +
                ", take_photos=" + take_photos +
                ", take_photo_objects=" + take_photo_objects +
                ", serverActivityId='" + serverActivityId + '\'' +
                ", serverQuestionId='" + serverQuestionId + '\'' +
                '}';
    }
}
