/*
 * Holds one table cell, decoded by Gson with its identifier taken from the "_id" key. It stores a
 * column title and type, a photo count, lists of branches, photo strings and photo objects, a
 * numeric answer kept as text, and a public focus flag. Four public string constants are declared
 * next to column_type. It is Parcelable: writeToParcel and the Parcel constructor share one field
 * order, and TableCellCreator connects Android's unparceling to that constructor.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TableCell implements Parcelable {

    /**
     * Plain string values; nothing in TableCell checks that column_type matches one of them.
     */
    public static final String MULTI = "multi";
    public static final String SINGLE = "single";
    public static final String NUMBER_BLANK = "number_blank";
    public static final String PHOTO = "photo";

    @SerializedName("_id")
    private String cell_id;
    private String column_title;
    private String column_type;
    private int take_photo_count;
    private List<Branch> branches;
    /**
     * Kept as a String, so no numeric parsing or validation happens in this class.
     */
    private String number_answer;
    private List<String> take_photos;
    /**
     * Public and mutable, with no accessor, yet it still travels through the Parcel as a single
     * byte.
     */
    public boolean isFocus;

    private List<TakePhotoObject> take_photo_objects;

    public String getCell_id() {
        return cell_id;
    }

    public void setCell_id(String cell_id) {
        this.cell_id = cell_id;
    }

    public String getColumn_title() {
        return column_title;
    }

    public void setColumn_title(String column_title) {
        this.column_title = column_title;
    }

    public String getColumn_type() {
        return column_type;
    }

    public void setColumn_type(String column_type) {
        this.column_type = column_type;
    }

    public int getTake_photo_count() {
        return take_photo_count;
    }

    public void setTake_photo_count(int take_photo_count) {
        this.take_photo_count = take_photo_count;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    public void setBranches(List<Branch> branches) {
        this.branches = branches;
    }

    public String getNumber_answer() {
        return number_answer;
    }

    public void setNumber_answer(String number_answer) {
        this.number_answer = number_answer;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cell_id);
        dest.writeString(this.column_title);
        dest.writeString(this.column_type);
        dest.writeInt(this.take_photo_count);
        // The order differs from the field declarations: take_photos is written before
        // number_answer, and the constructor mirrors that, so both sides must change together.
        dest.writeTypedList(this.branches);
        dest.writeStringList(this.take_photos);
        dest.writeString(this.number_answer);
        // The flag is sent as byte 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte(this.isFocus ? (byte) 1 : (byte) 0);
        // Written last; TakePhotoObject must be Parcelable for writeTypedList, and its CREATOR
        // rebuilds each element on the way back.
        dest.writeTypedList(this.take_photo_objects);
    }

    public TableCell() {
    }

    protected TableCell(Parcel in) {
        this.cell_id = in.readString();
        this.column_title = in.readString();
        this.column_type = in.readString();
        this.take_photo_count = in.readInt();
        this.branches = in.createTypedArrayList(Branch.CREATOR);
        // createStringArrayList returns null when a null list was written, so take_photos can be
        // null after unparceling exactly as it was before.
        this.take_photos = in.createStringArrayList();
        this.number_answer = in.readString();
        this.isFocus = in.readByte() != 0;
        this.take_photo_objects = in.createTypedArrayList(TakePhotoObject.CREATOR);
    }

    public static final Parcelable.Creator<TableCell> CREATOR = new TableCellCreator();

    @Override
    public String toString() {
        return "TableCell{" +
                "cell_id='" + cell_id + '\'' +
                ", column_title='" + column_title + '\'' +
                ", column_type='" + column_type + '\'' +
                ", take_photo_count=" + take_photo_count +
                ", branches=" + branches +
                ", take_photos=" + take_photos +
                ", number_answer='" + number_answer + '\'' +
                ", isFocus=" + isFocus +
                ", take_photo_objects=" + take_photo_objects +
                '}';
    }
}
