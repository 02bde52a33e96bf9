/*
 * Shows upload-file records stored locally with status "unFind" in a list with pull-to-refresh and
 * load-more turned off. The list is read once, and an empty result shows the `llUploadComplete`
 * view instead. The adapter is built over the same list object that `loadData` fills, so
 * `notifyDataSetChanged` is enough to display the rows.
 */
package com.galdelio.shunshouzhuanqian.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.adapter.UploadFailedAdapter;
import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.entities.UploadFile;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class UploadFileFailedListActivity extends SSZQBaseActivity {
    TextView headerLeft;
    TextView headerTitle;
    PullToRefreshSwipeMenuListView listView;
    UploadFailedAdapter adapter;
    LinearLayout emptyView;
    private List<UploadFile> uploadFiles;
    @Override
    public void readIntent() {
        // The list must exist before `initViews` hands it to the adapter; replacing it later would
        // detach the adapter from the data.
        uploadFiles = new ArrayList<>();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_upload_file_failed_list);
        headerLeft = (TextView)findViewById(R.id.tvDefaultHeaderLeft);
        headerLeft.setBackgroundResource(R.drawable.button_back_dark);
        headerLeft.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        headerTitle = (TextView)findViewById(R.id.tvDefaultHeaderTitle);
        headerTitle.setText(R.string.upload_file_failed_list);
        listView = (PullToRefreshSwipeMenuListView)findViewById(R.id.lv);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        adapter = new UploadFailedAdapter(this,uploadFiles);
        listView.setAdapter(adapter);
        emptyView = (LinearLayout)findViewById(R.id.llUploadComplete);
    }

    @Override
    public void loadData() {
        // The records are appended to whatever the list already holds, so calling this a second
        // time would repeat rows.
        uploadFiles.addAll(DataSupport.where("status = ?", "unFind").find(UploadFile.class));
        if(uploadFiles.size()>0){
            adapter.notifyDataSetChanged();
        }else{
            // Nothing sets this view back to hidden, so with no records it stays visible.
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
