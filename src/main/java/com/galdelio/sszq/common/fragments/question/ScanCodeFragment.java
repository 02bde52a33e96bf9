/*
 * Collects a list of scanned codes as a question's answer, stored as one comma-separated string in
 * the question. initData splits that string into codeList, binds it to the list view and wires the
 * scan button, which opens ScannerActivity with the current codes. The scanner returns the full
 * list, and onActivityResult replaces codeList with it, toggles the divider footer, joins the
 * codes back into the answer string and refreshes the answer state. onRedoStarted uses the adapter
 * and button assigned in initData, so initData must run first.
 */
package com.galdelio.sszq.common.fragments.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.view.InScrollViewListView;
import com.galdelio.sszq.common.adapter.CodeListAdapter;
import com.galdelio.sszq.common.activities.ScannerActivity;

import java.util.ArrayList;
import java.util.List;

public class ScanCodeFragment extends BaseQFragment {
    /**
     * Request code matched in onActivityResult, together with RESULT_OK, to accept the scanner's
     * list.
     */
    public final static int REQUEST_SCAN_CODE = 40;

    ImageView scanButton;

    InScrollViewListView codeListView;

    View dividerView;

    /**
     * Mirrors the comma-separated answer; the adapter holds this same list instance, so clear,
     * addAll and notifyDataSetChanged are enough to refresh the view.
     */
    private ArrayList<String> codeList = new ArrayList<>();
    private CodeListAdapter codeAdapter;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fm_question_scan_code, container, false);
        }

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onRedoStarted() {
        // Clears both the stored answer and the shown list, then unlocks scanning for the redo.
        question.setString_answer("");
        codeList.clear();
        codeAdapter.notifyDataSetChanged();
        scanButton.setEnabled(true);
    }

    @Override
    public void initData() {
        scanButton = (ImageView) rootView.findViewById(R.id.ivScanCode);
        scanButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (question.getStatus().equals("redo") && !question.isStartRedo()) {
                    Toast.makeText(getContext(), getString(R.string.click_redo_button), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivity(), ScannerActivity.class);
                    // The current codes are sent so the scanner starts from them; the list it
                    // returns replaces codeList completely.
                    intent.putExtra("scanType", 1);
                    intent.putStringArrayListExtra("codeList", codeList);
                    startActivityForResult(intent, REQUEST_SCAN_CODE);
                }
            }
        });

        codeListView = (InScrollViewListView) rootView.findViewById(R.id.lvCodes);
        codeList.clear();
        // An empty answer leaves the list empty; otherwise the answer is split on commas, so "A,B"
        // becomes two entries.
        if (!TextUtils.isEmpty(question.getString_answer())) {
            String[] codeArray = question.getString_answer().split(",");
            if (codeArray.length > 0) {
                for (int i = 0; i < codeArray.length; i++) {
                    codeList.add(codeArray[i]);
                }
            }

        }
        codeAdapter = new CodeListAdapter(getContext(), codeList);
        codeListView.setAdapter(codeAdapter);

        // Scanning is enabled only outside preview and when the question is not waiting in "redo"
        // status for its redo to start.
        if (!isPreview && (!question.getStatus().equals("redo") || question.isStartRedo()))
            scanButton.setEnabled(true);
        else
            scanButton.setEnabled(false);

        // The divider is used as a list footer only while the list is non-empty.
        dividerView = LayoutInflater.from(getContext()).inflate(R.layout.divider, codeListView, false);
        if (codeList.size() > 0) {
            codeListView.addFooterView(dividerView);
        }
    }

    @Override
    public void onAnswerChanged(boolean chosen) {
        // Guarded because the button is assigned only in initData.
        if (scanButton != null)
            scanButton.setEnabled(chosen);
    }

    @Override
    public void onPhotosSelected(List<String> filePaths) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SCAN_CODE) {
            // Marks the answer as changed before the new list is stored.
            dataChanged = true;
            List<String> codeList = data.getStringArrayListExtra("codeList");
            this.codeList.clear();
            this.codeList.addAll(codeList);
            // The footer count check keeps the divider from being added twice or removed when
            // absent.
            if (this.codeList.size()>0){
                if( codeListView.getFooterViewsCount()==0)
                    codeListView.addFooterView(dividerView);
            }else {
                if (codeListView.getFooterViewsCount()>0)
                    codeListView.removeFooterView(dividerView);
            }
            codeAdapter.notifyDataSetChanged();
            // Codes are joined with a trailing comma that is then removed. Example: ["A", "B"]
            // builds "A,B," and stores "A,B"; an empty list stores "".
            StringBuilder sb = new StringBuilder();

            for (String code : codeList) {
                sb.append(code + ",");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            question.setString_answer(sb.toString());
            sb.setLength(0);
            updateAnswerState();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

}
