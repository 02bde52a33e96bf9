/*
 * Package-private factory behind RecordEntity.CREATOR; it rebuilds instances through
 * RecordEntity's Parcel constructor and allocates arrays of the requested length.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class RecordEntityCreator implements Parcelable.Creator<RecordEntity> {
    @Override
    public RecordEntity createFromParcel(Parcel source) {
        return new RecordEntity(source);
    }

    @Override
    public RecordEntity[] newArray(int size) {
        return new RecordEntity[size];
    }
}
