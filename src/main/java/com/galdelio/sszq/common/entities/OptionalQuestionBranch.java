/*
 * Records which branch was chosen for a choice question as two int indexes, question_index and
 * branch_index. Extending LitePal's DataSupport lets it be saved to the local database. Parcelable
 * lets it be passed between Android components, with both ints written and read in the same order.
 */
package com.galdelio.sszq.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

/**
 * 选择题分支实体
 */
public class OptionalQuestionBranch extends DataSupport implements Parcelable {
    /**
     * Index of the question this branch belongs to; it stays 0 until set.
     */
    private int question_index;
    /**
     * 下标
     */
    private int branch_index;

    public int getQuestion_index() {
        return question_index;
    }

    public void setQuestion_index(int question_index) {
        this.question_index = question_index;
    }

    public int getBranch_index() {
        return branch_index;
    }

    public void setBranch_index(int branch_index) {
        this.branch_index = branch_index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.question_index);
        dest.writeInt(this.branch_index);
    }

    /**
     * Explicit no-arg constructor, needed because declaring the Parcel constructor removes Java's
     * default one.
     */
    public OptionalQuestionBranch() {
    }

    /**
     * Reads question_index before branch_index to match writeToParcel; reversing one side swaps
     * the two values.
     */
    protected OptionalQuestionBranch(Parcel in) {
        this.question_index = in.readInt();
        this.branch_index = in.readInt();
    }

    public static final Parcelable.Creator<OptionalQuestionBranch> CREATOR = new Parcelable.Creator<OptionalQuestionBranch>() {
        @Override
        public OptionalQuestionBranch createFromParcel(Parcel source) {
            return new OptionalQuestionBranch(source);
        }

        @Override
        public OptionalQuestionBranch[] newArray(int size) {
            return new OptionalQuestionBranch[size];
        }
    };

    @Override
    public String toString() {
        return "OptionalQuestionBranch{" +
                "question_index=" + question_index +
                ", branch_index=" + branch_index +
                '}';
    }
}
