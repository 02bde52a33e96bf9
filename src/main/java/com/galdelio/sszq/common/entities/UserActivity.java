/*
 * Holds one user task as the server sends it: two papers, location data, the answer window, media,
 * payment flags, a local upload flag and three unstored list-state ints. Gson fills it by field
 * name, with the JSON keys _id and poi_id renamed. LitePal stores it as a row through DataSupport,
 * and the Parcelable methods copy it between components in one fixed field order. getFileDir
 * derives the photo folder from the type, poi name, title and id. Setters exist only for the id,
 * status, papers, training flags, answer time and place, found-poi data, update_time, submit-poi
 * info and upload flag.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdelio.sszq.common.SSZQBaseApplication;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * 用户活动（任务）. Filled by Gson from the server's "activity" objects, stored through LitePal
 * (papers are stored apart by PaperDao, keyed by activity_id) and passed between screens as a
 * Parcelable. Times named *_time without "answer" are ISO strings; start_answer_time and
 * end_answer_time are milliseconds.
 */
public class UserActivity extends DataSupport implements Parcelable {

    /**
     * Gson maps the JSON "_id" to this field. getFileDir appends it to the folder name, so two
     * activities with the same title still get separate folders.
     */
    @SerializedName("_id")
    private String activity_id;//活动id
    private String title;
    private String type;//online, offline, freshman...
    private String status;//opening, answering, redo, submit, passed, unpassed, timeout
    private String task_flag;
    private String task;//任务id
    private String description;
    private double bonus;//奖金
    private double points;//积分
    /**
     * getFileDir uses this Poi's name for offline activities only. It may be null, in which case
     * the folder name has no poi part.
     */
    private Poi poi;
    /**
     * The JSON "poi_id". The field has another name because LitePal names the column of the poi
     * association "poi_id".
     */
    @SerializedName("poi_id")
    private String poiId;
    /**
     * [lng, lat]
     */
    private List<Double> poi_location = new ArrayList<Double>();
    /**
     * Both papers travel through writeParcelable, so Paper is a Parcelable, and either one may be
     * null.
     */
    private Paper paper;
    private Paper training_paper;
    /**
     * Kept apart from whether training_paper is null; the flag and the paper each have their own
     * setter and are not synced here.
     */
    private boolean has_training_paper;
    private boolean training_paper_completed;
    /**
     * Milliseconds, unlike the time strings further down; a long field stays 0 until set.
     */
    private long start_answer_time;
    private long end_answer_time;
    /**
     * [lng, lat]
     */
    private List<Double> answer_location = new ArrayList<Double>();
    private String answer_province_name;
    private String answer_city_name;
    private String answer_district_name;
    /**
     * Area code and coordinates of a found POI, with setters so they can be filled on the device.
     * They are stored as separate lat and lng doubles, not as a [lng, lat] list like poi_location.
     */
    private String find_poi_adcode;
    private double find_poi_lat;
    private double find_poi_lng;
    private String end_time;
    private String task_plan_stop_date;
    private String permission_start_answer_time;
    private String permission_stop_answer_time;
    private String update_time;
    /**
     * Seconds; for example, 1800 is a 30-minute limit.
     */
    private int duration;//答题时限，秒
    private int grabbed_count;
    private String publish_group_logo;
    private String publish_group_name;
    /**
     * Both lists start empty on a new object. The Parcel constructor replaces them with lists
     * built by createTypedArrayList using each element type's CREATOR.
     */
    private List<TimeSchedule> time_schedules = new ArrayList<TimeSchedule>();
    private List<ResourceFile> resource_files = new ArrayList<ResourceFile>();
    private DescriptionAudio description_audio;
    private DescriptionVideo description_video;
    private PhotoQuality photo_quality;
    /**
     * Set on the device as well as read, and sent through writeParcelable, so its type is a
     * Parcelable.
     */
    private UserSubmitPoiInfo user_submit_poi_info;
    private boolean is_submit_poi;
    private boolean is_recycle;
    private boolean paid;
    private boolean redo_to_store;
    private boolean order_is_pay;
    private boolean order_is_arrival;
    //本地字段：文件是否全部上传
    private boolean uploadedAllFiles;

