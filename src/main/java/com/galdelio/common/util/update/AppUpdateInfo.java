package com.galdelio.common.util.update;

/**
 * A newer version of the app on offer: where to get it and the name to save it under.
 */
public class AppUpdateInfo {

    private String appName;
    private int versionCode;
    private String downloadUrl;
    private String fileName;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
