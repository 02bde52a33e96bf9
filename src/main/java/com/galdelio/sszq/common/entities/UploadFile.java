/*
 * Persists, through LitePal, one file queued for upload: its key, the activity, question and poi
 * it belongs to, its kind, size and status, and any error text. Status and kind are plain strings
 * checked against the constants declared here. A value outside those constants is still stored as
 * is. The record is not Parcelable.
 */
package com.galdelio.sszq.common.entities;

import org.litepal.crud.DataSupport;

public class UploadFile extends DataSupport {
    //等待上传
    public final static String WAITING = "waiting";
    //正在上传
    public final static String UPLOADING = "uploading";
    //所有的信息都提交成功了
    public final static String COMMITTED = "committed";
    //找不到文件
    public final static String UN_FIND = "unFind";

    /**
     * Values for the type field. Like the status values above, they are stored as text, so
     * comparisons must use equals.
     */
    public final static String PICTURE = "picture";
    public final static String AUDIO = "audio";

    /**
     * Unlike the other entities here, which read their id through getBaseObjId, this class keeps
     * its id in its own int field with a getter and setter.
     */
    private int id;

    private String activity_id;

    private String question_id;

    private String file_key;
    //上传状态
    private String status;
    //文件类型
    private String type;
    //文件对应的问题的名字
    private String question_name;
    //文件对应的项目的名字
    private String activity_name;
    //文件对应的问题类型
    private String question_type;
    private String poi_name;
    /**
     * The size is kept as a String, not a number, so any arithmetic on it needs parsing first.
     */
    private String file_size;
    private String err_info;

    public String getFile_size() {
        return file_size;
    }

    public void setFile_size(String file_size) {
        this.file_size = file_size;
    }

    public String getQuestion_name() {
        return question_name;
    }

    public void setQuestion_name(String question_name) {
        this.question_name = question_name;
    }

    public UploadFile() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getFile_key() {
        return file_key;
    }

    public void setFile_key(String file_key) {
        this.file_key = file_key;
    }

    /**
     * Fills eight fields at once; type, file_size and err_info stay null and id stays 0 until set
     * separately. The argument order differs from the field order: file_key and status come first,
     * and each id is followed by its name.
     */
    public UploadFile(String file_key, String status, String activity_id, String activity_name, String question_id, String question_name,String question_type, String poi_name) {
        this.file_key = file_key;
        this.status = status;
        this.activity_id = activity_id;
        this.activity_name = activity_name;
        this.question_id = question_id;
        this.question_name = question_name;
        this.question_type = question_type;
        this.poi_name = poi_name;
    }

    /**
     * By convention holds one of WAITING, UPLOADING, COMMITTED or UN_FIND, but the setter accepts
     * any string.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getActivity_name() {
        return activity_name;
    }

    public void setActivity_name(String activity_name) {
        this.activity_name = activity_name;
    }

    public String getQuestion_type() {
        return question_type;
    }

    public void setQuestion_type(String question_type) {
        this.question_type = question_type;
    }

    public String getErr_info() {
        return err_info;
    }

    public void setErr_info(String err_info) {
        this.err_info = err_info;
    }

    public String getPoi_name() {
        return poi_name;
    }

    public void setPoi_name(String poi_name) {
        this.poi_name = poi_name;
    }

    /**
     * Lists all twelve instance fields, including id and err_info.
     */
    @Override
    public String toString() {
        return "UploadFile{" +
                "id=" + id +
                ", activity_id='" + activity_id + '\'' +
                ", question_id='" + question_id + '\'' +
                ", file_key='" + file_key + '\'' +
                ", status='" + status + '\'' +
                ", type='" + type + '\'' +
                ", question_name='" + question_name + '\'' +
                ", activity_name='" + activity_name + '\'' +
                ", question_type='" + question_type + '\'' +
                ", poi_name='" + poi_name + '\'' +
                ", file_size='" + file_size + '\'' +
                ", err_info='" + err_info + '\'' +
                '}';
    }
}
