/*
 * Uploads queued local files one at a time on a dedicated looper thread. onStartCommand builds an
 * upload manager aimed at the host and port of the server base URL, then starts the worker thread.
 * That thread's handler drives the loop: MSG_UPLOAD_NEXT loads rows with status "uploading", gets
 * a token (cached for pictures, per file for audio) and calls uploadFile, whose callback marks the
 * row and queues the next message. MSG_RETRY waits ten seconds, MSG_REAUTH drops the cached token,
 * and MSG_FINISH stops the service once nothing is left. Progress shows in an ongoing notification
 * and in EventBus events, and checkActivityCompleted updates per-activity counters and reports
 * errors to the server when an activity has no uploading files left.
 */
package com.galdelio.sszq.common.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.UnUploadFileUA;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.eventBus.UAEvent;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import rx.Subscriber;

public class FileUploadService extends Service {

    /**
     * Set to true on every start command and never cleared in this class.
     */
    public static boolean running;

    private static final String TAG = "FileUploadService";
    private UploadManager uploadManager;
    private UploadWorkerThread workerThread;
    /**
     * Static and assigned only once the worker thread runs, so sendMessage and triggerUpload need
     * the service to have started that thread first.
     */
    private static Handler workerHandler;
    /**
     * Message codes handled by the worker handler; each is sent with no payload.
     */
    private static final int MSG_UPLOAD_NEXT = 1;
    private static final int MSG_RETRY = 2;
    private static final int MSG_FINISH = 3;
    private static final int MSG_REAUTH = 4;
    /**
     * True between posting "haveUAsFilesUploading" and posting "allUAsAllFilesUploaded", so each
     * of those events is posted once per change rather than on every loop pass.
     */
    public static boolean allUAsUploading = false;

    /**
     * Cached picture token, reused for every picture until a 401 leads to MSG_REAUTH; audio tokens
     * are fetched per file and never stored here.
     */
    private String uploadToken;
    /**
     * In-memory queue, reloaded from the database only when it is empty; its first entry is the
     * file being worked on.
     */
    private List<UploadFile> pendingFiles = new ArrayList<>();

    /**
     * Static, so the builder and manager outlive a service instance within the process and are set
     * up once by initNotification.
     */
    private static NotificationCompat.Builder notificationBuilder;
    private static NotificationManager notificationManager;
    private static final int UPLOAD_NOTIFICATION_ID = 10001;

    /**
     * Guards uploadFile so that a second call while a put is in flight is ignored; cleared in the
     * upload callback or when the local file is missing.
     */
    private boolean uploading;

