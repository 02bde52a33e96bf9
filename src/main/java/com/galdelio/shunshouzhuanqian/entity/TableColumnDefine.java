/*
 * Describes one table column with a title and a unit string for numeric values. It is Parcelable:
 * writeToParcel writes the title first and then the unit. The Parcel constructor, reached through
 * TableColumnDefineCreator, reads them back in that same order.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class TableColumnDefine implements Parcelable {

    private String column_title;
    private String number_unit;

    public String getColumn_title() {
        return column_title;
    }

    public void setColumn_title(String column_title) {
        this.column_title = column_title;
    }

    public String getNumber_unit() {
        return number_unit;
    }

    public void setNumber_unit(String number_unit) {
        this.number_unit = number_unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.column_title);
        dest.writeString(this.number_unit);
    }

    public TableColumnDefine() {
    }

    /**
     * Read order must match writeToParcel; both fields are strings, so a swap gives no runtime
     * error and simply exchanges title and unit.
     */
    protected TableColumnDefine(Parcel in) {
        this.column_title = in.readString();
        this.number_unit = in.readString();
    }

    public static final Parcelable.Creator<TableColumnDefine> CREATOR = new TableColumnDefineCreator();

    @Override
    public String toString() {
        return "TableColumnDefine{" +
                "column_title='" + column_title + '\'' +
                ", number_unit='" + number_unit + '\'' +
                '}';
    }
}
