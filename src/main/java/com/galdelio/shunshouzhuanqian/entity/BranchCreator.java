/*
 * Parcelable.Creator for Branch that rebuilds each object through the protected Branch(Parcel)
 * constructor and allocates typed arrays.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class BranchCreator implements Parcelable.Creator<Branch> {
    @Override
    public Branch createFromParcel(Parcel source) {
        return new Branch(source);
    }

    @Override
    public Branch[] newArray(int size) {
        return new Branch[size];
    }
}
