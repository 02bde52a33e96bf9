/*
 * Shows one help center question with its answer. The QAndA is read from the "qAndA" parcelable
 * argument when the view is created and written into the two text views; setQAndA swaps in another
 * entry and redraws at once. Arguments must hold that key, or showQAndA has nothing to display.
 */
package com.galdelio.shunshouzhuanqian.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.entity.QAndA;

/**
 * Description: 帮助中心,问答
 */
public class HelpCenterAnswerFragment extends BaseFragment {

    private QAndA qAndA;
    TextView questionView;
    TextView answerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_q_and_a, container, false);
        questionView = (TextView) view.findViewById(R.id.tvQuestion);
        answerView = (TextView) view.findViewById(R.id.tvAnswer);

        qAndA = getArguments().getParcelable("qAndA");
        showQAndA();

        return view;
    }

    private void showQAndA() {
        questionView.setText(qAndA.getQuestion());
        answerView.setText(qAndA.getAnswer());
    }


    /**
     * Redraws immediately, so it may only be called after onCreateView has bound questionView and
     * answerView; before that both are still null.
     */
    public void setQAndA(QAndA qAndA) {
        this.qAndA = qAndA;
        showQAndA();
    }
}
