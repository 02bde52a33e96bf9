/*
 * Package-private factory behind TableColumnDefine.CREATOR; it creates instances through the
 * Parcel constructor and allocates arrays of the requested size.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class TableColumnDefineCreator implements Parcelable.Creator<TableColumnDefine> {
    @Override
    public TableColumnDefine createFromParcel(Parcel source) {
        return new TableColumnDefine(source);
    }

    @Override
    public TableColumnDefine[] newArray(int size) {
        return new TableColumnDefine[size];
    }
}
