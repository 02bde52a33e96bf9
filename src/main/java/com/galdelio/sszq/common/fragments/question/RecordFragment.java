/*
 * Shows an audio-recording question by inflating its layout and leaving setup to setupViews; its
 * only behaviour of its own is clearing the recorded answer when a redo starts.
 */
package com.galdelio.sszq.common.fragments.question;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


import java.util.List;
import com.galdelio.sszq.common.R;

public class RecordFragment extends BaseQFragment {
    private static final String TAG = "RecordFragment";


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept, so the layout is inflated only once.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fm_question_record, container, false);
        }

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onRedoStarted() {
        // A redo starts from an empty answer: the audio path is emptied, the duration reset to
        // zero and the answered flag cleared, so the question counts as unanswered until a new
        // recording is set.
        question.setAudio_answer("");
        question.setAudio_duration(0);
        question.setAnswer(false);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onAnswerChanged(boolean chosen) {

    }

    @Override
    public void onPhotosSelected(List<String> filePaths) {

    }


}
