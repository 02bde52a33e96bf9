/*
 * Package-private factory behind TableCell.CREATOR; createFromParcel uses TableCell's Parcel
 * constructor, and newArray allocates a typed array of the given size.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class TableCellCreator implements Parcelable.Creator<TableCell> {
    @Override
    public TableCell createFromParcel(Parcel source) {
        return new TableCell(source);
    }

    @Override
    public TableCell[] newArray(int size) {
        return new TableCell[size];
    }
}
