/*
 * Free-text question page: one text field shows the stored string answer, writes each real edit
 * back to the question, and is editable only while the question can be answered. onCreateView must
 * run before initData and onRedoStarted, since both use the field it looks up. Edits are stored
 * only while isUserVisible is set, and each one marks dataChanged and calls updateAnswerState.
 */
package com.galdelio.sszq.common.fragments.question;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.SimpleTextWatcher;

import java.util.List;

public class BlankFragment extends BaseQFragment {
    EditText answerEditText;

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
        // Inflated once and reused on later view creations.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fm_question_blank, container, false);
        }
        answerEditText = (EditText) rootView.findViewById(R.id.etStringAnswer);

        if (isPreview && !question.isStartRedo()) {
            answerEditText.setFocusable(false);
        }
        else {
            answerEditText.setFocusable(true);
        }

        setupViews(rootView);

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
    public void onRedoStarted() {
        answerEditText.setEnabled(true);
    }

    @Override
    public void initData() {
        // The stored answer is written before the watcher is attached, so restoring it neither
        // marks dataChanged nor calls updateAnswerState.
        if (!TextUtils.isEmpty(question.getString_answer())) {
            answerEditText.setText("" + question.getString_answer());
            // A black border marks a filled answer and a gray border an empty one; the watcher
            // applies the same rule.
            answerEditText.setBackgroundResource(R.drawable.radius_25dp_col_white_border_black);
        }
        else {
            answerEditText.setBackgroundResource(R.drawable.radius_25dp_col_white_border_gray);
        }

        answerEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (isUserVisible) {
                    // Trimmed, so text of only whitespace counts as empty and is stored as an
                    // empty string.
                    String new_answer = answerEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(new_answer)) {
                        answerEditText.setBackgroundResource(R.drawable.radius_25dp_col_white_border_black);
                    }
                    else {
                        answerEditText.setBackgroundResource(R.drawable.radius_25dp_col_white_border_gray);
                    }

                    String old_answer = question.getString_answer();
                    // Stored when the new text is non-empty and differs, or the old answer is
                    // non-empty and differs. Example: old "abc" and new "" stores ""; old null and
                    // new "" stores nothing.
                    if ((!TextUtils.isEmpty(new_answer)
                            && !new_answer.equals(old_answer))
                            || (!TextUtils.isEmpty(old_answer)
                            && !old_answer.equals(new_answer))) {
                        dataChanged = true;

                        question.setString_answer(new_answer);

                        updateAnswerState();
                    }
                }
            }
        });

        // Editable only for status "redo" or "none" outside preview, and for "redo" only once redo
        // has started; every other status keeps it disabled.
        if ((question.getStatus().equals("redo") || question.getStatus().equals("none")) && !isPreview) {
            if (question.getStatus().equals("redo") && !question.isStartRedo()) {
                answerEditText.setEnabled(false);
            }
            else {
                answerEditText.setEnabled(true);
            }
        }
        else {
            answerEditText.setEnabled(false);
        }
    }

    @Override
    public void onPhotosSelected(List<String> photos) {}

    @Override
    public void onAnswerChanged(boolean newAnswered) {
        if (answerEditText != null) {
            answerEditText.setEnabled(newAnswered);
        }
    }
}
