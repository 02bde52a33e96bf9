/*
 * Shows a free-text answer box for one question and decides whether it may be edited. onCreateView
 * inflates the layout into the inherited rootView, binds the edit box and scroll view, and passes
 * the root to initView. loadAnswer then fills the box from the question's string answer, attaches
 * a BlankAnswerWatcher and sets the enabled state from the question status and the preview flag.
 * refreshUi re-enables the box, and the upload callbacks do nothing here.
 */
package com.galdelio.shunshouzhuanqian.fragment.question;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.StringUtil;
import com.galdelio.shunshouzhuanqian.view.MScrollView;

public class BlankFragment extends BaseQFragment {
    EditText answerEdit;
    MScrollView scrollView;

    public BlankFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is reused when the view is recreated, so the layout is inflated only the first
        // time, while the lookups below rebind the fields on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fm_question_blank, container, false);
        }
        scrollView=(MScrollView) rootView.findViewById(R.id.scrollView);
        answerEdit = (EditText) rootView.findViewById(R.id.etStringAnswer);
        initView(rootView);
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onUploadSuccess(String file_key) {

    }

    @Override
    public void onUploadFailed(String file_path) {

    }

    @Override
    public void refreshUi() {
        answerEdit.setEnabled(true);
    }

    @Override
    public void loadAnswer() {
        // A filled answer gets the black border and an empty one the gray border; the empty-string
        // prefix turns the getter's value into text for setText.
        if (!StringUtil.isEmpty(question.getString_answer())) {
            answerEdit.setText("" + question.getString_answer());
            answerEdit.setBackgroundResource(R.drawable.radius_25dp_col_white_border_black);
        } else {
            answerEdit.setBackgroundResource(R.drawable.radius_25dp_col_white_border_gray);
        }
        answerEdit.addTextChangedListener(new BlankAnswerWatcher(this));

        // && binds tighter than ||, so the box is locked in preview or for any status other than
        // "redo" and "none". A "redo" question also stays locked until its redo is started, while
        // status "none" outside preview is editable.
        if (!question.getStatus().equals("redo") && !question.getStatus().equals("none") || isPreview) {
            answerEdit.setEnabled(false);
        } else {
            if (question.getStatus().equals("redo") && !question.isStartRedo())
                answerEdit.setEnabled(false);
            else
                answerEdit.setEnabled(true);
        }
    }
}
