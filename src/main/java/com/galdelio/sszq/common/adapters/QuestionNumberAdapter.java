/*
 * Shows one numbered circle per question, reading the questions list it was given as it stands.
 * getView reuses a recycled TextView when one is passed in and writes the question's 1-based
 * number. It then picks the background and text color from two flags of the Question, checking
 * needAnswer before answer.
 */
package com.galdelio.sszq.common.adapters;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.Question;

import java.util.List;

/**
 * The question numbers of QuestionPickerPopup, 1-based: an answered question is yellow, one still
 * to answer white, one its branches hide (no answer needed) gray.
 */
public class QuestionNumberAdapter extends BaseAdapter {
    private Activity activity;
    private List<Question> questions;

    public QuestionNumberAdapter(Activity activity, List<Question> questions) {
        this.activity = activity;
        this.questions = questions;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView index the list without a null check, so
        // they rely on the widget not asking past the count.
        return questions != null ? questions.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of item_question_number must be a TextView, because both a recycled view and a
        // freshly inflated one are cast to it directly.
        TextView numberView = (TextView) convertView;
        if (numberView == null) {
            numberView = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_question_number, parent, false);
        }
        Question question = questions.get(position);
        // Position 0 shows "1" and position 9 shows "10".
        numberView.setText(String.valueOf(position + 1));
        // The not-needed check comes first, so a question that needs no answer is gray even when
        // isAnswer is true; only needed questions are then split into answered (yellow) and
        // unanswered (white). Each branch sets both the background and the text color, which a
        // recycled view needs so that no earlier state remains.
        if (!question.isNeedAnswer()) {
            numberView.setBackgroundResource(R.drawable.radius_45dp_col_white_border_gray);
            numberView.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
        } else if (question.isAnswer()) {
            numberView.setBackgroundResource(R.drawable.radius_45dp_col_yellow_border_black);
            numberView.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
        } else {
            numberView.setBackgroundResource(R.drawable.radius_45dp_col_white_border_black);
            numberView.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
        }
        return numberView;
    }
}
