/*
 * Holds one question, combining its definition received as JSON with the user's answer state. The
 * definition covers the type, title, description media, photo, barcode and picker limits,
 * branches, and table, price or order content; the answer state covers text, number and audio
 * answers, photo and barcode lists, status, review text and flags. Gson fills it by field name,
 * LitePal stores it through DataSupport, and Parcelable carries it between Android components. The
 * Parcel constructor and writeToParcel move every field in one fixed order, so the two must always
 * change together. Apart from getId, each accessor only reads or replaces one field.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Extending DataSupport makes instances LitePal models that can be saved and queried as table
 * rows; the base row id lives in DataSupport, not in any field declared here.
 */
public class Question extends DataSupport implements Parcelable {
    public static final String QUESTION_ID = "question_id";
    public static final String QUESTION_TYPE = "question_type";
    public static final String QUESTION_TITLE = "question_title";
    /**
     * PASSED through SUBMIT are the status strings; status is a plain String and setStatus accepts
     * any value, so only these exact, case-sensitive strings match the constants.
     */
    public static final String PASSED = "passed";
    public static final String UNPASSED = "unpassed";
    public static final String REDO = "redo";
    public static final String SUBMIT = "submit";


    // type

    public static final String NONE = "none";
    /**
     * Values for the type field; setType stores whatever it is given, so a question whose type is
     * none of these constants is still accepted by this class.
     */
    public static final String SINGLE = "single";
    public static final String MULTI = "multi";
    public static final String BLANK = "blank";
    public static final String NUMBER_BLANK = "number_blank";
    public static final String TABLE = "table";
    public static final String PICTURE_SINGLE = "picture_single";
    public static final String PICTURE_MULTI = "picture_multi";
    public static final String QUESTION = "question";
    public static final String LOGIC_SINGLE = "logic_single";
    public static final String SCAN_CODE = "scan_code";
    public static final String AUDIO = "audio";
    public static final String ORDER_TABLE = "order_table";
    public static final String PRICE_TABLE = "price_table";
    public static final String OPERATION = "operation";

    /**
     * Android looks up this public static field named CREATOR to rebuild Question objects;
     * createFromParcel leaves all field reading to the protected Parcel constructor, and newArray
     * returns an array of nulls for the framework to fill.
     */
    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    /**
     * Gson reads the JSON key _id into question_id; this server id is separate from the LitePal
     * row id returned by getId.
     */
    @SerializedName("_id")
    private String question_id;
    /**
     * 题目显示序号
     */
    private String question_string;
    private String type;
    private String title;
    private String description;
    /**
     * Lists start empty so an object made with the no-argument constructor has no null lists;
     * Gson, the Parcel constructor and the setters can still replace them, including with null.
     */
    private List<String> description_pictures = new ArrayList<>();
    private DescriptionVideo description_video;
    private DescriptionAudio description_audio;
    /**
     * The min and max counts are independent ints defaulting to 0; nothing in this class checks
     * that min is at most max or that either is non-negative.
     */
    private int min_take_photo_count;
    private int max_take_photo_count;
    private int min_barcode_count;
    private int max_barcode_count;
    private int min_picker_photo_count;
    private int max_picker_photo_count;

    /**
     * 是否是是否拍照情况
     */
    private boolean is_branch_photo;


    /**
     * 是否需要回答
     */
    private boolean isNeedAnswer = true;

    /**
     * 选择题可选分支情况
     */
    private List<Branch> branches = new ArrayList<>();

    /**
     * Holds OptionalQuestionBranch objects, the same element type as standard_answer_for_branches;
     * both are rebuilt from a Parcel with OptionalQuestionBranch.CREATOR.
     */
    private List<OptionalQuestionBranch> optional_question_branches = new ArrayList<>();
    /**
     * 数字填空单位
     */
    private String number_unit;

    /**
     * table_content, price_content and order_content are nested Parcelables that may be null;
     * writeParcelable and readParcelable carry a null through unchanged.
     */
    private TableContent table_content;

    /**
     * 是否查看
     */
    private boolean isSeen;

    private boolean isAnswer;

    /**
     * 是否重做标记
     */
    private boolean isStartRedo;

