/*
 * Shows the detail screen for one user activity: its highlighted description, an optional audio
 * clip, an optional PDF attachment and an optional video. readIntent gathers the id and system
 * services, initViews binds views and click handlers, and loadData fetches the activity (local
 * store first, then the network) before showDetail fills the views. The PDF is downloaded under a
 * per-task folder and then opened, the audio plays through a MediaPlayer kept across taps, and the
 * proximity sensor switches output between speaker and earpiece. The lifecycle methods stop
 * playback and release the player.
 */
package com.galdelio.sszq.common.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.DeviceStateChecker;
import com.galdelio.common.util.MathUtils;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.common.util.StringUtils;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.entities.DescriptionVideo;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.ResourceFile;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.ApiClient;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.preferences.FileOpener;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;

import rx.Subscriber;

public class SimpleUADetailActivity extends SSZQBaseActivity implements SensorEventListener {

    /**
     * Filled by loadData on a worker thread or in the network callback, then read by showDetail
     * and the click handlers; the video, PDF and audio handlers assume it is non-null.
     */
    private UserActivity userActivity;
    private String activityId;

    /**
     * Created lazily by prepareAudio and reused for each tap; onDestroy releases it and sets it
     * back to null.
     */
    private MediaPlayer mediaPlayer;
    private SensorManager sensorManager;
    /**
     * Stays null on devices without a proximity sensor; onSensorChanged then does nothing.
     */
    private Sensor proximitySensor;
    private AudioManager audioManager;

    @Override
    public void readIntent() {
        // Created here so loadData can show it before any network call starts.
        loadingDialog = new LoadingDialog(this);

        activityId = getIntent().getStringExtra("activity_id");

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_simple_ua_detail);
        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(R.string.ua_detail);

        audioPlayLayout = (LinearLayout) findViewById(R.id.llAudioPlay);
        audioBgLayout = (RelativeLayout) findViewById(R.id.rlAudioBg);
        audioImage = (SimpleDraweeView) findViewById(R.id.sdAudio);
        audioDurationView = (TextView) findViewById(R.id.tvAudioDuration);

