/*
 * Holds one order: its goods rows, a signature photo, a salesman remark, category display names
 * and a total price. It extends LitePal's DataSupport so it can be stored locally, and it exposes
 * the stored record id through getId. As a Parcelable, writeToParcel writes the five fields in a
 * fixed order that the Parcel constructor reads back. The constructor rebuilds rows through
 * OrderRow.CREATOR and the signature with the TakePhotoObject class loader. total_price is stored
 * as given and is not derived from the rows.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class OrderContent extends DataSupport implements Parcelable {
    public static final String ORDER_SALESMAN_REMARK = "orderSalesmanRemark";
    public static final String SIGNATURE_KEY = "signatureKey";

    /**
     * 订单内容
     */
    private List<OrderRow> rows = new ArrayList<>();
    /**
     * 签名
     */
    private TakePhotoObject order_signature;
    /**
     * 业务员 remark
     */
    private String order_salesman_remark;
    /**
     * 分类
     */
    private List<String> class_display_names = new ArrayList<>();
    /**
     * 总价
     */
    private double total_price;

    /**
     * No-arg constructor, kept alongside the Parcel constructor because Java then generates no
     * default one.
     */
    public OrderContent() {

    }

    /**
     * Returns the id LitePal keeps for this record via getBaseObjId.
     */
    public long getId() {
        return getBaseObjId();
    }

    /**
     * Returns the list itself, not a copy, so adding rows through it changes this order.
     */
    public List<OrderRow> getRows() {
        return rows;
    }

    public void setRows(List<OrderRow> rows) {
        this.rows = rows;
    }

    public TakePhotoObject getOrder_signature() {
        return order_signature;
    }

    public void setOrder_signature(TakePhotoObject order_signature) {
        this.order_signature = order_signature;
    }

    public String getOrder_salesman_remark() {
        return order_salesman_remark;
    }

    public void setOrder_salesman_remark(String order_salesman_remark) {
        this.order_salesman_remark = order_salesman_remark;
    }

    public List<String> getClass_display_names() {
        return class_display_names;
    }

    public void setClass_display_names(List<String> class_display_names) {
        this.class_display_names = class_display_names;
    }

    public double getTotal_price() {
        return total_price;
    }

    public void setTotal_price(double total_price) {
        this.total_price = total_price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor. writeTypedList and
        // writeStringList write a null list as a null marker, so a null rows or
        // class_display_names comes back null, not empty.
        dest.writeTypedList(this.rows);
        dest.writeParcelable(this.order_signature, flags);
        dest.writeString(this.order_salesman_remark);
        dest.writeStringList(this.class_display_names);
        dest.writeDouble(this.total_price);
    }

    protected OrderContent(Parcel in) {
        this.rows = in.createTypedArrayList(OrderRow.CREATOR);
        // The TakePhotoObject class loader is passed so the signature's class can be found while
        // unparceling.
        this.order_signature = in.readParcelable(TakePhotoObject.class.getClassLoader());
        this.order_salesman_remark = in.readString();
        this.class_display_names = in.createStringArrayList();
        // total_price is read last because it is written last.
        this.total_price = in.readDouble();
    }

    public static final Parcelable.Creator<OrderContent> CREATOR = new Parcelable.Creator<OrderContent>() {
        @Override
        public OrderContent createFromParcel(Parcel source) {
            return new OrderContent(source);
        }

        @Override
        public OrderContent[] newArray(int size) {
            return new OrderContent[size];
        }
    };

    @Override
    public String toString() {
        return "OrderContent{" +
                "rows=" + rows +
                ", order_signature=" + order_signature +
                ", order_salesman_remark='" + order_salesman_remark + '\'' +
                ", class_display_names=" + class_display_names +
                ", total_price=" + total_price +
                '}';
    }
}
