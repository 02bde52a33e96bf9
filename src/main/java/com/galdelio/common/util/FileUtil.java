package com.galdelio.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File and folder helpers: recursive delete and size, folder listing, stream to file.
 */
public class FileUtil {

    /**
     * Deletes a file, or a folder with everything in it. A missing path is left alone.
     */
    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    /**
     * Size in bytes of a file, or of everything in a folder. A missing path gives 0.
     */
    public static long getFileSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileSize(child);
        }
        return size;
    }

    /**
     * Size of a file or folder in the unit sizeType names (1 B, 2 KB, 3 MB, 4 GB).
     */
    public static double getFileOrFilesSize(String path, int sizeType) {
        return MathUtils.convertSize(getFileSize(new File(path)), sizeType);
    }

    /**
     * The files (not the folders) directly inside a folder; empty when the folder is missing.
     */
    public static List<File> getFiles(String dirPath) {
        List<File> files = new ArrayList<>();
        File[] children = new File(dirPath).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    files.add(child);
                }
            }
        }
        return files;
    }

    /**
     * Copies the stream into the file, replacing it, and closes both.
     */
    public static void writeStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
