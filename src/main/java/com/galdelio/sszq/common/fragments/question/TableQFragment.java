/*
 * Shows a table question as a summary row of answered against total entries, with a progress bar
 * and a status message. Tapping the form opens TableQuestionActivity for a result, unless the
 * question is waiting in "redo" status for its redo to start. When that activity returns
 * RESULT_OK, the answered flag is reloaded from the database, the question is marked seen and
 * initData recomputes the summary from the stored TableContent.
 */
package com.galdelio.sszq.common.fragments.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.activities.TableQuestionActivity;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TableContent;

import java.util.List;

import org.litepal.crud.DataSupport;

public class TableQFragment extends BaseQFragment {
    /**
     * Request code for TableQuestionActivity, checked with RESULT_OK in onActivityResult.
     */
    public final static int REQUEST_TABLE = 101;
    LinearLayout formLayout;

    TextView commitNumberText;

    TextView tableMsgText;

    ProgressBar formProgressBar;


    /**
     * Despite its name, this opens the table editor for a result, passing the question's primary
     * key and the preview flag.
     */
    private void reloadTakePhotos() {
        Intent intent = new Intent(getActivity(), TableQuestionActivity.class);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("questionPrimaryKey", question.getId());
        intent.putExtra("isPreview", isPreview);
        startActivityForResult(intent, REQUEST_TABLE);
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
            rootView = inflater.inflate(R.layout.fm_question_table, container, false);
        }

        formLayout = (LinearLayout) rootView.findViewById(R.id.llForm);
        formLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A question waiting for its redo shows a toast instead of opening the table.
                if (question.getStatus().equals("redo") && !question.isStartRedo()) {
                    Toast.makeText(TableQFragment.this.getContext(), TableQFragment.this.getString(R.string.click_redo_button), Toast.LENGTH_SHORT).show();
                } else {
                    reloadTakePhotos();
                }
            }
        });
        commitNumberText = (TextView) rootView.findViewById(R.id.tvCommitNumber);
        formProgressBar = (ProgressBar) rootView.findViewById(R.id.pbForm);
        tableMsgText = (TextView) rootView.findViewById(R.id.tvTableMsg);
        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onRedoStarted() {

    }

    @Override
    public void initData() {
        // Reads only the two counters from the stored TableContent whose id matches the question's
        // table content.
        TableContent content = DataSupport.select("answerNumber", "totalNumber")
                .where("id=?", "" + question.getTable_content().getId()).findLast(TableContent.class);
        int totalNumber = content.getTotalNumber();

        int answerNumber;
        // Any status other than "none" shows the table as fully answered; only "none" uses the
        // stored answer count.
        if (!question.getStatus().equals("none"))
            answerNumber = totalNumber;
        else
            answerNumber = content.getAnswerNumber();

        commitNumberText.setText(answerNumber + "/" + totalNumber);
        formProgressBar.setMax(totalNumber);
        formProgressBar.setProgress(answerNumber);
        // A seen question with answers shows the finished message when the counts match and the
        // continue message otherwise; all other cases prompt to open the form. Example: status
        // "none", 3 of 5 answered and seen gives "3/5" with the continue message.
        if (question.isSeen() && answerNumber != 0) {
            if (answerNumber == totalNumber)
                tableMsgText.setText(R.string.table_finish);
            else
                tableMsgText.setText(R.string.table_continue);

        } else
            tableMsgText.setText(R.string.click_into_form);
        updateAnswerState();
    }

    @Override
    public void onAnswerChanged(boolean chosen) {

    }

    @Override
    public void onPhotosSelected(List<String> filePaths) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TABLE && resultCode == Activity.RESULT_OK) {
            // The table activity writes the answered flag to the database, so it is re-read here
            // before initData redraws the summary.
            Question dbQuestion = DataSupport.select("isAnswer").where("id=?", "" + question.getId()).findLast(Question.class);
            question.setAnswer(dbQuestion.isAnswer());
            question.setSeen(true);
            initData();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

}
