/*
 * Branch option data that Gson can fill from JSON and that can be sent between components as a
 * Parcelable. It holds an id, display text and photo, a required photo count, a selection flag and
 * the photos taken, both as strings and as TakePhotoObject items. writeToParcel and the protected
 * Parcel constructor must handle the fields in the same order, and the CREATOR field hands
 * reconstruction to BranchCreator.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Branch implements Parcelable {

    /**
     * Gson fills branch_id from the JSON key "_id", so renaming the Java field does not change the
     * wire name.
     */
    @SerializedName("_id")
    private String branch_id;
    private String display_value, display_photo;
    private int take_photo_count;
    private boolean selected;
    private List<String> take_photos;
    private List<TakePhotoObject> take_photo_objects;

    /**
     * Lists every field, including both photo lists, for logging.
     */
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
                '}';
    }

    /**
     * No-argument constructor for building instances in code and for Gson.
     */
    public Branch() {
    }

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

    public List<String> getTake_photos() {
        return take_photos;
    }

    public void setTake_photos(List<String> take_photos) {
        this.take_photos = take_photos;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<TakePhotoObject> getTake_photo_objects() {
        return take_photo_objects;
    }

    public void setTake_photo_objects(List<TakePhotoObject> take_photo_objects) {
        this.take_photo_objects = take_photo_objects;
    }

    /**
     * Returns 0 because none of the written fields carry file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order; any change must be mirrored in Branch(Parcel), or later
     * fields are read into the wrong slots.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.branch_id);
        dest.writeString(this.display_value);
        dest.writeString(this.display_photo);
        dest.writeInt(this.take_photo_count);
        // Parcel has no boolean write here, so selected travels as byte 1 or 0.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.take_photos);
        // Written as a typed list, so reading it back needs TakePhotoObject.CREATOR, as the
        // constructor below does.
        dest.writeTypedList(this.take_photo_objects);
    }

    /**
     * Reads in exactly the order writeToParcel wrote: three strings, an int, the selection byte,
     * then the two lists.
     */
    protected Branch(Parcel in) {
        this.branch_id = in.readString();
        this.display_value = in.readString();
        this.display_photo = in.readString();
        this.take_photo_count = in.readInt();
        // Any nonzero byte is read as selected, matching the 1 written for true.
        this.selected = in.readByte() != 0;
        this.take_photos = in.createStringArrayList();
        this.take_photo_objects = in.createTypedArrayList(TakePhotoObject.CREATOR);
    }

    /**
     * Android finds this field by the name CREATOR when it unparcels a Branch.
     */
    public static final Parcelable.Creator<Branch> CREATOR = new BranchCreator();
}
