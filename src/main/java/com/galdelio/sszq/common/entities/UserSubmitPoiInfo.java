/*
 * Holds a list of header photo strings and a list of Double location values. The object is stored
 * through LitePal and passed between components as a Parcel.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class UserSubmitPoiInfo extends DataSupport implements Parcelable {
    private List<String> header_photos = new ArrayList<>();
    private List<Double> location = new ArrayList<>();


    public UserSubmitPoiInfo() {
    }

    public List<Double> getLocation() {
        return location;
    }

    public void setLocation(List<Double> location) {
        this.location = location;
    }

    public List<String> getHeader_photos() {
        return header_photos;
    }

    public void setHeader_photos(List<String> header_photos) {
        this.header_photos = header_photos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel order is location first, then header_photos, which is the reverse of the
        // field declarations. The reader must follow this order, not the declaration order.
        dest.writeList(this.location);
        dest.writeStringList(this.header_photos);
    }

    protected UserSubmitPoiInfo(Parcel in) {
        // readList appends into an existing list, so a fresh ArrayList is made first, and Double's
        // class loader is passed to rebuild the boxed values.
        this.location = new ArrayList<Double>();
        in.readList(this.location, Double.class.getClassLoader());
        this.header_photos = in.createStringArrayList();
    }

    public static final Creator<UserSubmitPoiInfo> CREATOR = new Creator<UserSubmitPoiInfo>() {
        @Override
        public UserSubmitPoiInfo createFromParcel(Parcel source) {
            return new UserSubmitPoiInfo(source);
        }

        @Override
        public UserSubmitPoiInfo[] newArray(int size) {
            return new UserSubmitPoiInfo[size];
        }
    };

    @Override
    public String toString() {
        return "UserSubmitPoiInfo{" +
                "header_photos=" + header_photos +
                ", location=" + location +
                '}';
    }
}
