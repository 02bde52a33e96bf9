/*
 * Parcelable.Creator for Extra that rebuilds each object through the protected Extra(Parcel)
 * constructor and allocates typed arrays.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class ExtraCreator implements Parcelable.Creator<Extra> {
    @Override
    public Extra createFromParcel(Parcel source) {
        return new Extra(source);
    }

    @Override
    public Extra[] newArray(int size) {
        return new Extra[size];
    }
}
