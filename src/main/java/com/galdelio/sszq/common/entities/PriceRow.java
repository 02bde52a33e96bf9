/*
 * Holds one row of a price table. It stores product details (name, SKU code, spec, category,
 * brand, volume, unit, quantity, package), flags for new, existing, valid and scanned, a list of
 * TableCell cells, an answered flag, activity and question ids, and a descriptor. Gson fills
 * price_row_id from JSON "_id", LitePal stores the row, and Android passes it as a Parcelable.
 * Unlike Paper, Poi and PriceContent, its parcel form starts with the LitePal row id, so an
 * unparcelled copy reports the same getId. writeToParcel and the protected Parcel constructor must
 * keep the same field order, and CREATOR ties that constructor to Android's unparcelling.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class PriceRow extends DataSupport implements Parcelable {
    /**
     * String constants "priceRow" and "priceRowId". Nothing in this class uses them.
     */
    public static final String PRICE_ROW = "priceRow";
    public static final String PRICE_ROW_ID = "priceRowId";

    /**
     * Gson maps JSON "_id" onto price_row_id, which is separate from the LitePal row id returned
     * by getId.
     */
    @SerializedName("_id")
    private String price_row_id;//价格行id
    /**
     * Empty by default. A null list written to a parcel reads back as null.
     */
    private List<String> filter_types = new ArrayList<String>();//筛选类型
    private String goods_name;//商品名称
    private String sku_code;//商品编码
    private String goods_spec;//规格
    private String goods_category;//品类
    private String goods_brand;//品牌
    private String goods_volume;//容量
    private String goods_unit;//零售单位
    private String goods_quantity;//件量
    private String goods_package;//包装
    /**
     * Four plain boolean flags, each parcelled as one byte.
     */
    private boolean is_new;//新品
    private boolean is_exist;//已有
    private boolean is_valid;//是否有效
    private boolean is_scan;//是否扫码
    /**
     * Parcelled through TableCell.CREATOR, which keeps the cells in list order.
     */
    private List<TableCell> cells = new ArrayList<TableCell>();//单元格
    /**
     * No SerializedName is given, so Gson uses the JSON key isAnswer. Its accessors are isAnswer
     * and setAnswer.
     */
    private boolean isAnswer;
    private String activity_id;//活动id
    private String question_id;//问题id
    private  String  descriptor;

    public PriceRow() {
    }


    /**
     * Returns LitePal's row id. writeToParcel sends it first, and the Parcel constructor restores
     * it through assignBaseObjId.
     */
    public long getId() {
        return getBaseObjId();
    }

    public String getPrice_row_id() {
        return price_row_id;
    }

    public void setPrice_row_id(String price_row_id) {
        this.price_row_id = price_row_id;
    }

    public List<String> getFilter_types() {
        return filter_types;
    }

    public void setFilter_types(List<String> filter_types) {
        this.filter_types = filter_types;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public String getSku_code() {
        return sku_code;
    }

    public void setSku_code(String sku_code) {
        this.sku_code = sku_code;
    }

    public String getGoods_spec() {
        return goods_spec;
    }

    public void setGoods_spec(String goods_spec) {
        this.goods_spec = goods_spec;
    }

    public String getGoods_category() {
        return goods_category;
    }

    public void setGoods_category(String goods_category) {
        this.goods_category = goods_category;
    }

    public String getGoods_brand() {
        return goods_brand;
    }

    public void setGoods_brand(String goods_brand) {
        this.goods_brand = goods_brand;
    }

    public String getGoods_volume() {
        return goods_volume;
    }

    public void setGoods_volume(String goods_volume) {
        this.goods_volume = goods_volume;
    }

    public String getGoods_unit() {
        return goods_unit;
    }

    public void setGoods_unit(String goods_unit) {
        this.goods_unit = goods_unit;
    }

    public String getGoods_quantity() {
        return goods_quantity;
    }

    public void setGoods_quantity(String goods_quantity) {
        this.goods_quantity = goods_quantity;
    }

    public String getGoods_package() {
        return goods_package;
    }

    public void setGoods_package(String goods_package) {
        this.goods_package = goods_package;
    }

    public boolean is_new() {
        return is_new;
    }

    public void setIs_new(boolean is_new) {
        this.is_new = is_new;
    }

    public boolean is_exist() {
        return is_exist;
    }

    public void setIs_exist(boolean is_exist) {
        this.is_exist = is_exist;
    }

    public boolean is_valid() {
        return is_valid;
    }

    public void setIs_valid(boolean is_valid) {
        this.is_valid = is_valid;
    }

    public boolean is_scan() {
        return is_scan;
    }

    public void setIs_scan(boolean is_scan) {
        this.is_scan = is_scan;
    }

    public List<TableCell> getCells() {
        return cells;
    }

    public void setCells(List<TableCell> cells) {
        this.cells = cells;
    }

    public boolean isAnswer() {
        return isAnswer;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public void setAnswer(boolean answer) {
        isAnswer = answer;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match PriceRow(Parcel) field for field. A new field has to be added at the
     * same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The row id goes first, as a long, so the rebuilt row returns the same value from getId.
        dest.writeLong(getId());
        dest.writeString(this.price_row_id);
        dest.writeStringList(this.filter_types);
        dest.writeString(this.goods_name);
        dest.writeString(this.sku_code);
        dest.writeString(this.goods_spec);
        dest.writeString(this.goods_category);
        dest.writeString(this.goods_brand);
        dest.writeString(this.goods_volume);
        dest.writeString(this.goods_unit);
        dest.writeString(this.goods_quantity);
        dest.writeString(this.goods_package);
        dest.writeByte(this.is_new ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_exist ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_valid ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_scan ? (byte) 1 : (byte) 0);
        // Runs each TableCell's writeToParcel in list order. A null list is written as length -1.
        dest.writeTypedList(this.cells);
        dest.writeByte(this.isAnswer ? (byte) 1 : (byte) 0);
        dest.writeString(this.activity_id);
        dest.writeString(this.question_id);
        dest.writeString(this.descriptor);
    }

    /**
     * Rebuilds a PriceRow in the exact order writeToParcel used, starting with the row id.
     */
    protected PriceRow(Parcel in) {
        // Reads the leading long and hands it to LitePal's assignBaseObjId as an int. For example,
        // a row saved with id 42 comes back with getId returning 42.
        assignBaseObjId((int) in.readLong());
        this.price_row_id = in.readString();
        this.filter_types = in.createStringArrayList();
        this.goods_name = in.readString();
        this.sku_code = in.readString();
        this.goods_spec = in.readString();
        this.goods_category = in.readString();
        this.goods_brand = in.readString();
        this.goods_volume = in.readString();
        this.goods_unit = in.readString();
        this.goods_quantity = in.readString();
        this.goods_package = in.readString();
        this.is_new = in.readByte() != 0;
        this.is_exist = in.readByte() != 0;
        this.is_valid = in.readByte() != 0;
        this.is_scan = in.readByte() != 0;
        // TableCell.CREATOR rebuilds each cell. A cells list written as null reads back as null.
        this.cells = in.createTypedArrayList(TableCell.CREATOR);
        // Any nonzero byte reads as true.
        this.isAnswer = in.readByte() != 0;
        this.activity_id = in.readString();
        this.question_id = in.readString();
        this.descriptor = in.readString();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild PriceRow objects and arrays from
     * parcels.
     */
    public static final Parcelable.Creator<PriceRow> CREATOR = new Parcelable.Creator<PriceRow>() {
        @Override
        public PriceRow createFromParcel(Parcel source) {
            return new PriceRow(source);
        }

        @Override
        public PriceRow[] newArray(int size) {
            return new PriceRow[size];
        }
    };

    /**
     * Prints every field except the LitePal row id. Booleans print as true or false, and lists
     * print through their elements' toString.
     */
    @Override
    public String toString() {
        return "PriceRow{" +
                ", price_row_id='" + price_row_id + '\'' +
                ", filter_types=" + filter_types +
                ", goods_name='" + goods_name + '\'' +
                ", sku_code='" + sku_code + '\'' +
                ", goods_spec='" + goods_spec + '\'' +
                ", goods_category='" + goods_category + '\'' +
                ", goods_brand='" + goods_brand + '\'' +
                ", goods_volume='" + goods_volume + '\'' +
                ", goods_unit='" + goods_unit + '\'' +
                ", goods_quantity='" + goods_quantity + '\'' +
                ", goods_package='" + goods_package + '\'' +
                ", is_new=" + is_new +
                ", is_exist=" + is_exist +
                ", is_valid=" + is_valid +
                ", is_scan=" + is_scan +
                ", cells=" + cells +
                ", isAnswer=" + isAnswer +
                ", activity_id='" + activity_id + '\'' +
                ", question_id='" + question_id + '\'' +
                ", descriptor='" + descriptor + '\'' +
                '}';
    }
}
