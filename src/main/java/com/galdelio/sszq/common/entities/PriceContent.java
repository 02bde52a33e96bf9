/*
 * Holds the content of a price table: its rows, its column definitions, class display names, a
 * flag allowing manual row creation, and an examine type. LitePal stores it, and it travels as a
 * Parcelable whose writeToParcel and protected Parcel constructor share one field order, with
 * CREATOR calling that constructor. Rows and column definitions are parcelled through
 * PriceRow.CREATOR and ColumnDefine.CREATOR. Each element class must therefore read back exactly
 * what it writes.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 价格表内容
 */
public class PriceContent extends DataSupport implements Parcelable {
    /**
     * Empty by default. PriceRow writes its own LitePal row id into the parcel, so each row keeps
     * its id across a parcel trip.
     */
    private List<PriceRow> rows = new ArrayList<PriceRow>();//表格行
    private List<ColumnDefine> column_defines = new ArrayList<ColumnDefine>();//列定义
    private List<String> class_display_names = new ArrayList<String>();//分类显示名称
    private boolean allow_manual_create_row;//是否允许手动添加行
    private String examine_type;//检查类型

    public PriceContent() {
    }


    /**
     * Returns LitePal's row id. This id is not written to the parcel, so a PriceContent rebuilt
     * from one does not carry the saved id.
     */
    public long getId() {
        return getBaseObjId();
    }

    public List<PriceRow> getRows() {
        return rows;
    }

    public void setRows(List<PriceRow> rows) {
        this.rows = rows;
    }

    public List<ColumnDefine> getColumn_defines() {
        return column_defines;
    }

    public void setColumn_defines(List<ColumnDefine> column_defines) {
        this.column_defines = column_defines;
    }

    public List<String> getClass_display_names() {
        return class_display_names;
    }

    public void setClass_display_names(List<String> class_display_names) {
        this.class_display_names = class_display_names;
    }

    public boolean isAllow_manual_create_row() {
        return allow_manual_create_row;
    }

    public void setAllow_manual_create_row(boolean allow_manual_create_row) {
        this.allow_manual_create_row = allow_manual_create_row;
    }

    public String getExamine_type() {
        return examine_type;
    }

    public void setExamine_type(String examine_type) {
        this.examine_type = examine_type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must follow the same order the Parcel constructor reads. Either list written as null gets
     * length -1 and reads back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.rows);
        dest.writeTypedList(this.column_defines);
        dest.writeStringList(this.class_display_names);
        dest.writeByte(this.allow_manual_create_row ? (byte) 1 : (byte) 0);
        dest.writeString(this.examine_type);
    }

    /**
     * Reads in write order. Any mismatch would feed column data into the rows list or the flag
     * byte into the wrong field.
     */
    protected PriceContent(Parcel in) {
        this.rows = in.createTypedArrayList(PriceRow.CREATOR);
        this.column_defines = in.createTypedArrayList(ColumnDefine.CREATOR);
        this.class_display_names = in.createStringArrayList();
        // Any nonzero byte reads as true.
        this.allow_manual_create_row = in.readByte() != 0;
        this.examine_type = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild PriceContent objects and arrays from parcels.
     */
    public static final Parcelable.Creator<PriceContent> CREATOR = new Parcelable.Creator<PriceContent>() {
        @Override
        public PriceContent createFromParcel(Parcel source) {
            return new PriceContent(source);
        }

        @Override
        public PriceContent[] newArray(int size) {
            return new PriceContent[size];
        }
    };

    /**
     * Rows and column definitions print through each element's own toString. The LitePal row id is
     * not included.
     */
    @Override
    public String toString() {
        return "PriceContent{" +
                "rows=" + rows +
                ", column_defines=" + column_defines +
                ", class_display_names=" + class_display_names +
                ", allow_manual_create_row=" + allow_manual_create_row +
                ", examine_type='" + examine_type + '\'' +
                '}';
    }
}
