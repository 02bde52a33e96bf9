/*
 * Shows the pending upload files of one activity and keeps that list current. readIntent loads
 * rows with status waiting, uploading or committed for the activity_id extra and builds the
 * picture folder from the first row. initViews uses that folder and the ua_name title, so it needs
 * readIntent to have run first. loadData starts a timer that re-queries the same rows on a
 * background thread, refills the shared uploadFiles list in place and signals refreshHandler to
 * redraw.
 */
package com.galdelio.sszq.common.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapter.UploadFileAdapter;
import com.galdelio.sszq.common.entities.UploadFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;

public class UAFilesActivity extends SSZQBaseActivity {

    TextView backButton;
    TextView titleView;
    TextView unUploadView;
    ListView filesList;

    private String activityId;

    private String uaName;

    private List<UploadFile> uploadFiles;

    private String uploadDir;

    private UploadFileAdapter adapter;

    private Timer refreshTimer;

    /**
     * The timer callback runs off the main thread, so it only sends a message here. This handler
     * is created while the activity is constructed and redraws the adapter on that thread; the
     * null check skips the redraw when no adapter exists yet.
     */
    private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void readIntent() {
        activityId = getIntent().getStringExtra("activity_id");

        if(activityId == null){
            finish();
        }else{
            uaName = getIntent().getStringExtra("ua_name");

            uploadFiles = new ArrayList<>();

            List<UploadFile> uploadFileList = DataSupport.where("activity_id = ? and status in (?,?,?)",
                    activityId, "waiting", "uploading",
                    "committed").find(UploadFile.class);

            if(uploadFileList != null && uploadFileList.size() > 0){
                uploadFiles.addAll(uploadFileList);

                // The folder comes from the first matching row only. For example, activity name
                // Survey with id 42 gives PICS_DIR/Survey_42, or PICS_DIR/Store_Survey_42 when the
                // row has poi name Store. If no rows match, uploadDir stays null.
                UploadFile uploadFile = uploadFileList.get(0);
                if(TextUtils.isEmpty(uploadFile.getPoi_name())){
                    uploadDir = SSZQBaseApplication.PICS_DIR+"/"+uploadFile.getActivity_name()+"_"+uploadFile.getActivity_id();
                }else{
                    uploadDir = SSZQBaseApplication.PICS_DIR+"/"+uploadFile.getPoi_name()+"_"+uploadFile.getActivity_name()+"_"+uploadFile.getActivity_id();
                }
            }
        }
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_ua_files);

        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(uaName);

        unUploadView = (TextView) findViewById(R.id.tvUnUpload);

        filesList = (ListView) findViewById(R.id.lvFiles);

        // The adapter holds the same list object that the timer clears and refills, so
        // notifyDataSetChanged alone shows the new rows.
        adapter = new UploadFileAdapter(this,uploadDir,uploadFiles);

        filesList.setAdapter(adapter);
    }

    @Override
    public void loadData() {
        // Reload the file list every 5 seconds
        refreshTimer = new Timer();
        // The first re-query waits 5 seconds, so until then the screen shows the rows loaded in
        // readIntent.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                List<UploadFile> uploadFileList = DataSupport.where("activity_id = ? and status in (?,?,?)",
                        activityId, "waiting", "uploading",
                                "committed").find(UploadFile.class);

                uploadFiles.clear();
                uploadFiles.addAll(uploadFileList);

                refreshHandler.sendEmptyMessage(1);

            }
        },5000,5000);
    }
}
