/*
 * Shows a grid of answer branches for a choice question and keeps branch selection in step with
 * photo uploads. onCreateView binds the grid and its touch listener. loadAnswer takes the
 * question's branch list, wraps it in a BranchAdapter with the status and redo flag, and installs
 * BranchItemClickListener. The upload callbacks edit those branch objects and redraw the grid with
 * notifyDataSetChanged. loadAnswer must have run before them, and selectedIndex must name the
 * photographed branch before onUploadSuccess is called.
 */
package com.galdelio.shunshouzhuanqian.fragment.question;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.adapter.table.BranchAdapter;
import com.galdelio.shunshouzhuanqian.entity.Branch;
import com.galdelio.shunshouzhuanqian.entity.TakePhotoObject;
import com.galdelio.shunshouzhuanqian.util.StringUtil;
import com.galdelio.shunshouzhuanqian.view.InScrollViewGridView;
import com.galdelio.shunshouzhuanqian.widget.PromptDialog;

import java.util.ArrayList;
import java.util.List;

public class ChoiceFragment extends BaseQFragment {
    InScrollViewGridView branchGrid;
    BranchAdapter branchAdapter;
    List<Branch> branches;
    int selectedIndex;


    public ChoiceFragment() {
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
            rootView = inflater.inflate(R.layout.fm_question_choice, container, false);
        }
        branchGrid = (InScrollViewGridView) rootView.findViewById(R.id.gvBranches);
        branchGrid.setOnTouchListener(new ChoiceTouchListener(this));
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
    public void onUploadSuccess(String file_key  ) {

        // Types other than these two skip the reset, so branches selected earlier stay selected.
        if (question.getType().equals("single") || question.getType().equals("picture_single")) {//单选，勾选某一项，其他项都去掉，删掉拍摄的照片
            for (Branch branch : branches) {
                branch.setSelected(false);
                branch.setTake_photos(null);
            }
        }
        // The uploaded key is stored on the chosen branch in two forms: a one-element
        // TakePhotoObject list stamped with SSZQApplication.REGULAR_TIME, and a one-element key
        // list. The branch is then marked selected.
        List<TakePhotoObject> take_photo_objects= new ArrayList<>();
        TakePhotoObject take_photo_object=new TakePhotoObject();
        take_photo_object.setKey(file_key);
        take_photo_object.setTime(SSZQApplication.REGULAR_TIME);
        take_photo_objects.add(take_photo_object);
        branches.get(selectedIndex).setTake_photo_objects(take_photo_objects);
        List<String> keyList=new ArrayList<>();
        keyList.add(file_key);
        branches.get(selectedIndex).setTake_photos(keyList);
        branches.get(selectedIndex).setSelected(true);
        branchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUploadFailed(String file_path) {
        // The value is compared with branch ids, so the branch whose id equals it is unselected
        // and given empty photo lists. An empty value skips the search entirely.
        if (!StringUtil.isEmpty(file_path)) {
            for (Branch branch : branches) {
                if (branch.getBranch_id().equals(file_path)) {
                    branch.setTake_photo_objects(new ArrayList<TakePhotoObject>());
                    branch.setSelected(false);
                    branch.setTake_photos(new ArrayList<String>());
                    branchAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    @Override
    public void refreshUi() {
        branchAdapter.setEnabled(true);
    }
    @Override
    public void loadAnswer() {
        // A null or empty branch list leaves the adapter and item listener unset, so the grid
        // shows nothing.
        if (question.getBranches() != null && question.getBranches().size() > 0) {
            this.branches = question.getBranches();
            branchAdapter = new BranchAdapter(getContext(), branches, question.getStatus(), question.isStartRedo());
            branchGrid.setAdapter(branchAdapter);
            branchGrid.setOnItemClickListener(new BranchItemClickListener(this));
        }
    }
    private void showBranchPhoto(final Branch branch, int position) {
        PhotoLoadCallback callback = null;
        // The callback is left null only in preview without a started redo, so the dialog just
        // displays the photo. Otherwise PhotoLoadCallback receives the position and the branch.
        if (!(isPreview && !question.isStartRedo())) {
            callback = new PhotoLoadCallback(this, position, branch);
        }
        // Only the first photo key is shown, so the branch must already hold at least one key.
        PromptDialog.showPhotoDialog(getContext(), branch.getTake_photos().get(0), callback);
    }
}
