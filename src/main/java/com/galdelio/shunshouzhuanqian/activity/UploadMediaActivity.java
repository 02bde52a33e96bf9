/*
 * Lists the audio files the local database marks as "uploading" and uploads each to Qiniu storage.
 * loadData builds one MediaUploadEntity per such row, and the upload button starts uploadAll,
 * which asks UploadApi for a token per entity and then puts the file through the UploadManager
 * created in initData. Progress and completion callbacks write into the entity and refresh the
 * adapter; a successful upload also marks the database row done. The FileRecorder keeps
 * resumable-upload records under SSZQApplication.recorderDir.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.adapter.MediaUploadAdapter;
import com.galdelio.shunshouzhuanqian.api.UploadApi;
import com.galdelio.shunshouzhuanqian.entity.MediaUploadEntity;
import com.galdelio.shunshouzhuanqian.entity.UploadFile;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 上传媒体文件界面
 */
public class UploadMediaActivity extends BaseActivity {

    // 按钮
    TextView backButton;

    /**
     * Found in initView from the layout.
     */
    TextView uploadTipText;
    LinearLayout uploadCompleteLayout;
    LinearLayout uploadLayout;

    // 列表
    ListView recordsListView;
    Button uploadButton;

    // 适配器
    MediaUploadAdapter recordsAdapter;

    // 数据
    List<MediaUploadEntity> mediaEntities;

    /**
     * Stays null if creating the FileRecorder throws IOException, which is only logged.
     */
    private UploadManager qiniuUploader;
    boolean uploadStarted = false;
    boolean uploadDone = false;

    int pendingCount = 0;

    @Override
    public void initData() {
        mediaEntities = new ArrayList<>();

        try {
            qiniuUploader = new UploadManager(new FileRecorder(SSZQApplication.recorderDir),
                    new KeyGenerator() {
                        // Record key is the upload key, "_._", then the reversed absolute path, so
                        // key "a.amr" with path "/sd/a.amr" gives "a.amr_._rma.a/ds/".
                        public String gen(String key, File file) {
                            String path = key + "_._"
                                    + new StringBuffer(file.getAbsolutePath()).reverse();
                            return path;
                        }
                    });
        } catch (IOException e) {
            Log.e("QiniuLab", e.getMessage());
        }
    }

    /**
     * Encodes the string as UTF-8 and returns the raw 20-byte SHA-1 digest, not a hex string.
     */
    public static byte[] sha1(String data)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] bytes = data.getBytes("utf-8");
        MessageDigest instance = MessageDigest.getInstance("sha1");
        byte[] digest = instance.digest(bytes);

        return digest;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_upload_media);

        // 顶部导航
        backButton = (TextView) findViewById(R.id.tvLeft);
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 上传提示
        uploadTipText = (TextView) findViewById(R.id.tvUploadTip);
        uploadCompleteLayout = (LinearLayout) findViewById(R.id.llUploadComplete);
        uploadLayout = (LinearLayout) findViewById(R.id.llUpload);

        recordsListView = (ListView) findViewById(R.id.lvRecords);
        uploadButton = (Button) findViewById(R.id.btUpload);

        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.upload_list);

        // The adapter shares mediaEntities, which loadData fills before calling notify.
        recordsAdapter = new MediaUploadAdapter(UploadMediaActivity.this, mediaEntities);
        recordsListView.setAdapter(recordsAdapter);

        uploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                uploadAll();
            }
        });
    }

    @Override
    public void loadData() {
        // Only rows with status "uploading" and type "audio" are loaded; a null or empty result
        // leaves the list empty.
        List<UploadFile> uploadFiles = DataSupport
                .where("status = ? and type = ?", "uploading", "audio")
                .find(UploadFile.class);
        if (uploadFiles != null && uploadFiles.size() > 0) {
            for (UploadFile uploadFile : uploadFiles) {
                MediaUploadEntity mediaUploadEntity = new MediaUploadEntity();
                mediaUploadEntity.setProgress(0);
                mediaUploadEntity.setUploadFile(uploadFile);

                // The local file sits in SSZQApplication.mediaDir under the row's file key, the
                // same path uploadFile reads later.
                File recordFile = new File(
                        SSZQApplication.mediaDir + "/" + mediaUploadEntity.getUploadFile().getFile_key());
                // Status 1 when the local file exists, 4 when it does not; progress starts at 0
                // either way.
                if (recordFile != null && recordFile.exists()) {
                    mediaUploadEntity.setStatus(1);
                } else {
                    mediaUploadEntity.setStatus(4);
                }

                mediaEntities.add(mediaUploadEntity);
            }
        }
        recordsAdapter.notifyDataSetChanged();
    }

    /**
     * Each entity gets its own token request, and the requests run independently of each other.
     */
    final void uploadAll() {
        for (MediaUploadEntity mediaUpload : mediaEntities) {
            fetchUploadToken(mediaUpload);
        }
    }

    private void fetchUploadToken(final MediaUploadEntity mediaUploadEntity) {
        // The token is requested for the file key, the same key later passed to put.
        UploadApi.getInstance().getUploadToken(mediaUploadEntity.getUploadFile().getFile_key(),
                new FunctionCallback<String>() {

                    @Override
                    public void done(String token, AVException avex) {
                        // A failed or null token is only logged; that entity's status and progress
                        // stay unchanged.
                        if (avex != null) {
                            Log.e("QiniuLab", "fetch upload token failed", avex);
                        } else if (token != null) {
                            uploadFile(mediaUploadEntity, token);
                        }
                    }

                });
    }

    private void uploadFile(final MediaUploadEntity mediaUploadEntity, final String token) {
        File uploadFile = new File(
                SSZQApplication.mediaDir + "/" + mediaUploadEntity.getUploadFile().getFile_key());
        qiniuUploader.put(uploadFile, mediaUploadEntity.getUploadFile().getFile_key(), token,
                new UpCompletionHandler() {

                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        // On success a fresh UploadFile carries only the changed fields, and
                        // update with the stored id writes them to the existing row so it no
                        // longer matches the "uploading" query.
                        if (info.isOK()) {
                            // 更新录音文件上传状态
                            UploadFile uploadFile = new UploadFile();
                            uploadFile.setInUpload(false);
                            uploadFile.setStatus(UploadFile.DONE);
                            uploadFile.update(mediaUploadEntity.getUploadFile().getId());

                            mediaUploadEntity.setStatus(MediaUploadEntity.UPLOAD_SUCCESS);
                        } else {
                            // Any non-OK response marks the entity failed; the database row stays
                            // "uploading" and is listed again next time.
                            mediaUploadEntity.setStatus(MediaUploadEntity.UPLOAD_FAIL);
                        }

                        recordsAdapter.notifyDataSetChanged();
                    }

                }, new UploadOptions(null, null, false, new UpProgressHandler() {

                    @Override
                    public void progress(String key, double percent) {
                        // Qiniu reports progress as a fraction, scaled to a whole percent: 0.375
                        // becomes 37.
                        mediaUploadEntity.setProgress((int) (percent * 100));
                        recordsAdapter.notifyDataSetChanged();
                    }

                }, new UpCancellationSignal() {

                    @Override
                    public boolean isCancelled() {
                        // Never asks to cancel, so an upload runs until it completes or fails.
                        return false;
                    }

                }));
    }

}
