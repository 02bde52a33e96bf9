/*
 * Holds a whole table: a title for the first column, a list of TableRow rows, a list of
 * TableColumnDefine column definitions and a public isAnswer flag. Parceling cascades down the
 * tree, with each row writing its cells and each cell writing its own lists. A single
 * writeToParcel call therefore flattens the full table, and TableContentCreator rebuilds it in the
 * same order.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TableContent implements Parcelable {


    private String first_title;

    private List<TableRow> rows;

    private List<TableColumnDefine> column_defines;

    /**
     * Public flag with no accessor; it goes through the Parcel as one byte, written after the two
     * lists.
     */
    public boolean isAnswer;

    public String getFirst_title() {
        return first_title;
    }

    public void setFirst_title(String first_title) {
        this.first_title = first_title;
    }

    public List<TableRow> getRows() {
        return rows;
    }

    public void setRows(List<TableRow> rows) {
        this.rows = rows;
    }

    public List<TableColumnDefine> getColumn_defines() {
        return column_defines;
    }

    public void setColumn_defines(List<TableColumnDefine> column_defines) {
        this.column_defines = column_defines;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.first_title);
        dest.writeTypedList(this.rows);
        dest.writeTypedList(this.column_defines);
        dest.writeByte(this.isAnswer ? (byte) 1 : (byte) 0);
    }

    public TableContent() {
    }

    protected TableContent(Parcel in) {
        this.first_title = in.readString();
        this.rows = in.createTypedArrayList(TableRow.CREATOR);
        this.column_defines = in.createTypedArrayList(TableColumnDefine.CREATOR);
        this.isAnswer = in.readByte() != 0;
    }

    public static final Parcelable.Creator<TableContent> CREATOR = new TableContentCreator();

    @Override
    public String toString() {
        return "TableContent{" +
                "first_title='" + first_title + '\'' +
                ", rows=" + rows +
                ", column_defines=" + column_defines +
                ", isAnswer=" + isAnswer +
                '}';
    }
}
