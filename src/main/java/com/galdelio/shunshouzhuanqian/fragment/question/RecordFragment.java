/*
 * Records, plays back and deletes a voice answer for one question, keeping the question's audio
 * fields, three buttons and a chronometer in step. loadAnswer draws the current state with
 * refreshViews and wires the record, play and delete listeners. startRecord2 begins a
 * MediaRecorder take and schedules RecordTimeoutTask. stopRecord saves the file as an upload and
 * writes its name and length into the question, while startPlay2 and stopPlay2 drive the
 * MediaPlayer. Helper classes receive this fragment, and EventBus carries "recording" and
 * "recordComplete" events to subscribers.
 */
package com.galdelio.shunshouzhuanqian.fragment.question;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.SSZQApplication;
import com.galdelio.shunshouzhuanqian.entity.UploadFile;
import com.galdelio.shunshouzhuanqian.entity.eventBus.QuestionEvent;
import com.galdelio.shunshouzhuanqian.util.FileUtils;
import com.galdelio.shunshouzhuanqian.util.StringUtil;
import com.galdelio.shunshouzhuanqian.view.MScrollView;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

public class RecordFragment extends BaseQFragment {
    private static final String TAG = "RecordFragment";

    Button playButton;
    Button recordButton;
    Button deleteButton;
    TextView tipView;
    Chronometer timer;
    MediaRecorder recorder;
    MediaPlayer player;
    boolean isPlaying = false;
    boolean isRecording = false;
    /**
     * Points at the current take. It stays null until refreshViews or startRecord2 sets it, and
     * deleteRecord clears it again.
     */
    File recordFile = null;
    MScrollView scrollView;
    int recordedSeconds = 0;

