/*
 * Popup that shows a table cell's branches as a checkable list and, on confirm, writes the checks
 * back into the Branch objects and reports them to the handler. bind must run before the confirm
 * button is pressed, since confirm reads the tablePosition and branches that bind stores. Each
 * bind replaces the adapter and choice mode to suit the new cell. Cancel and outside touches only
 * dismiss, so the branches keep their old selected flags.
 */
package com.galdelio.sszq.common.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.TableCell;
import com.galdelio.sszq.common.entities.TablePosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose a table cell's branches: one for a single-choice cell, any number for a
 * multi-choice cell. Confirming sends what 999 with the cell's row in arg1, its column in arg2 and
 * the branch list with the new selection in obj.
 */
public class BranchPopupWindow extends PopupWindow {

    private Handler handler;
    private TextView titleView;
    private ListView branchList;
    private ArrayAdapter<String> branchAdapter;

    /**
     * After bind this refers to the list returned by cell.getBranches(), and confirm changes the
     * Branch objects in it.
     */
    private List<Branch> branches = new ArrayList<>();
    private TablePosition tablePosition;

    public BranchPopupWindow(Context context, Handler handler) {
        this.handler = handler;
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_branch, null);
        titleView = (TextView) contentView.findViewById(R.id.tvTitle);
        branchList = (ListView) contentView.findViewById(R.id.lvBranch);
        contentView.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentView.findViewById(R.id.tvConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Setting a background drawable together with the outside-touchable and focusable flags
        // lets a touch outside the popup or the back key dismiss it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
    }

    /**
     * Shows the branches of the cell at the given position, with its current selection checked.
     */
    public void bind(TableCell cell, TablePosition tablePosition) {
        this.tablePosition = tablePosition;
        branches = cell.getBranches();
        titleView.setText(cell.getColumn_title());

        // The choice mode and row layout follow the cell type: only MULTI gives checkboxes, and
        // every other type gives radio-button single choice.
        boolean multi = TableCell.MULTI.equals(cell.getColumn_type());
        List<String> names = new ArrayList<>();
        for (Branch branch : branches) {
            names.add(branch.getDisplay_value());
        }
        // clearChoices drops checks left from a previous cell; setItemChecked after setAdapter
        // then marks each branch by its index, so list positions match indices in branches.
        branchList.clearChoices();
        branchList.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        branchAdapter = new ArrayAdapter<>(branchList.getContext(), multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, names);
        branchList.setAdapter(branchAdapter);
        for (int i = 0; i < branches.size(); i++) {
            branchList.setItemChecked(i, branches.get(i).isSelected());
        }
    }

    private void confirm() {
        // A null result deselects every branch. In single mode at most one position is true, so
        // checking the second of three rows leaves only that branch selected and the other two
        // false.
        SparseBooleanArray checked = branchList.getCheckedItemPositions();
        List<Branch> selection = new ArrayList<>();
        for (int i = 0; i < branches.size(); i++) {
            Branch branch = branches.get(i);
            branch.setSelected(checked != null && checked.get(i));
            // Every branch is added, selected or not, so the receiver must read each selected flag
            // rather than the list's length.
            selection.add(branch);
        }

        // For a cell at row 3, column 1 the handler gets what 999, arg1 3 and arg2 1.
        Message msg = handler.obtainMessage();
        msg.what = 999;
        msg.arg1 = tablePosition.getRow();
        msg.arg2 = tablePosition.getColumn();
        msg.obj = selection;
        handler.sendMessage(msg);
        dismiss();
    }
}