    /**
     * List state of the screens (route planning and selection); never stored.
     */
    @Column(ignore = true)
    public int distanceIndex;
    /**
     * Like distanceIndex, this is kept out of the LitePal table by ignore = true and also left out
     * of writeToParcel. It is therefore 0 on a copy rebuilt from a Parcel or loaded from the
     * database.
     */
    @Column(ignore = true)
    public int prevIndex;
    /**
     * The same rule applies to selectType: it lives only on the in-memory object.
     */
    @Column(ignore = true)
    public int selectType;

    public UserActivity() {
    }

    /**
     * Returns LitePal's row id, not the server activity_id.
     */
    public long getId() {
        // Only meaningful once LitePal has saved or loaded this object; a freshly built or
        // unparceled object has no row behind it.
        return getBaseObjId();
    }

    /**
     * Folder of this activity's photos under SSZQBaseApplication.PICS_DIR:
     * "<activity title>_<activity_id>", with "<poi name>_" in front for offline activities, the
     * same folder FileUploadService reads the queued photos from.
     */
    public String getFileDir() {
        // The poi prefix applies only when type is exactly "offline" and a Poi is present; an
        // offline activity without a Poi falls through to the short form. Calling equals on the
        // literal keeps a null type from throwing. With PICS_DIR "/p", poi name "Shop", title
        // "Check" and id "42", the result is "/p/Shop_Check_42".
        if ("offline".equals(type) && poi != null) {
            return SSZQBaseApplication.PICS_DIR + "/" + poi.getName() + "_" + title + "_" + activity_id;
        }
        // Gives the same parts without the poi, for example "/p/Check_42". Any null part is
        // concatenated as the text "null".
        return SSZQBaseApplication.PICS_DIR + "/" + title + "_" + activity_id;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTask_flag() {
        return task_flag;
    }

    public String getTask() {
        return task;
    }

    public String getDescription() {
        return description;
    }

    public double getBonus() {
        return bonus;
    }

    public double getPoints() {
        return points;
    }

    public Poi getPoi() {
        return poi;
    }

    public String getPoi_id() {
        return poiId;
    }

    public List<Double> getPoi_location() {
        return poi_location;
    }

    public Paper getPaper() {
        return paper;
    }

    public void setPaper(Paper paper) {
        this.paper = paper;
    }

    public Paper getTraining_paper() {
        return training_paper;
    }

    public void setTraining_paper(Paper training_paper) {
        this.training_paper = training_paper;
    }

    public boolean isHas_training_paper() {
        return has_training_paper;
    }

    public void setHas_training_paper(boolean has_training_paper) {
        this.has_training_paper = has_training_paper;
    }

    public boolean isTraining_paper_completed() {
        return training_paper_completed;
    }

    public void setTraining_paper_completed(boolean training_paper_completed) {
        this.training_paper_completed = training_paper_completed;
    }

    public long getStart_answer_time() {
        return start_answer_time;
    }

    public void setStart_answer_time(long start_answer_time) {
        this.start_answer_time = start_answer_time;
    }

    public long getEnd_answer_time() {
        return end_answer_time;
    }

    public void setEnd_answer_time(long end_answer_time) {
        this.end_answer_time = end_answer_time;
    }

    public List<Double> getAnswer_location() {
        return answer_location;
    }

    public void setAnswer_location(List<Double> answer_location) {
        this.answer_location = answer_location;
    }

    public String getAnswer_province_name() {
        return answer_province_name;
    }

    public void setAnswer_province_name(String answer_province_name) {
        this.answer_province_name = answer_province_name;
    }

    public String getAnswer_city_name() {
        return answer_city_name;
    }

    public void setAnswer_city_name(String answer_city_name) {
        this.answer_city_name = answer_city_name;
    }

    public String getAnswer_district_name() {
        return answer_district_name;
    }

    public void setAnswer_district_name(String answer_district_name) {
        this.answer_district_name = answer_district_name;
    }

    public String getFind_poi_adcode() {
        return find_poi_adcode;
    }

    public void setFind_poi_adcode(String find_poi_adcode) {
        this.find_poi_adcode = find_poi_adcode;
    }

    public double getFind_poi_lat() {
        return find_poi_lat;
    }

    public void setFind_poi_lat(double find_poi_lat) {
        this.find_poi_lat = find_poi_lat;
    }

    public double getFind_poi_lng() {
        return find_poi_lng;
    }

    public void setFind_poi_lng(double find_poi_lng) {
        this.find_poi_lng = find_poi_lng;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getTask_plan_stop_date() {
        return task_plan_stop_date;
    }

    public String getPermission_start_answer_time() {
        return permission_start_answer_time;
    }

    public String getPermission_stop_answer_time() {
        return permission_stop_answer_time;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public int getDuration() {
        return duration;
    }

    public int getGrabbed_count() {
        return grabbed_count;
    }

    public String getPublish_group_logo() {
        return publish_group_logo;
    }

    public String getPublish_group_name() {
        return publish_group_name;
    }

    public List<TimeSchedule> getTime_schedules() {
        return time_schedules;
    }

    public List<ResourceFile> getResource_files() {
        return resource_files;
    }

    public DescriptionAudio getDescription_audio() {
        return description_audio;
    }

    public DescriptionVideo getDescription_video() {
        return description_video;
    }

    public PhotoQuality getPhoto_quality() {
        return photo_quality;
    }

    public UserSubmitPoiInfo getUser_submit_poi_info() {
        return user_submit_poi_info;
    }

    public void setUser_submit_poi_info(UserSubmitPoiInfo user_submit_poi_info) {
        this.user_submit_poi_info = user_submit_poi_info;
    }

    public boolean is_submit_poi() {
        return is_submit_poi;
    }

    public void setIs_submit_poi(boolean is_submit_poi) {
        this.is_submit_poi = is_submit_poi;
    }

    public boolean is_recycle() {
        return is_recycle;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isRedo_to_store() {
        return redo_to_store;
    }

    public boolean isOrder_is_pay() {
        return order_is_pay;
    }

    public boolean isOrder_is_arrival() {
        return order_is_arrival;
    }

    public boolean isUploadedAllFiles() {
        return uploadedAllFiles;
    }

    public void setUploadedAllFiles(boolean uploadedAllFiles) {
        this.uploadedAllFiles = uploadedAllFiles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads the fields back in this same order. The LitePal row id is not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.activity_id);
        dest.writeString(this.title);
        dest.writeString(this.type);
        dest.writeString(this.status);
        dest.writeString(this.task_flag);
        dest.writeString(this.task);
        dest.writeString(this.description);
        dest.writeDouble(this.bonus);
        dest.writeDouble(this.points);
        // writeParcelable records the object's class name before its data, so a null poi is
        // written as null and read back as null. The constructor reads it with Poi's class loader.
        dest.writeParcelable(this.poi, flags);
        dest.writeString(this.poiId);
        // writeList tags each Double with its type. The constructor reads the list into a new
        // ArrayList, so a pair such as [116.4, 39.9] comes back as a separate two-element list.
        dest.writeList(this.poi_location);
        dest.writeParcelable(this.paper, flags);
        dest.writeParcelable(this.training_paper, flags);
        // Each boolean goes out as one byte, 1 for true and 0 for false; the constructor turns any
        // nonzero byte back into true.
        dest.writeByte(this.has_training_paper ? (byte) 1 : (byte) 0);
        dest.writeByte(this.training_paper_completed ? (byte) 1 : (byte) 0);
        dest.writeLong(this.start_answer_time);
        dest.writeLong(this.end_answer_time);
        dest.writeList(this.answer_location);
        dest.writeString(this.answer_province_name);
        dest.writeString(this.answer_city_name);
        dest.writeString(this.answer_district_name);
        dest.writeString(this.find_poi_adcode);
        dest.writeDouble(this.find_poi_lat);
        dest.writeDouble(this.find_poi_lng);
        dest.writeString(this.end_time);
        dest.writeString(this.task_plan_stop_date);
        dest.writeString(this.permission_start_answer_time);
        dest.writeString(this.permission_stop_answer_time);
        dest.writeString(this.update_time);
        dest.writeInt(this.duration);
        dest.writeInt(this.grabbed_count);
        dest.writeString(this.publish_group_logo);
        dest.writeString(this.publish_group_name);
        // writeTypedList writes each element through its own writeToParcel without class names.
        // The constructor must therefore use the matching CREATOR, TimeSchedule and then
        // ResourceFile, at this same point in the sequence.
        dest.writeTypedList(this.time_schedules);
        dest.writeTypedList(this.resource_files);
        dest.writeParcelable(this.description_audio, flags);
        dest.writeParcelable(this.description_video, flags);
        dest.writeParcelable(this.photo_quality, flags);
        dest.writeParcelable(this.user_submit_poi_info, flags);
        dest.writeByte(this.is_submit_poi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_recycle ? (byte) 1 : (byte) 0);
        dest.writeByte(this.paid ? (byte) 1 : (byte) 0);
        dest.writeByte(this.redo_to_store ? (byte) 1 : (byte) 0);
        dest.writeByte(this.order_is_pay ? (byte) 1 : (byte) 0);
        dest.writeByte(this.order_is_arrival ? (byte) 1 : (byte) 0);
        // uploadedAllFiles is local state, yet it is written last, so a copy keeps the upload
        // flag. Any added field has to go at the same position in both this method and the
        // constructor.
        dest.writeByte(this.uploadedAllFiles ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads exactly the sequence writeToParcel wrote. A Parcel holds no field names, so one read
     * out of turn shifts every later read.
     */
    protected UserActivity(Parcel in) {
        this.activity_id = in.readString();
        this.title = in.readString();
        this.type = in.readString();
        this.status = in.readString();
        this.task_flag = in.readString();
        this.task = in.readString();
        this.description = in.readString();
        this.bonus = in.readDouble();
        this.points = in.readDouble();
        this.poi = in.readParcelable(Poi.class.getClassLoader());
        this.poiId = in.readString();
        // readList fills a given list rather than returning one, so a list object has to exist
        // first; elements are resolved with Double's class loader.
        this.poi_location = new ArrayList<Double>();
        in.readList(this.poi_location, Double.class.getClassLoader());
        this.paper = in.readParcelable(Paper.class.getClassLoader());
        this.training_paper = in.readParcelable(Paper.class.getClassLoader());
        this.has_training_paper = in.readByte() != 0;
        this.training_paper_completed = in.readByte() != 0;
        this.start_answer_time = in.readLong();
        this.end_answer_time = in.readLong();
        this.answer_location = new ArrayList<Double>();
        in.readList(this.answer_location, Double.class.getClassLoader());
        this.answer_province_name = in.readString();
        this.answer_city_name = in.readString();
        this.answer_district_name = in.readString();
        this.find_poi_adcode = in.readString();
        this.find_poi_lat = in.readDouble();
        this.find_poi_lng = in.readDouble();
        this.end_time = in.readString();
        this.task_plan_stop_date = in.readString();
        this.permission_start_answer_time = in.readString();
        this.permission_stop_answer_time = in.readString();
        this.update_time = in.readString();
        this.duration = in.readInt();
        this.grabbed_count = in.readInt();
        this.publish_group_logo = in.readString();
        this.publish_group_name = in.readString();
        // createTypedArrayList returns a new list, or null if a null list was written. After
        // unparceling, these fields can therefore be null even though a new object starts with
        // empty lists.
        this.time_schedules = in.createTypedArrayList(TimeSchedule.CREATOR);
        this.resource_files = in.createTypedArrayList(ResourceFile.CREATOR);
        this.description_audio = in.readParcelable(DescriptionAudio.class.getClassLoader());
        this.description_video = in.readParcelable(DescriptionVideo.class.getClassLoader());
        this.photo_quality = in.readParcelable(PhotoQuality.class.getClassLoader());
        this.user_submit_poi_info = in.readParcelable(UserSubmitPoiInfo.class.getClassLoader());
        this.is_submit_poi = in.readByte() != 0;
        this.is_recycle = in.readByte() != 0;
        this.paid = in.readByte() != 0;
        this.redo_to_store = in.readByte() != 0;
        this.order_is_pay = in.readByte() != 0;
        this.order_is_arrival = in.readByte() != 0;
        this.uploadedAllFiles = in.readByte() != 0;
    }

    /**
     * Used by Android to rebuild UserActivity objects from a Parcel, such as an Intent extra, and
     * to create typed arrays of them.
     */
    public static final Parcelable.Creator<UserActivity> CREATOR = new Parcelable.Creator<UserActivity>() {
        @Override
        public UserActivity createFromParcel(Parcel source) {
            return new UserActivity(source);
        }

        @Override
        public UserActivity[] newArray(int size) {
            return new UserActivity[size];
        }
    };
}