    public RecordFragment() {
        // Required empty public constructor

    }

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
        // Swiping the page out of view stops playback without waiting for onPause.
        if (!isVisibleToUser) {
            stopPlay2();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlay2();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fm_question_record, container, false);
        }
        // A fresh MediaPlayer is created on every view creation, even when rootView is reused.
        this.player = new MediaPlayer();
        scrollView = (MScrollView) rootView.findViewById(R.id.scrollView);
        timer = (Chronometer) rootView.findViewById(R.id.cmRecordTime);
        timer.setOnChronometerTickListener(new RecordTickListener(this));
        tipView = (TextView) rootView.findViewById(R.id.tvRecordTip);
        recordButton = (Button) rootView.findViewById(R.id.btRecord);

        playButton = (Button) rootView.findViewById(R.id.btPlayRecord);
        deleteButton = (Button) rootView.findViewById(R.id.btDeleteRecord);
        // && binds before ||: record and delete are disabled in preview, or for a "redo" question
        // whose redo has not started.
        if (isPreview || question.getStatus().equals("redo") && !question.isStartRedo()) {
            recordButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            recordButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
        initView(rootView);
        return rootView;
    }

    @Override
    public void onUploadSuccess(String file_key) {

    }

    @Override
    public void onUploadFailed(String file_path) {

    }

    @Override
    public void refreshUi() {
        // Clears the stored audio name and duration and marks the question unanswered, so
        // refreshViews then draws the no-recording state.
        this.recordButton.setEnabled(true);
        this.deleteButton.setEnabled(true);
        question.setAudio_answer("");
        question.setAudio_duration(0);
        question.setAnswer(false);
        refreshViews();
    }

    /**
     * Derives the tip and all three button backgrounds from the question. With an audio name,
     * recordFile is rebuilt under SSZQApplication.FILE_DIR and pickerFileName is set. An existing
     * file allows play, and also delete when answering is allowed; a missing file allows only a
     * new recording. Answering is allowed outside preview when the status is "none", or "redo"
     * with the redo started.
     */
    final void refreshViews() {
        // For example, a stored duration of 75 shows as 00:01:15.
        timer.setText(formatDuration(question.getAudio_duration()));
        if (!StringUtil.isEmpty(question.getAudio_answer())) {
            recordFile = new File(SSZQApplication.FILE_DIR + "/" + question.getAudio_answer());
            pickerFileName = question.getAudio_answer();
            tipView.setText(R.string.record_complete);
            if (recordFile.exists()) {
                playButton.setBackgroundResource(R.drawable.bt_play);
                recordButton.setBackgroundResource(R.drawable.bt_un_record);
                if (!isPreview && (question.getStatus().equals("none") || question.getStatus().equals("redo") && question.isStartRedo())) {
                    deleteButton.setBackgroundResource(R.drawable.bt_delete);
                } else {
                    deleteButton.setBackgroundResource(R.drawable.bt_un_delete);
                }
            } else {
                playButton.setBackgroundResource(R.drawable.bt_un_play);
                deleteButton.setBackgroundResource(R.drawable.bt_un_delete);
                if (!isPreview && (question.getStatus().equals("none") || question.getStatus().equals("redo") && question.isStartRedo())) {
                    recordButton.setBackgroundResource(R.drawable.bt_start_record);
                } else {
                    recordButton.setBackgroundResource(R.drawable.bt_un_record);
                }
            }

        } else {
            tipView.setText(R.string.click_record);
            if (!isPreview && (question.getStatus().equals("none") || question.getStatus().equals("redo") && question.isStartRedo())) {
                playButton.setBackgroundResource(R.drawable.bt_un_play);
                recordButton.setBackgroundResource(R.drawable.bt_start_record);
                deleteButton.setBackgroundResource(R.drawable.bt_un_delete);
            } else {
                playButton.setBackgroundResource(R.drawable.bt_un_play);
                recordButton.setBackgroundResource(R.drawable.bt_un_record);
                deleteButton.setBackgroundResource(R.drawable.bt_un_delete);
            }
        }
    }

    @Override
    public void loadAnswer() {
        refreshViews();
        recordButton.setOnClickListener(new RecordClickListener(this));
        playButton.setOnClickListener(new PlayClickListener(this));
        deleteButton.setOnClickListener(new DeleteClickListener(this));
    }

    /**
     * Returns at once when answering is not allowed. Without mounted external storage it shows a
     * toast and records nothing; otherwise any earlier take file is deleted before a new one is
     * made.
     */
    final void startRecord2() {
        if (!question.getStatus().equals("redo") && !question.getStatus().equals("none")
                || isPreview || question.getStatus().equals("redo") && !question.isStartRedo()) {
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(getString(R.string.no_sdcard), Toast.LENGTH_SHORT);
            return;
        } else if (recordFile != null && recordFile.exists()) {
            recordFile.delete();
        }
        try {
            // All three buttons are disabled and a "recording" event is posted before the recorder
            // starts, so play and delete cannot act on the file being written.
            recordButton.setEnabled(false);
            deleteButton.setEnabled(false);
            playButton.setEnabled(false);
            postRecordEvent(false);
            isRecording = true;
            recordFile = createPickerFile(40);
            // A recorder is built only when none is held, and stopRecord nulls it after stopping.
            // MediaRecorder needs this call order: source, format, encoder, output file, then
            // prepare and start.
            if (recorder == null) {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(recordFile.getAbsolutePath());
                recorder.prepare();
                recorder.start();
            }
            recordButton.setBackgroundResource(R.drawable.bt_stop_record);
            tipView.setText(getString(R.string.recording));

            deleteButton.setBackgroundResource(R.drawable.bt_un_delete);
            playButton.setBackgroundResource(R.drawable.bt_un_play);

            // The chronometer counts from zero at the start of the take.
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
            Handler x = new Handler();
            // The Handler is bound to the current thread's looper and runs RecordTimeoutTask with
            // this fragment 2000 ms later.
            x.postDelayed(new RecordTimeoutTask(this), 1000 * 2);
        } catch (IOException e) {
            Log.e(TAG, "startRecord() prepare is failed");
            e.printStackTrace();
        }

    }

    /**
     * Finishes a take. The recorder is stopped, released and nulled when the file exists. The key
     * from FileUtils.getFileKey is then saved as an "audio" upload under pickerFileName, and the
     * name and recordedSeconds go into the question. Play and delete are then enabled and record
     * disabled, a "recordComplete" event is posted, and refreshAnswerState updates the answered
     * state.
     */
    final void stopRecord() {
        if (recorder != null) {
            if (recordFile.exists() && recordFile != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        }
        String file_key = FileUtils.getFileKey(recordFile.getAbsolutePath());
        saveUploadFile(pickerFileName, "audio", file_key);
        question.setAudio_answer(pickerFileName);
        question.setAudio_duration(recordedSeconds);
        timer.stop();
        refreshViews();
        this.recordButton.setEnabled(false);
        this.playButton.setEnabled(true);
        this.deleteButton.setEnabled(true);
        isRecording = false;
        postRecordEvent(true);
        refreshAnswerState();
    }

    final void startPlay2() {
        // Playback starts only when the player is idle and the take file exists; every other case,
        // including a missing file, shows the not-found toast.
        if (!player.isPlaying() && player != null && recordFile != null && recordFile.exists()) {
            this.deleteButton.setEnabled(false);
            this.recordButton.setEnabled(false);
            deleteButton.setBackgroundResource(R.drawable.bt_un_delete);
            playButton.setBackgroundResource(R.drawable.bt_stop_play);
            tipView.setText(getString(R.string.playing));
            isPlaying = true;
            timer.start();
            try {
                player.setOnCompletionListener(new PlayCompletionListener(this));
                // reset returns the player to idle so setDataSource and prepare can run again
                // after an earlier playback.
                player.reset();
                player.setDataSource(recordFile.getAbsolutePath());
                if (!player.isPlaying()) {
                    player.prepare();
                    player.start();
                }
            } catch (IOException e) {
                Log.e(TAG, "startPlay() prepare is failed");
                e.printStackTrace();
            }
        } else {
            showToast("本地找不到相应音频文件", Toast.LENGTH_SHORT);
        }
    }

    final void stopPlay2() {
        // Acts only while something is playing. After stop, the player is prepared again and
        // rewound so it sits at the start. Record and delete become usable only for status "none",
        // or "redo" with the redo started. The chronometer is reset to zero before refreshViews
        // redraws.
        if (player != null && player.isPlaying() && recordFile.exists() && recordFile != null) {
            try {
                player.stop();
                player.prepare();
                player.seekTo(0);

                if (question.getStatus().equals("none") || (question.getStatus().equals("redo") && question.isStartRedo())) {
                    deleteButton.setEnabled(true);
                    recordButton.setEnabled(true);
                } else {
                    deleteButton.setEnabled(false);
                    recordButton.setEnabled(false);
                }

                isPlaying = false;
                timer.setBase(SystemClock.elapsedRealtime());
                timer.stop();
                refreshViews();
            } catch (IOException e) {
                Log.e(TAG, "stopPlay() prepare is failed");
                e.printStackTrace();
            }
        }
    }

    private void deleteRecord(String file_key) {
        // Removes the take file and clears recordFile, then deletes every stored UploadFile row
        // whose file_key matches, passing the key as a bound LitePal query parameter.
        if (recordFile != null && recordFile.exists()) {
            recordFile.delete();
            recordFile = null;
        }
        DataSupport.deleteAll(UploadFile.class, "file_key = ?", file_key);
    }

    final String formatDuration(int seconds) {
        // Splits the seconds into hours, minutes and seconds with / and %, padding each part below
        // 10 with a leading zero. For example, 3725 gives 01:02:05. Hours above 99 print in full,
        // so 360000 gives 100:00:00.
        String h, m, s;
        h = seconds / 3600 > 9 ? seconds / 3600 + "" : 0 + "" + (seconds / 3600);
        m = (seconds % 3600) / 60 > 9 ? (seconds % 3600) / 60 + "" : 0 + "" + ((seconds % 3600) / 60);
        s = ((seconds % 3600) % 60) > 9 ? ((seconds % 3600) % 60) + "" : 0 + "" + ((seconds % 3600) % 60);
        String str = h + ":" + m + ":" + s;
        return str;
    }


    @Override
    public void onDestroy() {

        // The recorder is released even in the middle of a take, while the player is stopped and
        // released only if it is playing.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
        }
        super.onDestroy();
    }


    private void postRecordEvent(boolean empty) {
        // true is passed by stopRecord and sends "recordComplete", and false is passed by
        // startRecord2 and sends "recording". Both events carry the question and go to the default
        // EventBus.
        if (empty) {
            QuestionEvent event = new QuestionEvent(question, "recordComplete");
            EventBus.getDefault().post(event);
        } else {
            QuestionEvent event = new QuestionEvent(question, "recording");
            EventBus.getDefault().post(event);
        }
    }
}
