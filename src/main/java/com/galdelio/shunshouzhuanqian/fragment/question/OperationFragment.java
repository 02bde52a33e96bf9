/*
 * Shows a question of the operation kind with no answer input. onCreateView inflates
 * fm_question_operation into the inherited rootView and hands it to initView. The other overrides
 * only call their superclass or do nothing, so loading answers, refreshing the UI and upload
 * results have no effect here.
 */
package com.galdelio.shunshouzhuanqian.fragment.question;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdelio.shunshouzhuanqian.R;

public class OperationFragment extends BaseQFragment {

    public OperationFragment() {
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
        // rootView is reused when the view is recreated, so inflation happens once, but initView
        // still runs on each call.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fm_question_operation, container, false);
        }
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

    }

    @Override
    public void loadAnswer() {

    }

}
