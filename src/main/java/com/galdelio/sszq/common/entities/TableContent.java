/*
 * Holds one table-style answer: a title, its rows, column and class definitions, display names for
 * the classes, and two counters. It is stored through LitePal and passed between Android
 * components as a Parcel. The Parcel constructor reads the fields back in exactly the order
 * writeToParcel writes them, so both methods must change together. Nested rows, column definitions
 * and class definitions are flattened through their own CREATOR objects.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class TableContent extends DataSupport implements Parcelable {
    private String first_title;
    /**
     * The list fields start empty rather than null, so getters return a usable list on a new
     * object. A setter can still store null, and the Parcel then carries it as a null list.
     */
    private List<TableRow> rows = new ArrayList<>();
    private List<ColumnDefine> column_defines = new ArrayList<>();
    private List<ClassDefines> class_defines = new ArrayList<>();
    private List<String> class_display_names = new ArrayList<>();
    private int answerNumber;
    private int totalNumber;

    /**
     * Returns the id LitePal keeps for this object's table row, taken from the base class rather
     * than from a field of its own.
     */
    public long getId() {
        return getBaseObjId();
    }

    public String getFirst_title() {
        return first_title;
    }

    public void setFirst_title(String first_title) {
        this.first_title = first_title;
    }

    public List<TableRow> getRows() {
        return rows;
    }

    public void setRows(List<TableRow> rows) {
        this.rows = rows;
    }

    public List<ColumnDefine> getColumn_defines() {
        return column_defines;
    }

    public void setColumn_defines(List<ColumnDefine> column_defines) {
        this.column_defines = column_defines;
    }

    public List<ClassDefines> getClass_defines() {
        return class_defines;
    }

    public void setClass_defines(List<ClassDefines> class_defines) {
        this.class_defines = class_defines;
    }

    public List<String> getClass_display_names() {
        return class_display_names;
    }

    public void setClass_display_names(List<String> class_display_names) {
        this.class_display_names = class_display_names;
    }

    public int getAnswerNumber() {
        return answerNumber;
    }

    public void setAnswerNumber(int answerNumber) {
        this.answerNumber = answerNumber;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format: the title, the three typed lists, the string list, then
        // answerNumber and totalNumber.
        dest.writeString(this.first_title);
        dest.writeTypedList(this.rows);
        dest.writeTypedList(this.column_defines);
        dest.writeTypedList(this.class_defines);
        dest.writeStringList(this.class_display_names);
        dest.writeInt(this.answerNumber);
        dest.writeInt(this.totalNumber);
    }

    public TableContent() {
    }


    public static final Creator<TableContent> CREATOR = new Creator<TableContent>() {
        @Override
        public TableContent createFromParcel(Parcel source) {
            return new TableContent(source);
        }

        @Override
        public TableContent[] newArray(int size) {
            return new TableContent[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel wrote them; any mismatch would shift every
     * later value.
     */
    protected TableContent(Parcel in) {
        this.first_title = in.readString();
        this.rows = in.createTypedArrayList(TableRow.CREATOR);
        this.column_defines = in.createTypedArrayList(ColumnDefine.CREATOR);
        this.class_defines = in.createTypedArrayList(ClassDefines.CREATOR);
        this.class_display_names = in.createStringArrayList();
        this.answerNumber = in.readInt();
        this.totalNumber = in.readInt();
    }

}
