/*
 * Shows a numeric answer box with a unit label for one question. onCreateView inflates the layout
 * once and binds the box and the label. It switches to plain number input when isFreshman is set
 * and sets focusability from the preview and redo flags. loadAnswer fills the box and the unit
 * from the question, attaches a NumberAnswerWatcher and sets the enabled state from status and
 * preview. refreshUi re-enables the box, and the upload callbacks do nothing.
 */
package com.galdelio.shunshouzhuanqian.fragment.question;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.StringUtil;
import com.galdelio.shunshouzhuanqian.view.MScrollView;

public class NumberBlankFragment extends BaseQFragment {

    MScrollView scrollView;
    TextView unitView;
    EditText numberEdit;

    public NumberBlankFragment() {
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
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fm_question_number_blank, container, false);
        }
        scrollView=(MScrollView) rootView.findViewById(R.id.scrollView);
        numberEdit = (EditText) rootView.findViewById(R.id.etNumberAnswer);
        // TYPE_CLASS_NUMBER on its own accepts digits only, with no sign or decimal point; without
        // the flag the layout's own input type stays.
        if(isFreshman){
              numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        unitView = (TextView) rootView.findViewById(R.id.tvUnit);
        // Focus is blocked only in preview without a started redo, which is separate from the
        // enabled state set later in loadAnswer.
        if (isPreview && !question.isStartRedo())
            numberEdit.setFocusable(false);
        else
            numberEdit.setFocusable(true);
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
        numberEdit.setEnabled(true);
    }

    @Override
    public void loadAnswer() {
        // Whether an answer is present chooses the border: black when filled, gray when empty.
        if (!StringUtil.isEmpty(question.getNumber_answer())) {
            numberEdit.setText("" + question.getNumber_answer());
            numberEdit.setBackgroundResource(R.drawable.radius_25dp_col_white_border_black);
        } else {
            numberEdit.setBackgroundResource(R.drawable.radius_25dp_col_white_border_gray);
        }

        unitView.setText(question.getNumber_unit());
        numberEdit.addTextChangedListener(new NumberAnswerWatcher(this));
        // The box is locked in preview or for any status besides "redo" and "none". A "redo"
        // question stays locked until its redo is started, so only "none" outside preview, or a
        // started redo, can be edited.
        if (!question.getStatus().equals("redo") && !question.getStatus().equals("none") || isPreview) {
            numberEdit.setEnabled(false);
        } else {
            if (question.getStatus().equals("redo") && !question.isStartRedo())
                numberEdit.setEnabled(false);
            else
                numberEdit.setEnabled(true);
        }
    }

}
