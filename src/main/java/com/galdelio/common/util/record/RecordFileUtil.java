/*
 * Builds storage paths for recordings under <external storage>/<folderName>, with segments in
 * temp/ and merged files in amr/, each ending in .amr. The two path getters create the directory
 * if it is missing and throw unless external storage is mounted. The list helpers return the files
 * currently in each folder.
 */
package com.galdelio.common.util.record;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordFileUtil {

    public static final String TEMP_DIR = "/temp/";
    public static final String AMR_DIR = "/amr/";


    /**
     * Example: ("rec", "2_voice") gives <storage>/rec/temp/2_voice.amr, and a name already ending
     * in .amr is not extended; an empty or null name throws.
     */
    public static String getTempFilePath(String folderName, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            throw new NullPointerException("fileName isEmpty");// 文件名为空
        }
        if (!isSdCardAvailable()) {
            throw new IllegalStateException("sd card no found");// Sd卡失效
        }
        String filePath = "";
        if (isSdCardAvailable()) {
            if (!fileName.endsWith(".amr")) {
                fileName = fileName + ".amr";
            }
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName + TEMP_DIR;
            File dir = new File(path);
            if (!dir.exists()) {
                // mkdirs runs as a side effect so the recorder or the merge can open the file at
                // once; its result is not checked.
                dir.mkdirs();
            }

            filePath = path + fileName;
        }
        return filePath;
    }

    /**
     * Unlike getTempFilePath, only null is rejected here, so an empty name gives amr/.amr.
     */
    public static String getAmrFilePath(String folderName, String fileName) {
        if (fileName == null) {
            throw new NullPointerException("fileName can't be null");// 文件名为空
        }
        if (!isSdCardAvailable()) {
            throw new IllegalStateException("sd card no found");// Sd卡失效
        }
        String filePath = "";
        if (isSdCardAvailable()) {
            if (!fileName.endsWith(".amr")) {
                fileName = fileName + ".amr";
            }
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName + AMR_DIR;
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            filePath = path + fileName;
        }

        return filePath;
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED, meaning mounted with read
     * and write access.
     */
    public static boolean isSdCardAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    //获取目录下所有的录音文件
    public static List<File> listTempFiles(String folderName) {
        List<File> files = new ArrayList<>();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName + TEMP_DIR;
        File dir = new File(path);

        // A missing folder gives an empty list; files come in listFiles order, which java.io.File
        // does not define.
        if (dir.exists()) { // 判断文件是否存在
            File[] flist = dir.listFiles();
            for (File file : flist) {
                files.add(file);
            }
        }
        return files;
    }

    //获取目录下所有的录音文件
    public static List<File> listAmrFiles(String folderName) {
        List<File> files = new ArrayList<>();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName + AMR_DIR;
        File dir = new File(path);

        // Same as listTempFiles but for the merged files in amr/.
        if (dir.exists()) { // 判断文件是否存在
            File[] flist = dir.listFiles();
            for (File file : flist) {
                files.add(file);
            }
        }
        return files;
    }

}
