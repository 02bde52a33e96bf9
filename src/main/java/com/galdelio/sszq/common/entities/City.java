package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * City of a Poi. Nothing reads its content; it only travels with the Poi in a Parcel.
 */
public class City implements Parcelable {

    public City() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected City(Parcel in) {
    }

    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
        @Override
        public City createFromParcel(Parcel source) {
            return new City(source);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
