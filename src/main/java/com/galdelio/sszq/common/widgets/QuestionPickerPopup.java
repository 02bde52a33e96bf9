/*
 * A pop-up grid of question numbers from which the user picks one, filled by the caller through
 * setQuestions. The pick is sent to the Handler as what 1, with the grid position in arg1, and the
 * popup then closes. A release above the top of the llPop panel also closes it. dismiss does
 * nothing once the Activity is finishing.
 */
package com.galdelio.sszq.common.widgets;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.adapters.QuestionNumberAdapter;
import com.galdelio.sszq.common.entities.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择问题列表
 */

public class QuestionPickerPopup extends PopupWindow {

    private Activity activity;
    private List<Question> questions;

    GridView gridView;
    View contentView;
    QuestionNumberAdapter questionAdapter;

    public QuestionPickerPopup(final Activity activity, final Handler handler) {

        this.activity = activity;
        contentView = LayoutInflater.from(activity).inflate(R.layout.pop_choice_question, null);
        questions = new ArrayList<>();
        gridView = (GridView) contentView.findViewById(R.id.gv);
        questionAdapter = new QuestionNumberAdapter(activity, questions);
        gridView.setAdapter(questionAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // With no handler the click does nothing and the popup stays open.
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                    dismiss();
                }
            }
        });

        setBackgroundDrawable(new BitmapDrawable());
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setAnimationStyle(R.style.surveys_popup_window_animation);

        // Only the release event is checked against llPop's top. For example, if the top is at 300
        // px, lifting at y=120 closes the popup and y=450 does not. Every touch event is consumed
        // by returning true.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = contentView.findViewById(R.id.llPop).getTop();
                int y = (int) event.getY();

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (y < height) {
                        dismiss();
                    }

                }

                return true;
            }
        });
    }

    /**
     * Replaces the contents in place, keeping the same list object that was handed to the adapter.
     */
    public void setQuestions(List<Question> questions) {
        this.questions.clear();
        this.questions.addAll(questions);
        gridView.deferNotifyDataSetChanged();
    }

    @Override
    public void dismiss() {
        if (activity != null && !activity.isFinishing()) {
            super.dismiss();
        }
    }
}
