/*
 * Lists activities that still have files to upload and lets the user start uploading all of them
 * at once. loadData sets the hint from UnUploadFileUA.isHaveUnUploadFileUA. A timer then reloads
 * rows of type 1 or 2 into the shared unUploadUAs list right away and every 5 seconds, and signals
 * refreshHandler. The upload button marks waiting files as uploading and starts FileUploadService.
 * Tapping a row opens UAFilesActivity for that activity.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.adapter.UnUploadFileAdapter;
import com.galdelio.sszq.common.entities.UnUploadFileUA;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.services.FileUploadService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;

public class UnUploadFileUAsActivity extends SSZQBaseActivity {

    TextView backButton;
    TextView titleView;
    TextView uploadButton;
    TextView unUploadHint;
    ListView uaListView;

    private UnUploadFileAdapter adapter;

    private List<UnUploadFileUA> unUploadUAs = new ArrayList<>();

    /**
     * Runs on the thread that constructed the activity, so the timer thread never touches views
     * itself. It uses adapter and unUploadHint without null checks, so initViews must have run
     * before loadData starts the timer. The hint shows only while the reloaded list is non-empty.
     */
    private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();

            if(unUploadUAs.size() > 0){
                unUploadHint.setVisibility(View.VISIBLE);
            }else{
                unUploadHint.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void readIntent() {

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_un_upload_file_uas);

        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(R.string.upload_list);

        uploadButton = (TextView) findViewById(R.id.tvUpload);
        uploadButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // With an empty list the tap does nothing.
                if(unUploadUAs.size() != 0) {
                    // Mark every waiting file of these activities as uploading
                    for (UnUploadFileUA unUploadFileUA : unUploadUAs) {
                        // updateAll writes only the status field set on this blank entity. It
                        // changes every row with this activity_id that is still waiting; rows
                        // already uploading or committed stay as they are.
                        UploadFile uploadFile = new UploadFile();
                        uploadFile.setStatus("uploading");
                        uploadFile.updateAll("activity_id=? and status=?",
                                unUploadFileUA.getActivity_id(), "waiting");
                    }

                    startService(new Intent(getApplicationContext(), FileUploadService.class));
                    FileUploadService.triggerUpload();
                    showShortToast(getString(R.string.file_start_uploading));

                    // Type 2 is set only on the in-memory items, so the adapter can show them as
                    // uploading at once. The next timer tick replaces these items with whatever
                    // type the database holds.
                    for(UnUploadFileUA unUploadFileUA : unUploadUAs){
                        unUploadFileUA.setType(2);
                    }

                    FileUploadService.allUAsUploading = true;

                    adapter.notifyDataSetChanged();
                    uploadButton.setEnabled(false);
                }
            }
        });

        unUploadHint = (TextView) findViewById(R.id.tvUnUpload);

        uaListView = (ListView) findViewById(R.id.lvUAs);

        adapter = new UnUploadFileAdapter(this,unUploadUAs);

        uaListView.setAdapter(adapter);

        uaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These two extras are the ones UAFilesActivity.readIntent reads; without
                // activity_id that screen calls finish.
                Intent intent = new Intent(context,UAFilesActivity.class);

                UnUploadFileUA unUploadFileUA = unUploadUAs.get(position);

                intent.putExtra("activity_id", unUploadFileUA.getActivity_id());
                intent.putExtra("ua_name", unUploadFileUA.getActivity_name());

                startActivity(intent);
            }
        });

    }

    @Override
    public void loadData() {
        if(UnUploadFileUA.isHaveUnUploadFileUA()){
            unUploadHint.setVisibility(View.VISIBLE);
        }else{
            unUploadHint.setVisibility(View.GONE);
        }

        // Reload the pending activities right away and then every 5 seconds
        Timer refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A null result leaves the list empty, which hides the hint when the message is
                // handled.
                List<UnUploadFileUA> result = DataSupport.where("type in (?,?)",
                        "1","2").find(UnUploadFileUA.class);

                unUploadUAs.clear();

                if(result != null) {
                    unUploadUAs.addAll(result);
                }

                refreshHandler.sendEmptyMessage(1);

            }
        },0,5000);
    }

}
