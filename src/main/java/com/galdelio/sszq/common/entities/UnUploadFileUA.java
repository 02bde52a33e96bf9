/*
 * Persists, through LitePal, one activity's upload progress: counts of uploaded and total files,
 * their total size, a display name and icon, and an upload state held in type. The static
 * isHaveUnUploadFileUA queries the stored rows to tell whether any activity is still in the
 * not-uploaded state.
 */
package com.galdelio.sszq.common.entities;

import java.util.List;

import org.litepal.crud.DataSupport;

public class UnUploadFileUA extends DataSupport {
    private String activity_id;
    private int uploaded_number;
    private int file_number;
    private long files_size;
    private String activity_name;
    private String activity_icon;
    //type 1 未上传，2上传中，3上传成功
    private int type;
    /**
     * These are the values for type. A new object holds 0, which matches none of them, so a row
     * saved without setType is never found by the query below.
     */
    public final static int UN_UPLOAD = 1;
    public final static int UPLOADING = 2;
    public final static int UPLOADED = 3;

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    public int getUploaded_number() {
        return uploaded_number;
    }

    public void setUploaded_number(int uploaded_number) {
        this.uploaded_number = uploaded_number;
    }

    public int getFile_number() {
        return file_number;
    }

    public void setFile_number(int file_number) {
        this.file_number = file_number;
    }

    public long getFiles_size() {
        return files_size;
    }

    public void setFiles_size(long files_size) {
        this.files_size = files_size;
    }

    public String getActivity_name() {
        return activity_name;
    }

    public void setActivity_name(String activity_name) {
        this.activity_name = activity_name;
    }

    public String getActivity_icon() {
        return activity_icon;
    }

    public void setActivity_icon(String activity_icon) {
        this.activity_icon = activity_icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static boolean isHaveUnUploadFileUA() {
        // LitePal fills the placeholder from the argument, and "" + UN_UPLOAD turns the constant
        // into the string "1". The condition names the column after the type field, so renaming
        // that field breaks this query.
        List<UnUploadFileUA> list = DataSupport.where("type=?", "" + UN_UPLOAD).find(UnUploadFileUA.class);
        // Returns true when at least one stored row has type 1; a null or empty result gives
        // false.
        if (list != null && list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "UnUploadFileUA{" +
                "activity_id='" + activity_id + '\'' +
                ", uploaded_number=" + uploaded_number +
                ", file_number=" + file_number +
                ", files_size=" + files_size +
                ", activity_name='" + activity_name + '\'' +
                ", activity_icon='" + activity_icon + '\'' +
                ", type=" + type +
                '}';
    }
}
