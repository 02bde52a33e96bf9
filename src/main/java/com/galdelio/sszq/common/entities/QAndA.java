/*
 * Pairs a help-center question with its answer text, with setters for building it in code and
 * Parcelable support for putting it in a Bundle or Intent. Unlike the stored entities here, it
 * does not extend DataSupport, so it is not a LitePal row.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One question of the help center with its answer.
 */
public class QAndA implements Parcelable {
    private String question;
    private String answer;

    public QAndA() {
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the question before the answer, and the Parcel constructor reads them in the same
     * order. Because both are strings, a mismatch would swap them silently rather than fail.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.question);
        dest.writeString(this.answer);
    }

    protected QAndA(Parcel in) {
        this.question = in.readString();
        this.answer = in.readString();
    }

    public static final Parcelable.Creator<QAndA> CREATOR = new Parcelable.Creator<QAndA>() {
        @Override
        public QAndA createFromParcel(Parcel source) {
            return new QAndA(source);
        }

        @Override
        public QAndA[] newArray(int size) {
            return new QAndA[size];
        }
    };
}
