/*
 * Records microphone audio as a series of AMR-NB segment files and joins them into one file each
 * time recording pauses. A single shared instance holds the folder and base name, the current
 * Status and the ordered list of segment names. init or reset must run before startRecording,
 * which adds one segment per call. pauseRecording stops the active recorder and, on a new thread,
 * copies every segment so far in list order into the merged file, so each pause rebuilds that file
 * from all segments.
 */
package com.galdelio.common.util.record;

import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galdelio.common.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class MediaRecorderController {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MediaRecorderController instance;

    /**
     * Non-null only between a successful start and the next pause or release; each segment gets
     * its own new recorder.
     */
    private MediaRecorder recorder;
    /**
     * 当前的状态
     */
    private Status status = Status.STATUS_NO_READY;

    /**
     * 文件名称
     */
    private String fileName;
    /**
     * Subfolder under external storage that holds the temp and amr directories built by
     * RecordFileUtil.
     */
    private String folderName;

    /**
     * 记录正在录制的文件地址
     */
    private List<String> fileNames;

    private MediaRecorderController() {
        // Holds segment base names without the .amr extension, such as 0_voice; its size is also
        // the index of the next segment.
        fileNames = new ArrayList<String>();
    }

    public static MediaRecorderController getInstance() {
        if (instance == null) {
            instance = new MediaRecorderController();
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param folderName 文件夹名称
     * @param fileName   文件名称
     */
    public void init(String folderName, String fileName) {
        this.fileName = fileName;
        this.folderName = folderName;
        status = Status.STATUS_READY;
        // Old entries are dropped before the temp folder is rescanned, so segments left by an
        // earlier session are counted once rather than twice.
        fileNames.clear();
        //处理其中携带的temp文件
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName + "/temp/");
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            int dotPositions;
            int xiegangIndex;
            for (File f : files) {
                String path = f.getAbsolutePath();
                xiegangIndex = path.lastIndexOf("/");
                dotPositions = path.lastIndexOf(".");
                // Keeps the part between the last slash and the last dot, so .../temp/1_voice.amr
                // yields 1_voice; names without a dot are skipped. With 0_voice and 1_voice
                // already on disk, the next startRecording writes 2_voice.
                if (xiegangIndex != -1 && dotPositions != -1) {
                    String cut = path.substring(xiegangIndex + 1, dotPositions);
                    fileNames.add(cut);
                    Log.e("old file", cut);
                }
            }
        }
    }

    /**
     * Same as init but without scanning the temp folder, so segment files already on disk are
     * neither counted nor merged.
     */
    public void reset(String folderName, String fileName) {
        this.fileName = fileName;
        this.folderName = folderName;
        status = Status.STATUS_READY;
        fileNames.clear();
    }

    /**
     * 开始录制
     */
    public void startRecording() {
        // init and reset both set READY and release sets NO_READY, so a start after release fails
        // until one of them runs again.
        if (status == Status.STATUS_NO_READY || TextUtils.isEmpty(fileName)) {
            throw new IllegalStateException("录音尚未初始化,请检查是否禁止了录音权限~");
        }
        if (status == Status.STATUS_START) {
            throw new IllegalStateException("正在录音");
        }
        try {
            // Example: with two segments listed and fileName voice this builds 2_voice, which
            // getTempFilePath turns into .../temp/2_voice.amr.
            String name = fileNames.size() + "_" + fileName;
            File file = new File(RecordFileUtil.getTempFilePath(folderName, name));
            // A stale file at that path is deleted so the recorder writes a fresh segment.
            if (file.exists()) {
                file.delete();
                file = new File(RecordFileUtil.getTempFilePath(folderName, name));
            }
            // The setters run in the order MediaRecorder requires: source, format, encoder, output
            // file, then prepare and start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            Log.e("start record file name", name);
            // The name is listed and the status set only after start succeeds; if prepare throws
            // IOException it is only printed, nothing is listed and the status stays as it was.
            fileNames.add(name);
            status = Status.STATUS_START;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 暂停录制
     */
    public void pauseRecording() {
        Log.d("MediaRecorderController", "===pauseRecord===");
        if (status != Status.STATUS_START) {
            throw new IllegalStateException("没有在录音");
        } else {
            // Stopping finalises the current segment file before the merge reads it.
            recorder.stop();
            recorder.release();
            recorder = null;

            status = Status.STATUS_PAUSE;

            // Every listed segment, including ones found by init, becomes a full temp path with
            // .amr again, so the merge covers the whole session in index order.
            if (fileNames.size() > 0) {
                List<String> temp = new ArrayList<String>();
                for (String curFileName : fileNames) {
                    temp.add(RecordFileUtil.getTempFilePath(folderName, curFileName));
                }
                mergeInBackground(temp);
            }
        }
    }


    /**
     * 释放资源
     */
    public void release() {
        Log.d("MediaRecorderController", "===release===");
        // Segment files stay on disk; only the list and the recorder are dropped, and NO_READY
        // blocks startRecording until init or reset.
        if (fileNames.size() > 0) {
            fileNames.clear();
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        status = Status.STATUS_NO_READY;
    }

    /**
     * 清理
     */
    public void clearRecords() {
        // Deletes both the merged and the segment folders for the current folderName but keeps
        // fileName, so the next start begins again at index 0.
        FileUtil.deleteDir(new File(Environment.getExternalStorageDirectory() + "/" + folderName + RecordFileUtil.AMR_DIR));
        FileUtil.deleteDir(new File(Environment.getExternalStorageDirectory() + "/" + folderName + RecordFileUtil.TEMP_DIR));
        fileNames.clear();
        status = Status.STATUS_READY;
    }

    /**
     * Runs on a new thread so pauseRecording returns without waiting for the copy; a failure is
     * logged and thrown on that thread, not back to the caller.
     */
    private void mergeInBackground(final List<String> files) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The target is amr/<fileName>.amr, overwritten by every merge.
                String resultFileName = RecordFileUtil.getAmrFilePath(folderName, fileName);
                if (!mergeFiles(files, resultFileName)) {
                    Log.e("MediaRecorderController", "mergeFiles fail");
                    throw new IllegalStateException("mergeFiles fail");
                }
            }
        });
        thread.start();
    }


    public enum Status {
        //未初始化,
        //初始化,
        //开始
        //暂停
        //停止
        STATUS_NO_READY, STATUS_READY, STATUS_START, STATUS_PAUSE, STATUS_STOP,
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Counts segments, including those picked up from the temp folder by init.
     */
    public int getRecordCount() {
        return fileNames.size();
    }

    /**
     * Java 工具类，有效的将多个AMR的文件合并起来
     * Description: 把多个AMR文件合并为一个AMR文件,有效的播放文件
     */
    private boolean mergeFiles(List<String> fPathList, String newFilePath) {
        boolean flag;
        FileOutputStream fileOutputStream;
        RandomAccessFile randomAccessFile;
        byte[] cache;
        int temp;
        try {
            File newFile = new File(newFilePath);
            fileOutputStream = new FileOutputStream(newFile);
            randomAccessFile = null;
            // Segments are appended in list order; only the first keeps its header, so the output
            // starts with exactly one AMR header.
            for (int i = 0; i < fPathList.size(); ++i) {
                randomAccessFile = new RandomAccessFile(fPathList.get(i), "r");
                // 除第一个文件外跳过6字节的AMR文件头
                if (i != 0) {
                    randomAccessFile.seek(6L);
                }
                // Copies in 8 KB chunks until read returns -1.
                cache = new byte[1024 * 8];
                while ((temp = randomAccessFile.read(cache)) != -1) {
                    fileOutputStream.write(cache, 0, temp);
                }
                randomAccessFile.close();
            }
            randomAccessFile.close();
            fileOutputStream.close();
            flag = true;
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

}
