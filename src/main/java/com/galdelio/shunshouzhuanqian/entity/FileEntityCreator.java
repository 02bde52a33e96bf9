/*
 * Parcelable.Creator for FileEntity that rebuilds each object through the protected
 * FileEntity(Parcel) constructor and allocates typed arrays.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class FileEntityCreator implements Parcelable.Creator<FileEntity> {
    @Override
    public FileEntity createFromParcel(Parcel source) {
        return new FileEntity(source);
    }

    @Override
    public FileEntity[] newArray(int size) {
        return new FileEntity[size];
    }
}