    private String link_url;
    private String link_title;
    private String link_description;
    private String link_icon;
    /**
     * string_answer and number_answer are both Strings, so the entered number is kept as text and
     * no numeric parsing or rounding happens in this class.
     */
    private String audio_answer;
    private int audio_duration;
    private String string_answer;
    private String number_answer;
    /**
     * take_photos, picker_photos and barcodes are separate String lists; nothing in this class
     * compares their sizes with the min and max counts above.
     */
    private List<String> take_photos = new ArrayList<>();
    private List<String> picker_photos =new ArrayList<>();
    private List<String> barcodes = new ArrayList<>();


    /**
     * 题目状态
     * passed通过，unpassed不通过，redo重做，submit待提交
     */
    private String status;
    private String review_description;

    private String activity_id;

    private List<TakePhotoObject> take_photo_objects = new ArrayList<>();

    /**
     * A plain counter defaulting to 0; nothing here increments or resets it, so callers own its
     * updates.
     */
    private int answer_error_count;

    private PriceContent price_content;
    private OrderContent order_content;

    /**
     * Defaults to false and is parceled as the very last byte.
     */
    private boolean isFinishAllGoods;

    /**
     * 标准答案
     */
    private List<OptionalQuestionBranch> standard_answer_for_branches = new ArrayList<>();



    /**
     * Reads fields purely by position: each read must match the type and place of the
     * corresponding write in writeToParcel, or every later field is misread. Adding a field means
     * inserting its read and its write at the same spot in both methods.
     */
    protected Question(Parcel in) {
        question_id = in.readString();
        question_string = in.readString();
        type = in.readString();
        title = in.readString();
        description = in.readString();
        // createStringArrayList returns null when writeStringList was given null, so a null list
        // survives the round trip instead of falling back to the empty default.
        description_pictures = in.createStringArrayList();
        // readParcelable needs the class loader of the concrete type to instantiate it; a null
        // written on the other side comes back as null.
        description_video = in.readParcelable(DescriptionVideo.class.getClassLoader());
        description_audio = in.readParcelable(DescriptionAudio.class.getClassLoader());
        min_take_photo_count = in.readInt();
        max_take_photo_count = in.readInt();
        min_barcode_count = in.readInt();
        max_barcode_count = in.readInt();
        min_picker_photo_count = in.readInt();
        max_picker_photo_count = in.readInt();
        // createTypedArrayList pairs with writeTypedList, which writes no class names, so the
        // CREATOR passed here must belong to the element type that was written.
        branches = in.createTypedArrayList(Branch.CREATOR);
        number_unit = in.readString();
        table_content = in.readParcelable(TableContent.class.getClassLoader());
        // Booleans travel as one byte: 1 for true and 0 for false, and any non-zero byte reads as
        // true.
        isSeen = in.readByte() != 0;
        link_url = in.readString();
        link_title = in.readString();
        link_description = in.readString();
        link_icon = in.readString();
        audio_answer = in.readString();
        audio_duration = in.readInt();
        price_content = in.readParcelable(PriceContent.class.getClassLoader());
        order_content = in.readParcelable(OrderContent.class.getClassLoader());
        string_answer = in.readString();
        number_answer = in.readString();
        take_photos = in.createStringArrayList();
        picker_photos = in.createStringArrayList();
        barcodes = in.createStringArrayList();
        status = in.readString();
        is_branch_photo = in.readByte() != 0;
        review_description = in.readString();
        isAnswer = in.readByte() != 0;
        isStartRedo = in.readByte()!=0;
        activity_id = in.readString();
        take_photo_objects = in.createTypedArrayList(TakePhotoObject.CREATOR);
        optional_question_branches = in.createTypedArrayList(OptionalQuestionBranch.CREATOR);
        isNeedAnswer = in.readByte() != 0;
        answer_error_count = in.readInt();
        standard_answer_for_branches = in.createTypedArrayList(OptionalQuestionBranch.CREATOR);
        isFinishAllGoods = in.readByte() != 0;
    }

    /**
     * Keeps the field initializers, so a new Question has empty lists, isNeedAnswer true and every
     * other flag false; Gson uses this constructor when it builds objects from JSON.
     */
    public Question() {

    }

