/*
 * Question page with no answer input of its own. It inflates its layout once and hands the root
 * view to setupViews, and each of its four question hooks is empty, so redo, returned photos and
 * answer changes have no effect here.
 */
package com.galdelio.sszq.common.fragments.question;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


import java.util.List;
import com.galdelio.sszq.common.R;

public class OperationFragment extends BaseQFragment {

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
        // A view left from an earlier creation is reused, and setupViews runs on it again each
        // time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fm_question_operation, container, false);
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
    public void onRedoStarted() {}

    @Override
    public void initData() {}

    @Override
    public void onPhotosSelected(List<String> photos) {}

    @Override
    public void onAnswerChanged(boolean newAnswered) {}
}
