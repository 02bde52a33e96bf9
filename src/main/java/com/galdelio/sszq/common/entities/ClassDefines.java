/*
 * Pairs one first_class string with a list of second_classes strings. The pair is stored through
 * LitePal and passed between components as a Parcelable. writeToParcel and the Parcel constructor
 * move the two fields in the same order.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class ClassDefines extends DataSupport implements Parcelable {
    private String first_class;
    /**
     * Starts empty, but a parcel that carried a null list restores it as null, so readers cannot
     * assume the list is non-null.
     */
    private List<String> second_classes = new ArrayList<>();

    public ClassDefines() {
    }

    protected ClassDefines(Parcel in) {
        first_class = in.readString();
        second_classes = in.createStringArrayList();
    }

    public static final Creator<ClassDefines> CREATOR = new Creator<ClassDefines>() {
        @Override
        public ClassDefines createFromParcel(Parcel in) {
            return new ClassDefines(in);
        }

        @Override
        public ClassDefines[] newArray(int size) {
            return new ClassDefines[size];
        }
    };

    public String getFirst_class() {
        return first_class;
    }

    public void setFirst_class(String first_class) {
        this.first_class = first_class;
    }

    public List<String> getSecond_classes() {
        return second_classes;
    }

    public void setSecond_classes(List<String> second_classes) {
        this.second_classes = second_classes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The string goes first and the list second, and the Parcel constructor relies on this
        // order.
        dest.writeString(first_class);
        dest.writeStringList(second_classes);
    }

    @Override
    public String toString() {
        return "ClassDefines{" +
                "first_class='" + first_class + '\'' +
                ", second_classes=" + second_classes +
                '}';
    }
}