    /**
     * Returns LitePal's row id from DataSupport; that id is not written to the Parcel, so a copy
     * rebuilt through CREATOR does not carry it.
     */
    public long getId() {
        return getBaseObjId();
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getQuestion_string() {
        return question_string;
    }

    public void setQuestion_string(String question_string) {
        this.question_string = question_string;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {

        this.type = type;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Getters hand out the live list, not a copy, so adding to or clearing it changes this
     * Question directly.
     */
    public List<String> getDescription_pictures() {
        return description_pictures;
    }

    public void setDescription_pictures(List<String> description_pictures) {
        this.description_pictures = description_pictures;
    }

    public DescriptionVideo getDescription_video() {
        return description_video;
    }

    public void setDescription_video(DescriptionVideo description_video) {
        this.description_video = description_video;
    }

    public int getMin_take_photo_count() {
        return min_take_photo_count;
    }

    public void setMin_take_photo_count(int min_take_photo_count) {
        this.min_take_photo_count = min_take_photo_count;
    }

    public int getMax_take_photo_count() {
        return max_take_photo_count;
    }

    public void setMax_take_photo_count(int max_take_photo_count) {
        this.max_take_photo_count = max_take_photo_count;
    }

    public int getMin_barcode_count() {
        return min_barcode_count;
    }

    public void setMin_barcode_count(int min_barcode_count) {
        this.min_barcode_count = min_barcode_count;
    }

    public int getMax_barcode_count() {
        return max_barcode_count;
    }

    public void setMax_barcode_count(int max_barcode_count) {
        this.max_barcode_count = max_barcode_count;
    }

    public int getMin_picker_photo_count() {
        return min_picker_photo_count;
    }

    public void setMin_picker_photo_count(int min_picker_photo_count) {
        this.min_picker_photo_count = min_picker_photo_count;
    }

    public int getMax_picker_photo_count() {
        return max_picker_photo_count;
    }

    public void setMax_picker_photo_count(int max_picker_photo_count) {
        this.max_picker_photo_count = max_picker_photo_count;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    /**
     * Setters store the given reference as is, so later changes to the caller's list show up here
     * too.
     */
    public void setBranches(List<Branch> branches) {
        this.branches = branches;
    }


    public String getNumber_unit() {
        return number_unit;
    }

    public void setNumber_unit(String number_unit) {
        this.number_unit = number_unit;
    }

    public TableContent getTable_content() {
        return table_content;
    }

    public void setTable_content(TableContent table_content) {
        this.table_content = table_content;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public String getLink_title() {
        return link_title;
    }

    public void setLink_title(String link_title) {
        this.link_title = link_title;
    }

    public String getLink_description() {
        return link_description;
    }

    public void setLink_description(String link_description) {
        this.link_description = link_description;
    }

    public String getLink_icon() {
        return link_icon;
    }

    public void setLink_icon(String link_icon) {
        this.link_icon = link_icon;
    }

    public String getAudio_answer() {
        return audio_answer;
    }

    public void setAudio_answer(String audio_answer) {
        this.audio_answer = audio_answer;
    }

    public int getAudio_duration() {
        return audio_duration;
    }

    public void setAudio_duration(int audio_duration) {
        this.audio_duration = audio_duration;
    }

    public String getString_answer() {
        return string_answer;
    }

    public void setString_answer(String string_answer) {
        this.string_answer = string_answer;
    }

    public String getNumber_answer() {
        return number_answer;
    }

    public void setNumber_answer(String number_answer) {
        this.number_answer = number_answer;
    }

    public List<String> getTake_photos() {
        return take_photos;
    }

    public void setTake_photos(List<String> take_photos) {
        this.take_photos = take_photos;
    }

    public List<String> getPicker_photos() {
        return picker_photos;
    }

    public void setPicker_photos(List<String> picker_photos) {
        this.picker_photos = picker_photos;
    }

    public List<String> getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(List<String> barcodes) {
        this.barcodes = barcodes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public boolean is_branch_photo() {
        return is_branch_photo;
    }

    public void setIs_branch_photo(boolean is_branch_photo) {
        this.is_branch_photo = is_branch_photo;
    }

    public String getReview_description() {
        return review_description;
    }

    public void setReview_description(String review_description) {
        this.review_description = review_description;
    }

    public boolean isAnswer() {
        return isAnswer;
    }

    public void setAnswer(boolean answer) {
        isAnswer = answer;
    }

    public boolean isStartRedo() {
        return isStartRedo;
    }

    public void setStartRedo(boolean startRedo) {
        isStartRedo = startRedo;
    }

    public List<TakePhotoObject> getTake_photo_objects() {
        return take_photo_objects;
    }

    public void setTake_photo_objects(List<TakePhotoObject> take_photo_objects) {
        this.take_photo_objects = take_photo_objects;
    }

    public List<OptionalQuestionBranch> getOptional_question_branches() {
        return optional_question_branches;
    }

    public void setOptional_question_branches(List<OptionalQuestionBranch> optional_question_branches) {
        this.optional_question_branches = optional_question_branches;
    }

    public boolean isNeedAnswer() {
        return isNeedAnswer;
    }

    public void setNeedAnswer(boolean needAnswer) {
        isNeedAnswer = needAnswer;
    }

    public DescriptionAudio getDescription_audio() {
        return description_audio;
    }

    public void setDescription_audio(DescriptionAudio description_audio) {
        this.description_audio = description_audio;
    }

    public List<OptionalQuestionBranch> getStandard_answer_for_branches() {
        return standard_answer_for_branches;
    }

    public void setStandard_answer_for_branches(List<OptionalQuestionBranch> standard_answer_for_branches) {
        this.standard_answer_for_branches = standard_answer_for_branches;
    }

    public int getAnswer_error_count() {
        return answer_error_count;
    }

    public void setAnswer_error_count(int answer_error_count) {
        this.answer_error_count = answer_error_count;
    }

    public PriceContent getPrice_content() {
        return price_content;
    }

    public void setPrice_content(PriceContent price_content) {
        this.price_content = price_content;
    }

    public boolean isFinishAllGoods() {
        return isFinishAllGoods;
    }

    public void setFinishAllGoods(boolean finishAllGoods) {
        isFinishAllGoods = finishAllGoods;
    }

    public OrderContent getOrder_content() {
        return order_content;
    }

    public void setOrder_content(OrderContent order_content) {
        this.order_content = order_content;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    /**
     * Returns 0, declaring no special objects such as file descriptors in the flattened data.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in the same order the Parcel constructor reads them; flags are passed on
     * to the nested Parcelables written with writeParcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.question_id);
        dest.writeString(this.question_string);
        dest.writeString(this.type);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeStringList(this.description_pictures);
        // writeParcelable records the object's class name before its contents, which is why the
        // reading side supplies a class loader.
        dest.writeParcelable(this.description_video, flags);
        dest.writeParcelable(this.description_audio, flags);
        dest.writeInt(this.min_take_photo_count);
        dest.writeInt(this.max_take_photo_count);
        dest.writeInt(this.min_barcode_count);
        dest.writeInt(this.max_barcode_count);
        dest.writeInt(this.min_picker_photo_count);
        dest.writeInt(this.max_picker_photo_count);
        // writeTypedList writes a length, or -1 for a null list, followed by each element through
        // its own writeToParcel.
        dest.writeTypedList(this.branches);
        dest.writeString(this.number_unit);
        dest.writeParcelable(this.table_content, flags);
        dest.writeByte(this.isSeen ? (byte) 1 : (byte) 0);
        dest.writeString(this.link_url);
        dest.writeString(this.link_title);
        dest.writeString(this.link_description);
        dest.writeString(this.link_icon);
        dest.writeString(this.audio_answer);
        dest.writeInt(this.audio_duration);
        dest.writeParcelable(this.price_content, flags);
        dest.writeParcelable(this.order_content, flags);
        dest.writeString(this.string_answer);
        dest.writeString(this.number_answer);
        // All three lists share the same type, so swapping the order of take_photos, picker_photos
        // and barcodes on only one side would mix them up without any error.
        dest.writeStringList(this.take_photos);
        dest.writeStringList(this.picker_photos);
        dest.writeStringList(this.barcodes);
        dest.writeString(this.status);
        dest.writeByte(this.is_branch_photo ? (byte) 1 : (byte) 0);
        dest.writeString(this.review_description);
        dest.writeByte(this.isAnswer ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isStartRedo ? (byte) 1 : (byte) 0);
        dest.writeString(this.activity_id);
        dest.writeTypedList(this.take_photo_objects);
        dest.writeTypedList(this.optional_question_branches);
        dest.writeByte(this.isNeedAnswer ? (byte) 1 : (byte) 0);
        dest.writeInt(this.answer_error_count);
        dest.writeTypedList(this.standard_answer_for_branches);
        dest.writeByte(this.isFinishAllGoods ? (byte) 1 : (byte) 0);
    }
}
