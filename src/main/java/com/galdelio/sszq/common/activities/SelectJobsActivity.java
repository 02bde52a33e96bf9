/*
 * Lets the current user choose one or more jobs from a list sent by the server, then save them.
 * readIntent creates the shared jobs list and the loading dialog. initViews binds that same list
 * to the adapter and wires up toggling and saving. loadData fetches the jobs and marks the ones
 * already in the user's stored job text. Saving sends the selected keys to the server. Only on a
 * "success" reply does it write the comma-joined selected values into the current user, persist it
 * and finish with RESULT_OK.
 */
package com.galdelio.sszq.common.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceInfo;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapter.UserJobAdapter;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.UserJob;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import rx.Subscriber;

/**
 * 选择职业
 */
public class SelectJobsActivity extends SSZQBaseActivity {

    ListView jobListView;
    private User user;
    /**
     * The adapter is built on this same list instance. addJobs appends into it rather than
     * replacing it, so the adapter shows the new rows after notifyDataSetChanged.
     */
    private List<UserJob> jobs;
    private UserJobAdapter jobAdapter;

    @Override
    public void readIntent() {
        user = SSZQBaseApplication.getCurrentUser();
        jobs = new ArrayList<>();
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_select_jobs);
        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);
        findViewById(R.id.tvDefaultHeaderLeft).setBackgroundResource(R.drawable.button_back_dark);
        findViewById(R.id.tvDefaultHeaderLeft).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tvDefaultHeaderTitle)).setText(R.string.job);

        ((TextView) findViewById(R.id.tvDefaultHeaderRight)).setText(R.string.save);
        findViewById(R.id.tvDefaultHeaderRight).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Keys are what the server receives, while values build the text stored on the
                // local user.
                boolean selectedJob = false;
                List<String> selectedJobs = new ArrayList<>();
                StringBuilder selectJobValue = new StringBuilder();
                for (UserJob job : jobs) {
                    if (job.isSelect()) {
                        selectedJob = true;
                        selectedJobs.add(job.getKey());
                        // Every value gets a trailing comma, so selected values A and B give
                        // "A,B,".
                        selectJobValue.append(job.getValue() + ",");
                    }
                }

                // With nothing selected, no request is sent and only a toast is shown.
                if (!selectedJob) {
                    SelectJobsActivity.this.showToast2(SelectJobsActivity.this.getString(R.string.un_select_any_job), Toast.LENGTH_SHORT);
                } else {
                    loadingDialog.show();
                    try {
                        ServerApi.getInstance().updateBaseInfo(selectedJobs, null, 0, new Subscriber() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                loadingDialog.dismiss();
                                NetworkManager.handleNetworkError(e, activity, null, false);
                            }

                            @Override
                            public void onNext(Object obj) {
                                handleResult((ErrorInfo) obj);
                            }

                            public void handleResult(ErrorInfo e) {
                                loadingDialog.dismiss();
                                // Only a "success" type changes local state. The builder cannot be
                                // empty here because a request is only sent when at least one job
                                // is selected, so trimming turns "A,B," into "A,B".
                                if (e.getType().equals("success")) {
                                    // drop the trailing comma
                                    selectJobValue.deleteCharAt(selectJobValue.length() - 1);
                                    user.setJob(selectJobValue.toString());
                                    // Persists the user, then sets it again as the application's
                                    // current user so that later reads see the new job text.
                                    user.saveThrows();
                                    SSZQBaseApplication.setCurrentUser(user);
                                    showToast2(getString(R.string.update_info_success), Toast.LENGTH_SHORT);
                                    setResult(RESULT_OK);
                                    finish();
                                } else {

                                    // Any other reply type shows the reply's own prompt and passes
                                    // the reply to the auth error handler.
                                    showToast2(e.getPromptMsg(context), Toast.LENGTH_SHORT);
                                    NetworkManager.handleAuthError(context, e);
                                }
                            }
                        });
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

        jobListView = (ListView) findViewById(R.id.lvJobs);
        jobListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the tapped job's flag in place. The adapter redraws from the same objects,
                // and the save handler later reads these flags.
                if (position >= 0) {
                    UserJob job = jobs.get(position);
                    job.setSelect(!job.isSelect());
                    jobAdapter.notifyDataSetChanged();
                }
            }
        });

        jobAdapter = new UserJobAdapter(this, jobs);
        jobListView.setAdapter(jobAdapter);
    }

    @Override
    public void loadData() {
        loadingDialog.show();
        // Asks for job names in Chinese when the device is Chinese, and in English otherwise.
        String language = DeviceInfo.isChinese(this) ? "zh_CN" : "en";
        ServerApi.getInstance().getUserJobs(language, new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                NetworkManager.handleNetworkError(e, activity, null, false);
            }

            @Override
            public void onNext(Object obj) {
                handleResult((ErrorInfo) obj);
            }

            public void handleResult(ErrorInfo e) {
                loadingDialog.dismiss();
                if (e.getType().equals("success")) {
                    // A success reply carries the job list in its object field.
                    List<UserJob> jobList = (List<UserJob>) e.object;
                    addJobs(jobList);
                } else {
                    showToast2(e.getPromptMsg(context), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(context, e);
                }
            }
        });
    }

    private void addJobs(List<UserJob> jobList) {
        for (UserJob job : jobList) {
            // A job starts selected when its value appears anywhere in the stored job text, which
            // is a substring test. With stored "A,B", both A and B are pre-checked. Empty stored
            // text leaves every job unchecked.
            if (!TextUtils.isEmpty(user.getJob()) && user.getJob().contains(job.getValue())) {
                job.setSelect(true);
            } else {
                job.setSelect(false);
            }
        }
        jobs.addAll(jobList);
        jobAdapter.notifyDataSetChanged();
    }
}
