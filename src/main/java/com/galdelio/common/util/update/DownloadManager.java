package com.galdelio.common.util.update;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an app update to <external files dir>/<fileName>.apk on a background thread.
 */
public class DownloadManager {

    private static DownloadManager instance;

    private Context context;

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    private File getApkFile(AppUpdateInfo info) {
        return new File(context.getExternalFilesDir(null), info.getFileName() + ".apk");
    }

    /**
     * Sends the handler the progress in percent as msg.what, each time it grows, ending with 100
     * once the file is complete. A failed download is only logged, so progress stops short of
     * 100.
     */
    public void download(final AppUpdateInfo info, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(info.getDownloadUrl()).openConnection();
                    long total = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(getApkFile(info));
                    try {
                        byte[] buffer = new byte[8 * 1024];
                        long done = 0;
                        int lastPercent = -1;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            // Without a content length the progress shows only at the end.
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent > lastPercent && percent < 100) {
                                lastPercent = percent;
                                handler.sendEmptyMessage(percent);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                        connection.disconnect();
                    }
                    handler.sendEmptyMessage(100);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