    public FileUploadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created once per service instance; repeated start commands reuse it and the worker
        // thread.
        if (uploadManager == null) {
            // Files go up to the host of the server's base URL, for example "127.0.0.1:8080".
            HttpUrl server = HttpUrl.parse(NetworkManager.getBaseUrl());
            // The fixed zone lists the server's host and port as the only upload host, and HTTPS
            // follows the base URL scheme; if HttpUrl cannot parse the base URL it returns null
            // and the next line throws.
            Configuration configuration = new Configuration.Builder()
                    .zone(new FixedZone(new String[]{server.host() + ":" + server.port()}))
                    .useHttps(server.isHttps())
                    .build();
            uploadManager = new UploadManager(configuration);
        }
        if (workerThread == null) {
            workerThread = new UploadWorkerThread();
            workerThread.start();
        }
        running = true;
        // Returns the superclass start mode unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Looper thread that owns workerHandler; every message is handled one at a time on this
     * thread, which keeps queue and token steps in order.
     */
    class UploadWorkerThread extends Thread {
        @Override
        public void run() {
            // The looper must exist before the Handler is created, since the no-argument Handler
            // binds to the current thread's looper.
            Looper.prepare();
            workerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_UPLOAD_NEXT:
                            // Refills from the database only when the list is empty, so the head
                            // file is not swapped out while it is being retried.
                            if (pendingFiles.size() == 0) {
                                pendingFiles = DataSupport.where("status = ?", "uploading").find(UploadFile.class);
                            }
                            if (pendingFiles.size() == 0) {
                                // For example, once files have been seen (flag true) and the queue
                                // drains, one "allUAsAllFilesUploaded" event is posted and the
                                // flag goes back to false.
                                if (allUAsUploading) {
                                    allUAsUploading = false;
                                    UAEvent uaEvent = new UAEvent();
                                    uaEvent.setType("allUAsAllFilesUploaded");
                                    EventBus.getDefault().post(uaEvent);
                                }
                                //当前就绪状态上传完成
                                uploading = false;
                                // MSG_FINISH is queued behind this message and leads to stopSelf;
                                // the return skips the notification update below, and the
                                // notification is removed.
                                FileUploadService.sendMessage(MSG_FINISH);
                                if (notificationManager != null) {
                                    notificationManager.cancel(UPLOAD_NOTIFICATION_ID);
                                }
                                return;
                            }
                            if (!allUAsUploading) {
                                allUAsUploading = true;
                                UAEvent uaEvent = new UAEvent();
                                uaEvent.setType("haveUAsFilesUploading");
                                EventBus.getDefault().post(uaEvent);
                            }
                            // Shows the remaining count; with 3 pending files, the
                            // pic_uploading_num string is formatted with 3.
                            initNotification();
                            notificationBuilder.setContentText(getApplication().getString(R.string.pic_uploading_num, pendingFiles.size()));
                            notificationManager.notify(UPLOAD_NOTIFICATION_ID, notificationBuilder.build());
                            if (pendingFiles.size() != 0) {
                                //只会有一个正在上传
                                final UploadFile uploadFile = pendingFiles.get(0);
                                // Only the picture and audio types lead to an upload call; for any
                                // other type no follow-up message is sent from here.
                                if (uploadFile.getType().equals("picture")) {
                                    // A picture token is fetched only when none is cached; on
                                    // success it is stored and reused for later pictures.
                                    if (uploadToken == null) {
                                        Subscriber uploadTokenSubscriber = new Subscriber() {
                                            @Override
                                            public void onCompleted() {

                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                try {
                                                    // Waits 1000 × 10 ms = 10 seconds on the thread that
                                                    // delivers this callback, then queues another
                                                    // attempt at the same head file.
                                                    Thread.sleep(1000 * 10);
                                                    FileUploadService.sendMessage(MSG_UPLOAD_NEXT);
                                                } catch (InterruptedException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onNext(Object o) {
                                                handleResult((ErrorInfo) o);
                                            }

                                            public void handleResult(ErrorInfo info) {
                                                // Any result other than "success" is handled like an
                                                // error: wait ten seconds and try the head file
                                                // again.
                                                if (info.getType().equals("success")) {
                                                    uploadToken = (String) info.object;
                                                    uploadFile(uploadToken, uploadFile);
                                                } else {
                                                    try {
                                                        Thread.sleep(1000 * 10);
                                                        FileUploadService.sendMessage(MSG_UPLOAD_NEXT);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        };
                                        ServerApi.getInstance().getImageToken(false, uploadTokenSubscriber);
                                    } else {
                                        uploadFile(uploadToken, uploadFile);
                                    }
                                } else if (uploadFile.getType().equals("audio")) {
                                    // Each audio file gets its own token, requested with its file
                                    // key and not cached, so MSG_REAUTH only restarts the loop for
                                    // audio.
                                    ServerApi.getInstance().getMediaToken(false, uploadFile.getFile_key(), new Subscriber() {
                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            try {
                                                Thread.sleep(1000 * 10);
                                                FileUploadService.sendMessage(MSG_UPLOAD_NEXT);
                                            } catch (InterruptedException e1) {
                                                e1.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onNext(Object o) {
                                            handleResult((ErrorInfo) o);
                                        }

                                        public void handleResult(ErrorInfo info) {
                                            if (info.getType().equals("success")) {
                                                String audioToken = (String) info.object;
                                                uploadFile(audioToken, uploadFile);
                                            } else {
                                                try {
                                                    Thread.sleep(1000 * 10);
                                                    FileUploadService.sendMessage(MSG_UPLOAD_NEXT);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                        // The ten-second sleep runs on the worker thread itself, so no other
                        // message is handled until it ends.
                        case MSG_RETRY:
                            try {
                                Thread.sleep(1000 * 10);
                                FileUploadService.sendMessage(MSG_UPLOAD_NEXT);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        case MSG_FINISH:
                            // Reached only after a pass finds no uploading rows.
                            stopSelf();
                            break;
                        case MSG_REAUTH:
                            // Clearing the cached token makes the next picture upload fetch a
                            // fresh one.
                            uploadToken = null;
                            FileUploadService.sendMessage(MSG_UPLOAD_NEXT);
                            break;
                    }
                }
            };
            // Queued before loop() starts, so the first queue pass runs as soon as the looper
            // begins.
            sendMessage(MSG_UPLOAD_NEXT);
            Looper.loop();
        }
    }

    /**
     * Posts an empty message with the given code to the worker handler; every path that moves the
     * loop forward goes through here or triggerUpload.
     */
    private static void sendMessage(int what) {
        Message msg = workerHandler.obtainMessage();
        msg.what = what;
        msg.sendToTarget();
    }

    /**
     * Lazily builds one ongoing, max-priority notification that is reused for every count update;
     * both fields are static, so the setup happens once per process.
     */
    private void initNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.pic_uploading));
            notificationBuilder.setSmallIcon(R.drawable.jpush_notification_icon);
            notificationBuilder.setTicker(getApplication().getString(R.string.upload_file_ticker));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setOngoing(true);
        }
        if (notificationManager == null) {
            notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        }
    }

    /**
     * Resolves the local path from the file's type and activity fields. A missing file is marked
     * "unFind" and the loop moves on; otherwise the file goes to the upload manager with its file
     * key as the remote key.
     */
    private void uploadFile(final String token, final UploadFile file) {
        if (!uploading) {
            uploading = true;
            File uploadFile = null;
            final String filePath;
            if (file.getType().equals("picture")) {
                if (!TextUtils.isEmpty(file.getActivity_id())) {
                    if (TextUtils.isEmpty(file.getPoi_name())) {
                        filePath = SSZQBaseApplication.PICS_DIR + "/" + file.getActivity_name() + "_" + file.getActivity_id();
                    } else {
                        filePath = SSZQBaseApplication.PICS_DIR + "/" + file.getPoi_name() + "_" + file.getActivity_name() + "_" + file.getActivity_id();
                    }
                } else {
                    filePath = SSZQBaseApplication.PICS_DIR;
                }
                uploadFile = new File(filePath + "/" + file.getFile_key());
            } else if (file.getType().equals("audio")) {
                uploadFile = new File(SSZQBaseApplication.SOUNDS_DIR + "/" + file.getActivity_id() + "/amr/" + file.getFile_key());
            }
            // A missing file still advances the activity's uploaded counters in
            // checkActivityCompleted, and the next file is queued at once.
            if (!uploadFile.exists()) {
                pendingFiles.remove(file);
                uploading = false;
                //本地文件不存在，标记为未找到
                file.setStatus("unFind");
                file.setErr_info("unFind");
                file.update(file.getId());
                checkActivityCompleted(file);
                sendMessage(MSG_UPLOAD_NEXT);
            } else {
                uploadManager.put(uploadFile, file.getFile_key(), token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        pendingFiles.remove(file);
                        uploading = false;
                        // Status 614 is treated the same as success, so the row is committed and
                        // the loop moves on.
                        if (info.isOK() || info.statusCode == 614) {
                            //上传成功
                            file.setStatus("committed");
                            file.update(file.getId());
                            checkActivityCompleted(file);
                            sendMessage(MSG_UPLOAD_NEXT);
                        } else if (info.statusCode == 401) {
                            sendMessage(MSG_REAUTH);
                        } else {
                            //非鉴权异常，未知错误，保存错误信息，重试上传下一个
                            if (!info.isNetworkBroken()) {
                                file.setErr_info(info.statusCode + "");
                            }
                            sendMessage(MSG_RETRY);
                            Log.e(TAG, info.toString());
                        }
                    }
                }, null);
            }
        }
    }

    /**
     * Lets other code restart the loop after saving new rows; the service must already be running
     * so that workerHandler exists. While a put is in flight, the extra pass reaches uploadFile,
     * which ignores it because uploading is true.
     */
    public static void triggerUpload() {
        Message msg = workerHandler.obtainMessage();
        msg.what = MSG_UPLOAD_NEXT;
        msg.sendToTarget();
    }

    /**
     * Runs after each committed or missing file; files without an activity id skip all
     * bookkeeping.
     */
    private void checkActivityCompleted(UploadFile file) {
        if (file.getActivity_id() != null) {
            //当前上传成功后，有相关的自合集未上传完成，更新未上传完成文件的uploaded_number,更新type
            List<UnUploadFileUA> unUploadFileUAList = DataSupport.where("activity_id = ? and type in(?,?)", file.getActivity_id(), "1", "2").find(UnUploadFileUA.class);
            if (unUploadFileUAList.size() > 0) {
                for (UnUploadFileUA unUploadFileUA : unUploadFileUAList) {
                    int uploadedNumber = unUploadFileUA.getUploaded_number() + 1;
                    unUploadFileUA.setUploaded_number(uploadedNumber);
                    if (unUploadFileUA.getFile_number() > uploadedNumber) {
                        unUploadFileUA.setType(2);
                    } else {
                        unUploadFileUA.setType(3);
                    }
                    unUploadFileUA.save();
                }
            }
            // An activity counts as done when none of its rows still has status uploading;
            // committed and unFind rows both count as finished.
            List<UploadFile> unCompletedFiles = DataSupport.where("activity_id = ? and status = ?", file.getActivity_id(), "uploading").find(UploadFile.class);
            //查看当前自合集是否全部上传完成
            if (unCompletedFiles.size() == 0) {
                UAEvent uaEvent = new UAEvent();
                uaEvent.setType("singleUAAllFilesUploaded");
                UserActivity ua = new UserActivity();
                ua.setActivity_id(file.getActivity_id());
                uaEvent.setUserActivity(ua);
                EventBus.getDefault().post(uaEvent);

                //通知后台当前自合集所有文件上传完毕，并将错误资源记录回传
                List<UploadFile> uploadedFileList = DataSupport.where("activity_id = ?", file.getActivity_id()).find(UploadFile.class);
                HashMap<String, String> errResources = new HashMap<>();
                for (UploadFile uploadFile : uploadedFileList) {
                    if (!TextUtils.isEmpty(uploadFile.getErr_info())) {
                        errResources.put(uploadFile.getFile_key(), uploadFile.getErr_info());
                    }
                }
                // A JSONException from the call is only printed, and the upload loop goes on
                // either way.
                try {
                    UserActivityApi.getInstance().uploadPhotoResourceErrors(file.getActivity_id(), errResources, new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(Object o) {
                            handleResult((ErrorInfo) o);
                        }

                        public void handleResult(ErrorInfo info) {

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only delegates to the superclass; the worker thread, the static handler and the notification
     * fields are left untouched.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
