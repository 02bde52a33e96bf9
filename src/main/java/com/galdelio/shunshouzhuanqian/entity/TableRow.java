/*
 * Holds one table row: an identifier from the JSON "_id" key, a first name string, the row's
 * TableCell list, and two flags, the private is_exist and the public isAnswer. It is Parcelable.
 * writeToParcel writes the two strings, then the cells, then both flags as bytes. The Parcel
 * constructor, used by TableRowCreator, reads them back in that order.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TableRow implements Parcelable {


    @SerializedName("_id")
    private String row_id;
    private String first_name;
    private List<TableCell> cells;
    private boolean is_exist;
    public boolean isAnswer;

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.row_id);
        dest.writeString(this.first_name);
        dest.writeTypedList(this.cells);
        // The two flags are written as consecutive bytes, is_exist before isAnswer; reversing the
        // order on one side would swap their values on the receiving side.
        dest.writeByte(this.is_exist ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAnswer ? (byte) 1 : (byte) 0);
    }

    public TableRow() {
    }

    protected TableRow(Parcel in) {
        this.row_id = in.readString();
        this.first_name = in.readString();
        // Each cell is rebuilt through TableCell.CREATOR, which reads its whole field sequence
        // before the next cell begins.
        this.cells = in.createTypedArrayList(TableCell.CREATOR);
        this.is_exist = in.readByte() != 0;
        this.isAnswer = in.readByte() != 0;
    }

    public static final Parcelable.Creator<TableRow> CREATOR = new TableRowCreator();

    @Override
    public String toString() {
        return "TableRow{" +
                "row_id='" + row_id + '\'' +
                ", first_name='" + first_name + '\'' +
                ", cells=" + cells +
                ", is_exist=" + is_exist +
                ", isAnswer=" + isAnswer +
                '}';
    }
}
