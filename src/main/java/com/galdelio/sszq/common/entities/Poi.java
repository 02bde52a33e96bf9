/*
 * Holds a terminal (终端) record that Gson fills from JSON, LitePal stores, and Android passes
 * between components as a Parcelable. Besides its ids, name, address and region code, it keeps a
 * list of Double coordinates, a nested City, a sale status, a list of header photo strings, a
 * contact name and phone, and a size description. writeToParcel and the protected Parcel
 * constructor pair up field by field in one fixed order, and CREATOR links that constructor to
 * Android's unparcelling. toString prints every field.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 终端信息
 */
public class Poi extends DataSupport implements Parcelable {
    /**
     * Plain string constants. Nothing in this class reads them.
     */
    public static final String POI_NAME = "poi_name";
    public static final String POIS = "pois";

    /**
     * Gson maps JSON "_id" to p_id, which is a separate field from poi_id below. Unlike Paper, Poi
     * has no getId accessor for its LitePal row id.
     */
    @SerializedName("_id")
    private String p_id;//终端id
    private String library_type;//库类型
    private String poi_id;//各类型id
    private String name;//终端名称
    private String address;//地址
    private String adcode;//区域
    /**
     * Coordinates as a list of Doubles, empty by default. The class imposes no length or order on
     * them.
     */
    private List<Double> location = new ArrayList<Double>();//经纬度
    /**
     * Parcelled as a nested Parcelable through writeParcelable and readParcelable.
     */
    private City city;
    private String sale_status;//出售状态
    private List<String> header_photos = new ArrayList<String>();//门头照
    private String contact_name;//联系人名称
    private String contact_phone;//联系电话
    private String size_description;//面积描述

    public Poi() {
    }

    public String getP_id() {
        return p_id;
    }

    public void setP_id(String p_id) {
        this.p_id = p_id;
    }

    public String getLibrary_type() {
        return library_type;
    }

    public void setLibrary_type(String library_type) {
        this.library_type = library_type;
    }

    public String getPoi_id() {
        return poi_id;
    }

    public void setPoi_id(String poi_id) {
        this.poi_id = poi_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAdcode() {
        return adcode;
    }

    public void setAdcode(String adcode) {
        this.adcode = adcode;
    }

    public List<Double> getLocation() {
        return location;
    }

    public void setLocation(List<Double> location) {
        this.location = location;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public String getSale_status() {
        return sale_status;
    }

    public void setSale_status(String sale_status) {
        this.sale_status = sale_status;
    }

    public List<String> getHeader_photos() {
        return header_photos;
    }

    public void setHeader_photos(List<String> header_photos) {
        this.header_photos = header_photos;
    }

    public String getContact_name() {
        return contact_name;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public String getContact_phone() {
        return contact_phone;
    }

    public void setContact_phone(String contact_phone) {
        this.contact_phone = contact_phone;
    }

    public String getSize_description() {
        return size_description;
    }

    public void setSize_description(String size_description) {
        this.size_description = size_description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must mirror Poi(Parcel). Each field is written once, in declaration order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.p_id);
        dest.writeString(this.library_type);
        dest.writeString(this.poi_id);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.adcode);
        // writeList writes each element with a type tag. A null list is written as length -1.
        dest.writeList(this.location);
        // writeParcelable stores City's class name before its contents. A null city is written as
        // a null marker and reads back as null.
        dest.writeParcelable(this.city, flags);
        dest.writeString(this.sale_status);
        dest.writeStringList(this.header_photos);
        dest.writeString(this.contact_name);
        dest.writeString(this.contact_phone);
        dest.writeString(this.size_description);
    }

    /**
     * Rebuilds a Poi from writeToParcel output, reading fields in exactly the order they were
     * written.
     */
    protected Poi(Parcel in) {
        this.p_id = in.readString();
        this.library_type = in.readString();
        this.poi_id = in.readString();
        this.name = in.readString();
        this.address = in.readString();
        this.adcode = in.readString();
        // readList appends into the list it is given rather than creating one, so a fresh list is
        // needed here. As a result, a location written as null (length -1) comes back as this
        // empty list.
        this.location = new ArrayList<Double>();
        in.readList(this.location, Double.class.getClassLoader());
        // City's class loader lets readParcelable resolve the class name that writeParcelable
        // stored.
        this.city = in.readParcelable(City.class.getClassLoader());
        this.sale_status = in.readString();
        // Unlike location, a header_photos list written as null reads back as null.
        this.header_photos = in.createStringArrayList();
        this.contact_name = in.readString();
        this.contact_phone = in.readString();
        this.size_description = in.readString();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild Poi objects and Poi arrays from
     * parcels.
     */
    public static final Parcelable.Creator<Poi> CREATOR = new Parcelable.Creator<Poi>() {
        @Override
        public Poi createFromParcel(Parcel source) {
            return new Poi(source);
        }

        @Override
        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };

    /**
     * Prints every field, using the list's and City's own toString. A null string appears inside
     * the quotes, so a null name prints as name='null'.
     */
    @Override
    public String toString() {
        return "Poi{" +
                "p_id='" + p_id + '\'' +
                ", library_type='" + library_type + '\'' +
                ", poi_id='" + poi_id + '\'' +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", adcode='" + adcode + '\'' +
                ", location=" + location +
                ", city=" + city +
                ", sale_status='" + sale_status + '\'' +
                ", header_photos=" + header_photos +
                ", contact_name='" + contact_name + '\'' +
                ", contact_phone='" + contact_phone + '\'' +
                ", size_description='" + size_description + '\'' +
                '}';
    }
}
