/*
 * Holds a column definition (title, type, tag, required flag, unit and photo count bounds)
 * together with its list of Branch entries and two ids. It is stored through LitePal and passed
 * between components as a Parcelable. Parceling nests: writeToParcel writes the scalar fields,
 * then each Branch through Branch's own writeToParcel, then the two ids. The Parcel constructor
 * reads them back in that order using Branch.CREATOR.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class ColumnDefine extends DataSupport implements Parcelable {

    /**
     * Gson fills this field from the JSON key "_id". getId instead returns LitePal's row id, which
     * is a separate number.
     */
    @SerializedName("_id")
    private String column_define_id;
    private String column_title;
    private String column_type;
    private String sku_tag;
    private boolean is_required;
    private String number_unit;
    /**
     * Both counts default to 0 when absent from the JSON or never set, and they are stored as
     * given.
     */
    private int max_take_photo_count;
    private int min_take_photo_count;
    /**
     * Starts empty for new objects; after unparceling it holds whatever list was written,
     * including null. Each element is a full Branch with its own photo lists.
     */
    private List<Branch> branches = new ArrayList<>();

    private String activity_id;
    private String question_id;

    public ColumnDefine() {
    }

    /**
     * Reads the eleven values in writeToParcel's order; is_required is restored from one byte,
     * where non-zero means true.
     */
    protected ColumnDefine(Parcel in) {
        column_define_id = in.readString();
        column_title = in.readString();
        column_type = in.readString();
        sku_tag = in.readString();
        is_required = in.readByte() != 0;
        number_unit = in.readString();
        max_take_photo_count = in.readInt();
        min_take_photo_count = in.readInt();
        // Rebuilds each Branch through Branch.CREATOR, so this read depends on Branch's parcel
        // layout. A Branch that wrote one value more than it read would shift activity_id and
        // question_id here.
        branches = in.createTypedArrayList(Branch.CREATOR);
        activity_id = in.readString();
        question_id = in.readString();
    }

    public static final Creator<ColumnDefine> CREATOR = new Creator<ColumnDefine>() {
        @Override
        public ColumnDefine createFromParcel(Parcel in) {
            return new ColumnDefine(in);
        }

        @Override
        public ColumnDefine[] newArray(int size) {
            return new ColumnDefine[size];
        }
    };

    /**
     * Returns the LitePal row id, which is not written to the parcel.
     */
    public long getId() {
        return getBaseObjId();
    }

    public String getColumn_define_id() {
        return column_define_id;
    }

    public void setColumn_define_id(String column_define_id) {
        this.column_define_id = column_define_id;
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

    public String getSku_tag() {
        return sku_tag;
    }

    public void setSku_tag(String sku_tag) {
        this.sku_tag = sku_tag;
    }

    public boolean is_required() {
        return is_required;
    }

    public void setIs_required(boolean is_required) {
        this.is_required = is_required;
    }

    public String getNumber_unit() {
        return number_unit;
    }

    public void setNumber_unit(String number_unit) {
        this.number_unit = number_unit;
    }

    public int getMax_take_photo_count() {
        return max_take_photo_count;
    }

    public void setMax_take_photo_count(int max_take_photo_count) {
        this.max_take_photo_count = max_take_photo_count;
    }

    public int getMin_take_photo_count() {
        return min_take_photo_count;
    }

    public void setMin_take_photo_count(int min_take_photo_count) {
        this.min_take_photo_count = min_take_photo_count;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    public void setBranches(List<Branch> branches) {
        this.branches = branches;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(column_define_id);
        dest.writeString(column_title);
        dest.writeString(column_type);
        dest.writeString(sku_tag);
        dest.writeByte((byte) (is_required ? 1 : 0));
        dest.writeString(number_unit);
        dest.writeInt(max_take_photo_count);
        dest.writeInt(min_take_photo_count);
        // Writes the list size followed by each Branch; a null list is written so that it reads
        // back as null.
        dest.writeTypedList(branches);
        dest.writeString(activity_id);
        dest.writeString(question_id);
    }

    @Override
    public String toString() {
        return "ColumnDefine{" +
                "column_define_id='" + column_define_id + '\'' +
                ", column_title='" + column_title + '\'' +
                ", column_type='" + column_type + '\'' +
                ", sku_tag='" + sku_tag + '\'' +
                ", is_required=" + is_required +
                ", number_unit='" + number_unit + '\'' +
                ", max_take_photo_count=" + max_take_photo_count +
                ", min_take_photo_count=" + min_take_photo_count +
                ", branches=" + branches +
                ", activity_id='" + activity_id + '\'' +
                ", question_id='" + question_id + '\'' +
                '}';
    }
}
