/*
 * Displays one help-center question and its answer, taken from the "qAndA" argument when the view
 * is created and replaceable later through setQAndA.
 */
package com.galdelio.sszq.common.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.QAndA;

public class HelpCenterAnswerFragment extends SSZQBaseFragment {
    TextView questionView;
    TextView answerView;

    private QAndA qAndA;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_q_and_a, container, false);

        questionView = (TextView) view.findViewById(R.id.tvQuestion);
        answerView = (TextView) view.findViewById(R.id.tvAnswer);

        // Read again on every view creation, so a recreated view shows the argument's item rather
        // than one passed to setQAndA.
        qAndA = getArguments().getParcelable("qAndA");
        bindData();

        return view;
    }

    private void bindData() {
        questionView.setText(qAndA.getQuestion());
        answerView.setText(qAndA.getAnswer());
    }

    /**
     * Binds at once, so it may only be called after onCreateView has looked up both text views;
     * before that they are null.
     */
    public void setQAndA(QAndA qAndA) {
        this.qAndA = qAndA;

        bindData();
    }
}
