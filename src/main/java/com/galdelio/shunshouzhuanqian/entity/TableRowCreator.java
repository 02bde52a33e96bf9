/*
 * Package-private factory behind TableRow.CREATOR; it builds each TableRow from a Parcel and
 * allocates arrays of the requested size.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class TableRowCreator implements Parcelable.Creator<TableRow> {
    @Override
    public TableRow createFromParcel(Parcel source) {
        return new TableRow(source);
    }

    @Override
    public TableRow[] newArray(int size) {
        return new TableRow[size];
    }
}
