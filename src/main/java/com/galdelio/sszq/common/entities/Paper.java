/*
 * Describes a paper (试卷) and its questions, stored by LitePal as a table row, filled by Gson from
 * JSON, and passed between Android components as a Parcelable. It holds the paper id, minimum and
 * maximum counts for barcode scans, camera photos and gallery picks, the question count, the list
 * of Question objects, a training flag and an activity id. writeToParcel writes the fields in one
 * fixed order, and the protected Parcel constructor reads them back in that same order. CREATOR
 * calls that constructor. The LitePal row id returned by getId is not among the written fields, so
 * a copy rebuilt from a parcel does not carry it.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 试卷,与问题为一对多关系
 */
public class Paper extends DataSupport implements Parcelable {

    /**
     * Holds the string "paper". Because the field shares the class name, code refers to it as
     * Paper.Paper.
     */
    public static final String Paper = "paper";

    /**
     * Gson maps the JSON key "_id" onto paper_id. LitePal keeps its own numeric row id apart from
     * this, read through getId.
     */
    @SerializedName("_id")
    private String paper_id;//试卷id
    private int min_barcode_count;//扫码最少
    private int max_barcode_count;//扫码最多
    private int  min_take_photo_count;//拍照最少
    private int  max_take_photo_count;//拍照最多
    private int  min_picker_photo_count;//相册选图最少
    private int  max_picker_photo_count;//相册选图最多
    private int  question_count;//题目数量
    /**
     * Starts as an empty list, so a new Paper returns a list rather than null. setQuestions can
     * still store null, and a null list written to a parcel reads back as null.
     */
    private   List<Question> questions = new ArrayList<Question>();//题目

    private boolean is_training_paper;// 是否是培训试卷

    private String activity_id;//活动id

    public Paper() {
    }

    /**
     * Returns LitePal's row id from getBaseObjId, which LitePal sets when it saves or loads the
     * row. It is unrelated to paper_id.
     */
    public long getId() {
        return getBaseObjId();
    }

    public String getPaper_id() {
        return paper_id;
    }

    public void setPaper_id(String paper_id) {
        this.paper_id = paper_id;
    }

    public int getMin_barcode_count() {
        return min_barcode_count;
    }

    public void setMin_barcode_count(int min_barcode_count) {
        this.min_barcode_count = min_barcode_count;
    }

    public int getMax_barcode_count() {
        return max_barcode_count;
    }

    public void setMax_barcode_count(int max_barcode_count) {
        this.max_barcode_count = max_barcode_count;
    }

    public int getMin_take_photo_count() {
        return min_take_photo_count;
    }

    public void setMin_take_photo_count(int min_take_photo_count) {
        this.min_take_photo_count = min_take_photo_count;
    }

    public int getMax_take_photo_count() {
        return max_take_photo_count;
    }

    public void setMax_take_photo_count(int max_take_photo_count) {
        this.max_take_photo_count = max_take_photo_count;
    }

    public int getMin_picker_photo_count() {
        return min_picker_photo_count;
    }

    public void setMin_picker_photo_count(int min_picker_photo_count) {
        this.min_picker_photo_count = min_picker_photo_count;
    }

    public int getMax_picker_photo_count() {
        return max_picker_photo_count;
    }

    public void setMax_picker_photo_count(int max_picker_photo_count) {
        this.max_picker_photo_count = max_picker_photo_count;
    }

    public int getQuestion_count() {
        return question_count;
    }

    public void setQuestion_count(int question_count) {
        this.question_count = question_count;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public boolean is_training_paper() {
        return is_training_paper;
    }

    public void setIs_training_paper(boolean is_training_paper) {
        this.is_training_paper = is_training_paper;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A Parcel stores no field names, so this order must match the Parcel constructor exactly. A
     * new field has to be added at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.paper_id);
        dest.writeInt(this.min_barcode_count);
        dest.writeInt(this.max_barcode_count);
        dest.writeInt(this.min_take_photo_count);
        dest.writeInt(this.max_take_photo_count);
        dest.writeInt(this.min_picker_photo_count);
        dest.writeInt(this.max_picker_photo_count);
        dest.writeInt(this.question_count);
        // Runs each Question's own writeToParcel in list order, so Question's write and read
        // orders must also line up.
        dest.writeTypedList(this.questions);
        // Booleans travel as one byte: 1 for true, 0 for false.
        dest.writeByte(this.is_training_paper ? (byte) 1 : (byte) 0);
        dest.writeString(this.activity_id);
    }

    /**
     * Rebuilds a Paper from writeToParcel output. Reading even one field out of order would shift
     * every later value into the wrong field.
     */
    protected Paper(Parcel in) {
        this.paper_id = in.readString();
        this.min_barcode_count = in.readInt();
        this.max_barcode_count = in.readInt();
        this.min_take_photo_count = in.readInt();
        this.max_take_photo_count = in.readInt();
        this.min_picker_photo_count = in.readInt();
        this.max_picker_photo_count = in.readInt();
        this.question_count = in.readInt();
        // Question.CREATOR builds each element. A list written as null (length -1) comes back as
        // null, not as an empty list.
        this.questions = in.createTypedArrayList(Question.CREATOR);
        // Any nonzero byte is read as true.
        this.is_training_paper = in.readByte() != 0;
        this.activity_id = in.readString();
    }

    /**
     * Android looks up this static CREATOR by name to unparcel Paper objects. newArray supplies
     * typed arrays when Papers are parcelled as an array.
     */
    public static final Parcelable.Creator<Paper> CREATOR = new Parcelable.Creator<Paper>() {
        @Override
        public Paper createFromParcel(Parcel source) {
            return new Paper(source);
        }

        @Override
        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };
}
