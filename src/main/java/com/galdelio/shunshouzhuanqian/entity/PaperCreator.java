/*
 * Package-private factory behind Paper.CREATOR: createFromParcel delegates to Paper's Parcel
 * constructor, and newArray allocates an array of the requested size.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class PaperCreator implements Parcelable.Creator<Paper> {
    @Override
    public Paper createFromParcel(Parcel source) {
        return new Paper(source);
    }

    @Override
    public Paper[] newArray(int size) {
        return new Paper[size];
    }
}
