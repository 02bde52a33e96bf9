/*
 * Holds a paper definition that Gson decodes from JSON, with the identifier taken from the "_id"
 * key. Alongside it are minimum and maximum counts for barcodes, taken photos and picked photos, a
 * question count and the list of questions. It implements Parcelable so an instance can be passed
 * between Android components. writeToParcel flattens the fields in a fixed order, and PaperCreator
 * rebuilds an instance through the protected Parcel constructor, which must read them back in that
 * same order.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Paper implements Parcelable {

    /**
     * Public string constant; it shares its name with the class but is only a value, not a
     * reference to the type.
     */
    public static final String Paper = "paper";

    /**
     * Gson fills this from the JSON "_id" key rather than a "paper_id" key, so renaming the field
     * keeps the key as long as the annotation stays.
     */
    @SerializedName("_id")
    private String paper_id;

    /**
     * Each min/max pair bounds one kind of input; the class stores the values as given and never
     * compares a minimum with its maximum.
     */
    private int min_barcode_count;
    private int max_barcode_count;

    private int min_take_photo_count;
    private int max_take_photo_count;

    private int min_picker_photo_count;
    private int max_picker_photo_count;


    /**
     * Stored on its own; nothing in this class keeps it equal to the size of questions.
     */
    private int question_count;

    private List<Question> questions;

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

    @Override
    public int describeContents() {
        return 0;
    }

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
        // writeTypedList writes a length prefix, or -1 for a null list, and then each Question's
        // own writeToParcel output, so Question must itself be Parcelable.
        dest.writeTypedList(this.questions);
    }

    /**
     * Empty constructor; every field starts at its default, null for the string and list and 0 for
     * the counts.
     */
    public Paper() {
    }

    protected Paper(Parcel in) {
        this.paper_id = in.readString();
        this.min_barcode_count = in.readInt();
        this.max_barcode_count = in.readInt();
        this.min_take_photo_count = in.readInt();
        this.max_take_photo_count = in.readInt();
        this.min_picker_photo_count = in.readInt();
        this.max_picker_photo_count = in.readInt();
        this.question_count = in.readInt();
        // createTypedArrayList reads the count written above and builds each element with
        // Question.CREATOR; a list written as null comes back as null, and an empty one comes back
        // as an empty ArrayList.
        this.questions = in.createTypedArrayList(Question.CREATOR);
    }

    /**
     * Android finds this static CREATOR field by name when unparceling, so it must stay public
     * static final; the actual construction is done by PaperCreator.
     */
    public static final Creator<Paper> CREATOR = new PaperCreator();

    @Override
    public String toString() {
        return "Paper{" +
                "paper_id='" + paper_id + '\'' +
                ", min_barcode_count=" + min_barcode_count +
                ", max_barcode_count=" + max_barcode_count +
                ", min_take_photo_count=" + min_take_photo_count +
                ", max_take_photo_count=" + max_take_photo_count +
                ", min_picker_photo_count=" + min_picker_photo_count +
                ", max_picker_photo_count=" + max_picker_photo_count +
                ", question_count=" + question_count +
                ", questions=" + questions +
                '}';
    }
}
