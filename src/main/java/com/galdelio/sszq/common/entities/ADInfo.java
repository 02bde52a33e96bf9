/*
 * Carries one advertisement entry (an int index, a link target, a photo reference and two activity
 * ids) and lets it travel between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor handle the same five fields in the same order, and CREATOR is how the framework
 * rebuilds instances from that layout. Nothing in this class reads the string constants.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class ADInfo implements Parcelable {
    /**
     * Public string constants that nothing in this class reads, so their meaning rests with the
     * code that uses them.
     */
    public static final String MAP_PAGE = "map_page";
    public static final String DETAIL_PAGE = "detail_page";
    public static final String GROUP_ADS = "group_ads";
    public static final String AD_INFO = "adInfo";

    /**
     * Defaults to 0 when never set and is parceled as a plain int, so an unset index and an index
     * of 0 look the same.
     */
    private int ad_index;
    private String link_to_app_page;
    private String ad_photo;
    private String activity_id;
    private String activity_template_id;

    public int getAd_index() {
        return ad_index;
    }

    public void setAd_index(int ad_index) {
        this.ad_index = ad_index;
    }

    public String getLink_to_app_page() {
        return link_to_app_page;
    }

    public void setLink_to_app_page(String link_to_app_page) {
        this.link_to_app_page = link_to_app_page;
    }

    public String getAd_photo() {
        return ad_photo;
    }

    public void setAd_photo(String ad_photo) {
        this.ad_photo = ad_photo;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    public String getActivity_template_id() {
        return activity_template_id;
    }

    public void setActivity_template_id(String activity_template_id) {
        this.activity_template_id = activity_template_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly: strings carry no names, so
        // swapping two writeString calls would silently put values into the wrong fields.
        dest.writeInt(this.ad_index);
        dest.writeString(this.link_to_app_page);
        dest.writeString(this.ad_photo);
        dest.writeString(this.activity_id);
        dest.writeString(this.activity_template_id);
    }

    public ADInfo() {
    }

    /**
     * Reads the values back in the order they were written; a null string that was written comes
     * back as null.
     */
    protected ADInfo(Parcel in) {
        this.ad_index = in.readInt();
        this.link_to_app_page = in.readString();
        this.ad_photo = in.readString();
        this.activity_id = in.readString();
        this.activity_template_id = in.readString();
    }

    public static final Parcelable.Creator<ADInfo> CREATOR = new Parcelable.Creator<ADInfo>() {
        @Override
        public ADInfo createFromParcel(Parcel source) {
            return new ADInfo(source);
        }

        @Override
        public ADInfo[] newArray(int size) {
            return new ADInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ADInfo{" +
                "ad_index=" + ad_index +
                ", link_to_app_page='" + link_to_app_page + '\'' +
                ", ad_photo='" + ad_photo + '\'' +
                ", activity_id='" + activity_id + '\'' +
                ", activity_template_id='" + activity_template_id + '\'' +
                '}';
    }
}