        pdfDownloadLayout = (RelativeLayout) findViewById(R.id.rlPDFDownload);
        pdfDownloadLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (pdfFile != null) {
                    downloadOrOpenPdf(pdfFile);
                }
            }
        });
        fileNameView = (TextView) findViewById(R.id.tvFileName);
        fileSizeView = (TextView) findViewById(R.id.tvFileSize);

        videoImage = (SimpleDraweeView) findViewById(R.id.sdVideo);
        videoDurationView = (TextView) findViewById(R.id.tvDuration);
        videoLayout = (RelativeLayout) findViewById(R.id.rlPlayVideo);
        videoLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // On Wi-Fi the video starts at once; otherwise a prompt dialog is shown, and only
                // a reply message whose what is 2 starts playback.
                if (DeviceStateChecker.isWifiEnabled2(context)) {
                    playVideo(ImageUrls.getUrl(userActivity.getDescription_video().getVideo_key()));
                } else {
                    DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, getString(R.string.connect_not_wifi),
                            getString(R.string.cancel), getString(R.string.confirm), true, true, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    if (msg.what == 2) {
                                        playVideo(ImageUrls.getUrl(userActivity.getDescription_video().getVideo_key()));
                                    }
                                }
                            });
                }

            }
        });

        strategyMakeMoneyView = (TextView) findViewById(R.id.tvStrategyMakeMoney);
    }

    /**
     * Set by showDetail to the first resource of type application/pdf; while it stays null,
     * tapping the download row does nothing.
     */
    protected ResourceFile pdfFile;

    @Override
    public void loadData() {
        loadingDialog.show();
        // A no-argument Handler binds to the looper of the thread that calls loadData, so
        // showDetail runs on that thread rather than the worker thread below.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showDetail();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The local lookup runs off the calling thread; a hit skips the network request
                // entirely.
                userActivity = ActivityStore.getInstance().findWithPapers(activityId);
                if (userActivity != null) {
                    handler.sendEmptyMessage(0);
                } else {
                    // Fallback when the store has no entry; the result is handled in handleResult.
                    UserActivityApi.getInstance().getOrderTaskDetail(activityId, new Subscriber() {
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
                        public void onNext(Object object) {
                            handleResult((ErrorInfo) object);
                        }

                        // Only a type of "success" carries the activity in errorInfo.object; any
                        // other type dismisses the loading dialog and reports the error through an
                        // auth check and a toast.
                        public void handleResult(ErrorInfo errorInfo) {
                            if (errorInfo.getType().equals("success")) {
                                userActivity = (UserActivity) errorInfo.object;
                                handler.sendEmptyMessage(0);
                            } else {
                                loadingDialog.dismiss();
                                NetworkManager.handleAuthError(context, errorInfo);
                                showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    RelativeLayout audioBgLayout;
    LinearLayout audioPlayLayout;
    SimpleDraweeView audioImage;
    TextView audioDurationView;

    RelativeLayout pdfDownloadLayout;
    TextView fileNameView;
    TextView fileSizeView;

    RelativeLayout videoLayout;
    SimpleDraweeView videoImage;
    TextView videoDurationView;

    TextView backButton;
    TextView titleView;
    TextView strategyMakeMoneyView;

    private void showDetail() {
        // Only runs after userActivity has been set, so the getters below are called on a loaded
        // object.
        loadingDialog.dismiss();

        // Text between [[ and ]] is highlighted in red
        SpannableStringBuilder str = StringUtils.highlightKeywords(userActivity.getDescription(), "[[", "]]", 0xffff0000,
                (int) ScreenUtil.getDensity(this) * 18, true, true);
        // The density is cast to int before the multiply, so a density of 2.75 gives 2 * 18 = 36.
        strategyMakeMoneyView.setText(str);

        // The audio row is shown only when an audio object exists and its key is non-empty,
        // because prepareAudio builds the stream URL from that key.
        if (userActivity.getDescription_audio() != null && !TextUtils.isEmpty(userActivity.getDescription_audio().getKey())) {
            audioPlayLayout.setVisibility(View.VISIBLE);
            prepareAudio();
            audioPlayLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    toggleAudioPlay();
                }
            });
        } else {
            audioPlayLayout.setVisibility(View.GONE);
        }

        // The loop stops at the first PDF. If the list has files but none is a PDF, this method
        // leaves the row's visibility unchanged.
        if (userActivity.getResource_files().size() > 0) {
            for (ResourceFile file : userActivity.getResource_files()) {
                if (file.getType().equals("application/pdf")) {
                    pdfDownloadLayout.setVisibility(View.VISIBLE);
                    fileNameView.setText(file.getName());
                    fileSizeView.setText(MathUtils.formatSize((long) file.getSize()));
                    pdfDownloadLayout.setVisibility(View.VISIBLE);
                    pdfFile = file;
                    break;
                }
            }
        } else {
            pdfDownloadLayout.setVisibility(View.GONE);
        }

        // The thumbnail and the size text are set only when an image key exists; the row is shown
        // either way.
        if (userActivity.getDescription_video() != null) {
            videoLayout.setVisibility(View.VISIBLE);
            DescriptionVideo video = userActivity.getDescription_video();
            if (!TextUtils.isEmpty(video.getImage_key())) {
                Uri uri = Uri.parse(ImageUrls.getThumbnailUrl(video.getImage_key()));
                videoImage.setImageURI(uri);
                // The text shows the file size from convertSize with "MB" appended, not a play
                // length.
                videoDurationView.setText(MathUtils.convertSize(video.getFile_size(), 3) + "MB");
            }
        } else {
            videoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the screen is resumed, so audio routing changes
        // only when the screen is in the foreground.
        if (sensorManager != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A stopped MediaPlayer must be prepared again before it can start, so stop, prepare and
        // seek to 0 leave it ready to replay from the start.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (sensorManager != null) {
            // Unregistering here balances the registration in onResume.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        // Playback is stopped before release, and the field is set to null so no later call
        // touches a released player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    private void downloadOrOpenPdf(ResourceFile resourceFile) {
        String key = resourceFile.getKey();
        // The folder is named after the activity's task. It is rejected unless its canonical path
        // lies inside FILES_DIR, so a task value with ".." cannot escape it.
        final File sszqDir = new File(SSZQBaseApplication.FILES_DIR + "/" + userActivity.getTask());
        if (!isWithinDir(new File(SSZQBaseApplication.FILES_DIR + "/"), sszqDir)) {
            return;
        }
        // mkdir creates only the last folder level, so FILES_DIR itself must already exist.
        if (!sszqDir.exists()) {
            sszqDir.mkdir();
        }
        // The file name from the server is checked the same way, so it cannot point outside the
        // task folder.
        final File saveFile = new File(sszqDir.getAbsolutePath() + "/" + resourceFile.getName());
        if (!isWithinDir(sszqDir, saveFile)) {
            return;
        }
        // A file already on disk is treated as a complete download and opened without fetching it
        // again.
        if (saveFile.exists()) {
            if (resourceFile.getType().equals("application/pdf")) {
                FileOpener.open(context, saveFile);
            }
        } else {
            loadingDialog.show();
            // Download to a temporary file and rename it once complete
            final File tmpSaveFile = new File(sszqDir.getAbsolutePath() + "/downloading_" + resourceFile.getName());
            if (!isWithinDir(sszqDir, tmpSaveFile)) {
                loadingDialog.dismiss();
                return;
            }
            ApiClient.getInstance().downloadFileTo(ImageUrls.getUrl(key), tmpSaveFile,
                    new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            loadingDialog.dismiss();
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(Object object) {
                            loadingDialog.dismiss();
                            // Renaming happens only after the download subscriber delivers a
                            // result, and only then is the file opened; an error just dismisses
                            // the dialog and leaves the temporary file in place.
                            tmpSaveFile.renameTo(saveFile);
                            FileOpener.open(context, saveFile);
                        }
                    });
        }
    }

    /**
     * Compares canonical paths, so "." and ".." are resolved and symlinks followed before the
     * check. With base "/data/files" the prefix is "/data/files/": "/data/files/a.pdf" passes,
     * while "/data/files2/a.pdf" fails because the separator is added. Any IOException counts as
     * outside.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void playVideo(String url) {
        Intent intent = new Intent(this, PlayVideoActivity.class);
        // The player is given a URL on the API base that wraps the resource URL as a query
        // parameter, not the resource URL directly.
        intent.putExtra("url", NetworkManager.getBaseUrl() + "video?url=" + url);
        startActivity(intent);
    }

    private void prepareAudio() {
        // The row stays disabled until onPrepared fires, so a tap cannot start a player that is
        // still preparing.
        audioPlayLayout.setEnabled(false);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            // reset returns a reused player to its idle state, which setDataSource requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(ImageUrls.getUrl(userActivity.getDescription_audio().getKey()));
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    audioPlayLayout.setEnabled(true);
                }
            });
            // Durations over 60 seconds are split into minutes and seconds: 125 gives i = 2 and
            // the text 2'5''. Exactly 60 is not over 60, so it shows as 60''.
            int duration = userActivity.getDescription_audio().getDuration();
            String durationString = "";
            if (duration > 60) {
                int i = duration / 60;
                durationString = i + "'" + (duration - i * 60) + "''";
            } else {
                durationString = duration + "''";
            }
            audioDurationView.setText(durationString);
            Uri uri = Uri.parse("res://" + getPackageName() + "/" + R.drawable.ic_play_audio);
            audioImage.setImageURI(uri);
        } catch (IOException e) {
            Log.e("ua detail", "startOrStopPlayVoice() prepare is failed");
            e.printStackTrace();
        }
    }

    private void toggleAudioPlay() {
        // Does nothing until prepareAudio has created the player.
        if (mediaPlayer != null) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    // When the clip ends on its own, the static play icon is restored.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            Uri uri = Uri.parse("res://" + getPackageName() + "/" + R.drawable.ic_play_audio);
                            audioImage.setImageURI(uri);
                        }
                    });
                    mediaPlayer.start();
                    Uri uri = Uri.parse("res://" + getPackageName() + "/" + R.mipmap.ic_playing_audio);
                    // A controller with auto-play animations is used so the playing icon animates;
                    // setImageURI alone would not start the animation.
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setAutoPlayAnimations(true).setUri(uri).build();
                    audioImage.setController(controller);
                } else {
                    // Stop counts as rewind: the player is prepared again and moved to 0, so the
                    // next tap plays from the start.
                    mediaPlayer.stop();
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(0);
                    Uri uri = Uri.parse("res://" + getPackageName() + "/" + R.drawable.ic_play_audio);
                    audioImage.setImageURI(uri);
                }
            } catch (IOException e) {
                Log.e("ua detail", "startOrStopPlayVoice() prepare is failed");
                e.printStackTrace();
            }
        }
    }

    // Proximity sensor: speaker when nothing is near, earpiece when held to the ear
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (proximitySensor != null) {
            // Many proximity sensors report only near or far, giving the maximum range when
            // nothing is close. So any reading below the maximum counts as held to the ear and
            // switches to communication mode without the speaker.
            if (event.values[0] == proximitySensor.getMaximumRange()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
