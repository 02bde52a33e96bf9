/*
 * Represents one table cell, holding the column title and type, choice branches, photo limits and
 * the answer given. Like Question, it is a Gson-bound, LitePal-persisted Parcelable whose Parcel
 * constructor and writeToParcel share one field order. Only the number_answer accessors do real
 * work: for date_blank cells the setter turns a six-digit yyMMdd date into epoch milliseconds and
 * the getter turns them back, so the stored value and the value callers see differ in format.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

public class TableCell extends DataSupport implements Parcelable {
    /**
     * Values for column_type; only DATE_BLANK changes any behavior in this class, by switching
     * number_answer to the date conversion.
     */
    public static final String SINGLE = "single";
    public static final String MULTI = "multi";
    public static final String BLANK = "blank";
    public static final String TRUE_FALSE = "true_false";
    public static final String NUMBER_BLANK = "number_blank";
    public static final String PHOTO = "photo";
    public static final String DATE_BLANK = "date_blank";

    public static final Parcelable.Creator<TableCell> CREATOR = new Parcelable.Creator<TableCell>() {
        @Override
        public TableCell createFromParcel(Parcel source) {
            return new TableCell(source);
        }

        @Override
        public TableCell[] newArray(int size) {
            return new TableCell[size];
        }
    };
    /**
     * Gson maps the JSON key _id onto cell_id, separate from the LitePal row id returned by getId.
     */
    @SerializedName("_id")
    private String cell_id;
    private String column_title;
    private String column_type;
    private List<Branch> branches = new ArrayList<>();
    private List<String> take_photos = new ArrayList<>();
    private String number_answer;
    private String string_answer;
    private boolean boolean_answer;
    private boolean is_required;
    private int max_take_photo_count;
    private int min_take_photo_count;
    private List<TakePhotoObject> take_photo_objects = new ArrayList<>();
    private String sku_tag;
    // 正在编辑的对象
    public boolean isFocus;
    private String activity_id;
    private String question_id;

    /**
     * Reads fields in exactly the order writeToParcel writes them, ending with isFocus;
     * number_answer is assigned directly, bypassing the setter's date conversion, so the parceled
     * millisecond string comes back unchanged.
     */
    protected TableCell(Parcel in) {
        cell_id = in.readString();
        column_title = in.readString();
        column_type = in.readString();
        branches = in.createTypedArrayList(Branch.CREATOR);
        take_photos = in.createStringArrayList();
        number_answer = in.readString();
        string_answer = in.readString();
        boolean_answer = in.readByte() != 0;
        is_required = in.readByte() != 0;
        max_take_photo_count = in.readInt();
        min_take_photo_count = in.readInt();
        take_photo_objects = in.createTypedArrayList(TakePhotoObject.CREATOR);
        sku_tag = in.readString();
        activity_id = in.readString();
        question_id = in.readString();
        isFocus = in.readByte() != 0;
    }

    /**
     * Leaves column_type null until setColumn_type, Gson or the Parcel constructor sets it, and
     * both number_answer accessors call column_type.equals, which throws NullPointerException
     * while it is null.
     */
    public TableCell() {

    }

    public long getId() {
        return getBaseObjId();
    }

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


    public List<Branch> getBranches() {
        return branches;
    }

    public void setBranches(List<Branch> branches) {
        this.branches = branches;
    }

    public List<String> getTake_photos() {
        return take_photos;
    }

    public void setTake_photos(List<String> take_photos) {
        this.take_photos = take_photos;
    }

    /**
     * For a date_blank cell with a stored value, formats the stored epoch milliseconds as yyyyMMdd
     * in the default time zone and drops the first two characters; for example, 15 March 2024
     * local midnight gives 20240315 and then 240315. Empty or null values, and every other column
     * type, return the field as stored.
     */
    public String getNumber_answer() {
        if (column_type.equals(DATE_BLANK)) {
            if (!TextUtils.isEmpty(number_answer)) {
                // Long.parseLong throws NumberFormatException when the stored text is not a plain
                // number, such as raw input kept after a failed parse in the setter.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                // Cutting the century means only years 2000 to 2099 come back unchanged through
                // the setter, which always prepends 20; a 1999-12-31 value reads as 991231 and
                // would be stored again as 2099-12-31.
                return format.format(new Date(Long.parseLong(number_answer))).substring(2);
            }
        }
        return number_answer;
    }

    /**
     * For a date_blank cell, expects yyMMdd, prefixes 20 and stores local midnight of that date as
     * epoch milliseconds; for example, 240315 becomes 20240315, which is 15 March 2024 00:00 in
     * the default time zone. Other column types store the input unchanged.
     */
    public void setNumber_answer(String number_answer) {
        if (column_type.equals(DATE_BLANK)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            try {
                // SimpleDateFormat is lenient by default, so out-of-range parts roll over instead
                // of failing: 241301 parses as January 2025. A null input becomes the text 20null,
                // which throws ParseException.
                this.number_answer = String.valueOf(format.parse("20" + number_answer).getTime());
                return;
            } catch (ParseException e) {
                // After printing the stack trace, control falls through to the plain assignment,
                // so the raw input, or null, is stored in place of milliseconds.
                e.printStackTrace();
            }
        }
        this.number_answer = number_answer;
    }

    public String getString_answer() {
        return string_answer;
    }

    public void setString_answer(String string_answer) {
        this.string_answer = string_answer;
    }

    public boolean isBoolean_answer() {
        return boolean_answer;
    }

    public void setBoolean_answer(boolean boolean_answer) {
        this.boolean_answer = boolean_answer;
    }

    public boolean is_required() {
        return is_required;
    }

    public void setIs_required(boolean is_required) {
        this.is_required = is_required;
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

    public List<TakePhotoObject> getTake_photo_objects() {
        return take_photo_objects;
    }

    public void setTake_photo_objects(List<TakePhotoObject> take_photo_objects) {
        this.take_photo_objects = take_photo_objects;
    }

    public String getSku_tag() {
        return sku_tag;
    }

    public void setSku_tag(String sku_tag) {
        this.sku_tag = sku_tag;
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

    /**
     * Writes the raw number_answer field rather than the getter's yyMMdd form, so the millisecond
     * value survives the round trip; this order must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cell_id);
        dest.writeString(this.column_title);
        dest.writeString(this.column_type);
        dest.writeTypedList(this.branches);
        dest.writeStringList(this.take_photos);
        dest.writeString(this.number_answer);
        dest.writeString(this.string_answer);
        dest.writeByte(this.boolean_answer ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_required ? (byte) 1 : (byte) 0);
        dest.writeInt(this.max_take_photo_count);
        dest.writeInt(this.min_take_photo_count);
        dest.writeTypedList(this.take_photo_objects);
        dest.writeString(this.sku_tag);
        dest.writeString(this.activity_id);
        dest.writeString(this.question_id);
        dest.writeByte(this.isFocus ? (byte) 1 : (byte) 0);
    }

    /**
     * Prints the raw stored number_answer, which for date_blank cells is the millisecond string,
     * not the yyMMdd form.
     */
    @Override
    public String toString() {
        return "TableCell{" +
                "cell_id='" + cell_id + '\'' +
                ", column_title='" + column_title + '\'' +
                ", column_type='" + column_type + '\'' +
                ", branches=" + branches +
                ", take_photos=" + take_photos +
                ", number_answer='" + number_answer + '\'' +
                ", string_answer='" + string_answer + '\'' +
                ", boolean_answer=" + boolean_answer +
                ", is_required=" + is_required +
                ", max_take_photo_count=" + max_take_photo_count +
                ", min_take_photo_count=" + min_take_photo_count +
                ", take_photo_objects=" + take_photo_objects +
                ", sku_tag='" + sku_tag + '\'' +
                ", activity_id='" + activity_id + '\'' +
                ", question_id='" + question_id + '\'' +
                ", isFocus=" + isFocus +
                '}';
    }
}
