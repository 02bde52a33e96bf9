/*
 * Represents one row of a table answer: a row id, a name, its cells, flags for existence and
 * answered state, two class labels, and activity and question ids. It is stored with LitePal,
 * filled from JSON through Gson, and flattened to a Parcel, with TableCell's CREATOR handling the
 * cells. The constructor that takes a Parcel must read fields in the order writeToParcel writes
 * them.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class TableRow extends DataSupport implements Parcelable {

    /**
     * Gson fills this from the JSON key _id, so the field name itself does not have to match the
     * payload.
     */
    @SerializedName("_id")
    private String row_id;
    private String first_name;
    private List<TableCell> cells = new ArrayList<>();
    private boolean is_exist;
    //自定义表格，行的第一列分类
    private String first_class;
    //自定义表格，行的第二列分类
    private String second_class;
    //自定义表格，行是否已经回答
    private boolean isAnswer;


    private String activity_id;

    private String question_id;

    /**
     * LitePal does not store this public flag, and writeToParcel skips it too. It lives only in
     * memory and comes back false after a database load or a Parcel round trip.
     */
    @Column(ignore = true)
    public boolean isChange;


    /**
     * Returns LitePal's id for this row's record, not row_id, which Gson maps from _id.
     */
    public long getId() {
        return getBaseObjId();
    }


    public String getRow_id() {
        return row_id;
    }

    public void setRow_id(String row_id) {
        this.row_id = row_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public List<TableCell> getCells() {
        return cells;
    }

    public void setCells(List<TableCell> cells) {
        this.cells = cells;
    }

    public boolean is_exist() {
        return is_exist;
    }

    public void setIs_exist(boolean is_exist) {
        this.is_exist = is_exist;
    }

    public String getFirst_class() {
        return first_class;
    }

    public void setFirst_class(String first_class) {
        this.first_class = first_class;
    }

    public String getSecond_class() {
        return second_class;
    }

    public void setSecond_class(String second_class) {
        this.second_class = second_class;
    }

    public boolean isAnswer() {
        return isAnswer;
    }

    public void setAnswer(boolean answer) {
        isAnswer = answer;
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
        dest.writeString(this.row_id);
        dest.writeString(this.first_name);
        dest.writeTypedList(this.cells);
        // Booleans go out as one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte(this.is_exist ? (byte) 1 : (byte) 0);
        dest.writeString(this.first_class);
        dest.writeString(this.second_class);
        dest.writeByte(this.isAnswer ? (byte) 1 : (byte) 0);
        dest.writeString(this.activity_id);
        dest.writeString(this.question_id);
    }

    public TableRow() {
    }

    /**
     * Reads in write order: row_id, first_name, cells, is_exist, the two class labels, isAnswer,
     * then the two ids. isChange is not read and stays false.
     */
    protected TableRow(Parcel in) {
        this.row_id = in.readString();
        this.first_name = in.readString();
        this.cells = in.createTypedArrayList(TableCell.CREATOR);
        this.is_exist = in.readByte() != 0;
        this.first_class = in.readString();
        this.second_class = in.readString();
        this.isAnswer = in.readByte() != 0;
        this.activity_id = in.readString();
        this.question_id = in.readString();
    }

    public static final Parcelable.Creator<TableRow> CREATOR = new Parcelable.Creator<TableRow>() {
        @Override
        public TableRow createFromParcel(Parcel source) {
            return new TableRow(source);
        }

        @Override
        public TableRow[] newArray(int size) {
            return new TableRow[size];
        }
    };

    /**
     * Includes the whole cells list, so the output grows with the number of cells.
     */
    @Override
    public String toString() {
        return "TableRow{" +
                "row_id='" + row_id + '\'' +
                ", first_name='" + first_name + '\'' +
                ", cells=" + cells +
                ", is_exist=" + is_exist +
                ", first_class='" + first_class + '\'' +
                ", second_class='" + second_class + '\'' +
                ", isAnswer=" + isAnswer +
                ", activity_id='" + activity_id + '\'' +
                ", question_id='" + question_id + '\'' +
                '}';
    }
}
