/*
 * Describes one goods line in an order: its backend id, filter types, descriptive goods fields, a
 * price held in fen, a count, and the activity and question ids it belongs to. Gson fills
 * order_row_id from the JSON key _id, and LitePal's DataSupport stores the row locally. Parcelable
 * carries the row between components, which is how OrderContent rebuilds its rows list. The
 * display-only isTitle and positionType are marked ignore for LitePal and are not parceled either,
 * so they are false and 0 in a loaded or parceled copy.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * Values come in from JSON, the database or a Parcel; getPrice is the only getter that changes a
 * value on the way out.
 */
public class OrderRow extends DataSupport implements Parcelable {
    public static final String ORDER_ROWS = "orderRows";
    /**
     * 后台传来的id
     */
    @SerializedName("_id")
    private String order_row_id;
    /**
     * 筛选类型列表
     */
    private List<String> filter_types = new ArrayList<>();
    /**
     * 商品名称
     */
    private String goods_name;
    /**
     * 规格
     */
    private String goods_spec;
    /**
     * 商品种类
     */
    private String goods_category;
    /**
     * 商品品牌
     */
    private String goods_brand;
    /**
     * 容量
     */
    private String goods_volume;
    /**
     * 单位
     */
    private String goods_unit;
    /**
     * 包装
     */
    private String goods_package;
    /**
     * 价格，单位：分。
     * 取值时将单位分转换为元.
     */
    private int price;
    /**
     * 数量
     */
    private int count;
    /**
     * 任务id
     */
    private String activity_id;
    /**
     * 题目id
     */
    private String question_id;
    /**
     * 商品类别简称
     */
    private String goods_name_brief;
    /**
     * 商品图片路径
     */
    private String goods_image;

    /**
     * 是否是展示的分类的标题
     */
    @Column(ignore = true)
    public boolean isTitle;
    /**
     * 位置类型（配合isTitle一起使用）
     */
    @Column(ignore = true)
    public int positionType;

    /**
     * No-arg constructor, needed alongside the Parcel constructor since Java then generates no
     * default one.
     */
    public OrderRow() {
    }

    /**
     * Returns the id LitePal keeps for this row via getBaseObjId, separate from the backend
     * order_row_id.
     */
    public long getId() {
        return getBaseObjId();
    }

    public String getOrder_row_id() {
        return order_row_id;
    }

    public void setOrder_row_id(String order_row_id) {
        this.order_row_id = order_row_id;
    }

    /**
     * Returns the live list, so edits through it change this row.
     */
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

    public String getGoods_package() {
        return goods_package;
    }

    public void setGoods_package(String goods_package) {
        this.goods_package = goods_package;
    }

    /**
     * Converts the stored fen to yuan with two decimals. The division runs in float, then
     * String.format rounds to two places and parseDouble reads the result back, which drops float
     * noise. For example, price 1999 gives 19.99f, formatted as 19.99 and returned as the double
     * 19.99. Locale.US keeps the decimal separator a dot, which parseDouble requires; a comma
     * locale would make it throw NumberFormatException.
     */
    public double getPrice() {
        return Double.parseDouble(String.format(Locale.US, "%.2f", price / 100.00f));
    }

    /**
     * Takes fen while getPrice returns yuan, so a value read from getPrice must be multiplied by
     * 100 and made an int before it is set back; for example, 19.99 becomes 1999.
     */
    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * Count as stored; no line total is computed here, and OrderContent's total_price is set
     * separately.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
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

    public String getGoods_name_brief() {
        return goods_name_brief;
    }

    public void setGoods_name_brief(String goods_name_brief) {
        this.goods_name_brief = goods_name_brief;
    }

    public String getGoods_image() {
        return goods_image;
    }

    public void setGoods_image(String goods_image) {
        this.goods_image = goods_image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.order_row_id);
        dest.writeStringList(this.filter_types);
        dest.writeString(this.goods_name);
        dest.writeString(this.goods_spec);
        dest.writeString(this.goods_category);
        dest.writeString(this.goods_brand);
        dest.writeString(this.goods_volume);
        dest.writeString(this.goods_unit);
        dest.writeString(this.goods_package);
        dest.writeInt(this.price);
        dest.writeInt(this.count);
        dest.writeString(this.activity_id);
        dest.writeString(this.question_id);
        dest.writeString(this.goods_name_brief);
        dest.writeString(this.goods_image);
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; a new field has to be added at
     * the same position on both sides.
     */
    protected OrderRow(Parcel in) {
        this.order_row_id = in.readString();
        this.filter_types = in.createStringArrayList();
        this.goods_name = in.readString();
        this.goods_spec = in.readString();
        this.goods_category = in.readString();
        this.goods_brand = in.readString();
        this.goods_volume = in.readString();
        this.goods_unit = in.readString();
        this.goods_package = in.readString();
        // price is restored in fen, so getPrice on the copy gives the same yuan value as on the
        // original.
        this.price = in.readInt();
        this.count = in.readInt();
        this.activity_id = in.readString();
        this.question_id = in.readString();
        this.goods_name_brief = in.readString();
        this.goods_image = in.readString();
    }

    /**
     * Used by OrderContent's Parcel constructor to rebuild its typed rows list.
     */
    public static final Parcelable.Creator<OrderRow> CREATOR = new Parcelable.Creator<OrderRow>() {
        @Override
        public OrderRow createFromParcel(Parcel source) {
            return new OrderRow(source);
        }

        @Override
        public OrderRow[] newArray(int size) {
            return new OrderRow[size];
        }
    };

    /**
     * Prints price in fen as stored, not the yuan value from getPrice; for example, price 1999
     * prints as price=1999.
     */
    @Override
    public String toString() {
        return "OrderRow{" +
                "order_row_id='" + order_row_id + '\'' +
                ", filter_types=" + filter_types +
                ", goods_name='" + goods_name + '\'' +
                ", goods_spec='" + goods_spec + '\'' +
                ", goods_category='" + goods_category + '\'' +
                ", goods_brand='" + goods_brand + '\'' +
                ", goods_volume='" + goods_volume + '\'' +
                ", goods_unit='" + goods_unit + '\'' +
                ", goods_package='" + goods_package + '\'' +
                ", price=" + price +
                ", count=" + count +
                ", activity_id='" + activity_id + '\'' +
                ", question_id='" + question_id + '\'' +
                ", goods_name_brief='" + goods_name_brief + '\'' +
                ", goods_image='" + goods_image + '\'' +
                '}';
    }
}
