/*
 * Describes one stored file tied to a question: its key, local path, duration, size and the
 * question's name, all kept as strings. It is Parcelable. writeToParcel writes the five strings in
 * a fixed order, and RecordEntityCreator calls the Parcel constructor, which reads them back in
 * that same order.
 */
package com.galdelio.shunshouzhuanqian.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordEntity implements Parcelable {

    private String file_key;
    private String file_path;
    private String file_duration;
    /**
     * Duration and size are plain strings, so any unit or format is whatever the caller put in;
     * nothing here parses them.
     */
    private String file_size;
    private String question_name;

    public String getQuestionName() {
        return question_name;
    }

    public void setQuestionName(String question_name) {
        this.question_name = question_name;
    }

    public String getFileKey() {
        return file_key;
    }

    public void setFilekey(String file_key) {
        this.file_key = file_key;
    }

    public String getFilePath() {
        return file_path;
    }

    public void setFilePath(String file_path) {
        this.file_path = file_path;
    }

    public String getFileDuration() {
        return file_duration;
    }

    public void setFileDuration(String file_duration) {
        this.file_duration = file_duration;
    }

    /**
     * Accessor pair for file_size; callers must use these exact names, getFielSize and
     * setFielSize.
     */
    public String getFielSize() {
        return file_size;
    }

    public void setFielSize(String size) {
        this.file_size = size;
    }


    public RecordEntity() {

    }

    /**
     * Reads back in write order: key, path, duration, size, question name. Because all five are
     * strings, swapping two reads raises no error; it only puts values into the wrong fields.
     */
    protected RecordEntity(Parcel in) {
        this.file_key = in.readString();
        this.file_path = in.readString();
        this.file_duration = in.readString();
        this.file_size = in.readString();
        this.question_name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.file_key);
        dest.writeString(this.file_path);
        dest.writeString(this.file_duration);
        dest.writeString(this.file_size);
        dest.writeString(this.question_name);
    }

    public static final Parcelable.Creator<RecordEntity> CREATOR = new RecordEntityCreator();

    @Override
    public String toString() {
        return "RecordEntity{" +
                "file_key='" + file_key + '\'' +
                ", file_path='" + file_path + '\'' +
                ", file_duration='" + file_duration + '\'' +
                ", file_size='" + file_size + '\'' +
                ", question_name='" + question_name + '\'' +
                '}';
    }
}
