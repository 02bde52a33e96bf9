/*
 * Package-private factory behind TableContent.CREATOR; it calls TableContent's Parcel constructor,
 * which in turn rebuilds the rows and the column definitions.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class TableContentCreator implements Parcelable.Creator<TableContent> {
    @Override
    public TableContent createFromParcel(Parcel source) {
        return new TableContent(source);
    }

    @Override
    public TableContent[] newArray(int size) {
        return new TableContent[size];
    }
}
