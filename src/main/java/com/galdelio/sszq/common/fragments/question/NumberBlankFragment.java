/*
 * Number question page: a text field for the numeric answer sits next to a unit label, and edits
 * are stored into number_answer. When isFreshmanUA is set, the keyboard is numeric and typed
 * values are kept between 1 and 99 by rewriting the text. Each rewrite fires the watcher again,
 * and that second pass stores the corrected value. The field is editable only for "redo" or "none"
 * outside preview, and for "redo" only after redo starts.
 */
package com.galdelio.sszq.common.fragments.question;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.SimpleTextWatcher;

import java.util.List;

public class NumberBlankFragment extends BaseQFragment {
    EditText numberEditText;
    TextView unitView;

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
            rootView = inflater.inflate(R.layout.fm_question_number_blank, container, false);
        }
        numberEditText = (EditText) rootView.findViewById(R.id.etNumberAnswer);
        if (isFreshmanUA) {
            numberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        unitView = (TextView) rootView.findViewById(R.id.tvUnit);

        if (isPreview && !question.isStartRedo()) {
            numberEditText.setFocusable(false);
        }
        else {
            numberEditText.setFocusable(true);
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
        numberEditText.setEnabled(true);
    }

    @Override
    public void initData() {
        // Restored before the watcher is attached, so this setText is not treated as an edit.
        if (!TextUtils.isEmpty(question.getNumber_answer())) {
            numberEditText.setText("" + question.getNumber_answer());
            numberEditText.setBackgroundResource(R.drawable.radius_25dp_col_white_border_black);
        }
        else {
            numberEditText.setBackgroundResource(R.drawable.radius_25dp_col_white_border_gray);
        }

        unitView.setText(question.getNumber_unit());

        numberEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Edits count only while isUserVisible is set; the text is trimmed, so whitespace
                // alone counts as empty.
                if (isUserVisible) {
                    String new_answer = numberEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(new_answer)) {
                        numberEditText.setBackgroundResource(R.drawable.radius_25dp_col_white_border_black);

                        if (isFreshmanUA) {
                            // Parses the whole text. Any value below 1 or above 99 is rewritten,
                            // and this pass returns without storing anything.
                            int newAnswerInt = Integer.valueOf(new_answer);
                            if (newAnswerInt < 1) {
                                // Example: typing "0" gives 0 < 1, so the text becomes "1" with
                                // the cursor after it. The watcher then runs on "1", which is in
                                // range and is stored if it differs from the old answer.
                                numberEditText.setText("1");
                                numberEditText.setSelection(1);
                                showToast(getString(R.string.must_0_to_100), Toast.LENGTH_SHORT);
                                return;
                            }
                            else if (newAnswerInt > 99) {
                                // Deletes the character just before the cursor, the one just
                                // typed. Example: "99" plus a typed "5" is "995" with the cursor
                                // at 3, so delete(2, 3) leaves "99" and the cursor goes to 2. If
                                // "99" was already stored, the repeated pass changes nothing.
                                editable.delete(numberEditText.getSelectionStart() - 1, numberEditText.getSelectionEnd());
                                numberEditText.setText(editable);
                                numberEditText.setSelection(2);
                                showToast(getString(R.string.must_0_to_100), Toast.LENGTH_SHORT);
                                return;
                            }
                        }
                    }
                    else {
                        numberEditText.setBackgroundResource(R.drawable.radius_25dp_col_white_border_gray);
                    }

                    String old_answer = question.getNumber_answer();
                    // Stored when either side is non-empty and the two differ, so clearing a saved
                    // answer stores an empty string.
                    if ((!TextUtils.isEmpty(new_answer) && !new_answer.equals(old_answer))
                            || (!TextUtils.isEmpty(old_answer) && !old_answer.equals(new_answer))) {
                        dataChanged = true;

                        question.setNumber_answer(new_answer);

                        updateAnswerState();
                    }
                }
            }
        });

        if ((question.getStatus().equals("redo") || question.getStatus().equals("none")) && !isPreview) {
            if (question.getStatus().equals("redo") && !question.isStartRedo()) {
                numberEditText.setEnabled(false);
            }
            else {
                numberEditText.setEnabled(true);
            }
        }
        else {
            numberEditText.setEnabled(false);
        }
    }

    @Override
    public void onPhotosSelected(List<String> photos) {}

    @Override
    public void onAnswerChanged(boolean newAnswered) {
        // Enables the field exactly when the new state is answered; does nothing before the view
        // exists.
        if (numberEditText != null) {
            numberEditText.setEnabled(newAnswered);
        }
    }
}
