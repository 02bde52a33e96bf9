/*
 * Summarises a table question as a count of completed rows, a progress bar and a status message.
 * onCreateView binds the rows container, whose clicks go to FormClickListener, along with the
 * count, progress and message views. loadAnswer checks each row with isRowComplete, stores the
 * result in the row's isAnswer flag, updates those views and calls refreshAnswerState. refreshUi
 * and the upload callbacks do nothing.
 */
package com.galdelio.shunshouzhuanqian.fragment.question;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.entity.Branch;
import com.galdelio.shunshouzhuanqian.entity.TableCell;
import com.galdelio.shunshouzhuanqian.entity.TableRow;
import com.galdelio.shunshouzhuanqian.util.StringUtil;

public class TableQFragment extends BaseQFragment {

    LinearLayout rowsContainer;
    TextView countView;
    TextView messageView;
    ProgressBar progressBar;

    public TableQFragment() {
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
            rootView = inflater.inflate(R.layout.fm_question_table, container, false);
        }

        rowsContainer = (LinearLayout) rootView.findViewById(R.id.llForm);
        rowsContainer.setOnClickListener(new FormClickListener(this));
        countView = (TextView) rootView.findViewById(R.id.tvCommitNumber);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbForm);
        messageView = (TextView) rootView.findViewById(R.id.tvTableMsg);
        initView(rootView);
        return rootView;
    }


    @Override
    public void onUploadSuccess(String file_key) {

    }

    @Override
    public void onUploadFailed(String file_path) {

    }

    @Override
    public void refreshUi() {

    }

    @Override
    public void loadAnswer() {
        //加载每一行答案
        int answer_count = 0;
        // The question must carry table content with a row list. Every row is rechecked on each
        // call, so isAnswer is recomputed each time rather than kept from before.
        int total_row_count = question.getTable_content().getRows().size();
        for (TableRow row : question.getTable_content().getRows()) {
            boolean row_comple = isRowComplete(row);
            row.isAnswer = row_comple;
            if (row_comple)
                ++answer_count;
        }

        // The progress bar uses the row count as its maximum, so 2 completed rows of 5 fill two
        // fifths of it and show "2/5".
        this.countView.setText(answer_count + "/" + total_row_count);
        progressBar.setMax(total_row_count);
        progressBar.setProgress(answer_count);
        // Full completion is tested first, so a table with zero rows counts as finished (0 == 0)
        // and shows table_finish rather than click_into_form.
        if (answer_count == total_row_count) {
            this.messageView.setText(R.string.table_finish);
        } else if (answer_count == 0) {
            this.messageView.setText(R.string.click_into_form);
        } else {
            this.messageView.setText(R.string.table_continue);
        }
        refreshAnswerState();
    }

    //检查一行是否完成
    private boolean isRowComplete(TableRow row) {
        // A row whose is_exist is false counts as complete without any cell being checked.
        if (row.is_exist()) {
            for (TableCell tl : row.getCells()) {
                // Each cell type has its own test: a photo cell needs a non-empty first key, a
                // number_blank cell needs a non-empty number answer, and single or multi cells
                // need at least one selected branch. Any other column type never blocks
                // completion.
                switch (tl.getColumn_type()) {
                    case "photo":
                        if (tl.getTake_photos() == null || tl.getTake_photos().size() == 0 || StringUtil.isEmpty(tl.getTake_photos().get(0)))
                            return false;
                        break;
                    case "number_blank":
                        if (TextUtils.isEmpty(tl.getNumber_answer()))
                            return false;
                        break;
                    case "single":
                    case "multi":
                        int selected_cnt = 0;
                        for (Branch b : tl.getBranches()) {
                            if (b.isSelected())
                                ++selected_cnt;
                        }
                        if (selected_cnt == 0)
                            return false;
                        break;
                }
            }
        }
        return true;
    }
}
