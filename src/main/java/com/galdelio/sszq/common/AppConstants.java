/*
 * Holds shared constants: timeouts in milliseconds, a distance threshold, download and CDN
 * addresses, and the "[[" and "]]" markers. Timeouts are written as seconds times 1000, so 15 *
 * 1000 is fifteen seconds.
 */
package com.galdelio.sszq.common;

public class AppConstants {
    public static final String CDN_BASE_URL = "https://cdn.app.example/";
    public static final int DEFAULT_TIMEOUT_MS = 10 * 1000;
    public static final int ONE_SECOND_MS = 1000;
    public static final long LONG_TIMEOUT_MS = 15 * 1000;
    public static final long READ_TIMEOUT_MS = 30 * 1000;
    public static final long SHORT_TIMEOUT_MS = 5 * 1000;
    public static final float DISTANCE_THRESHOLD = 500.0F;
    public static final String DOWNLOAD_APK_URL = "https://app.example/app/downloadFile/android";
    public static final String PLACEHOLDER_OPEN = "[[";
    public static final String PLACEHOLDER_CLOSE = "]]";
    public static final String API_KEY = "FmiguR4nf-QrIW5q-k4dv_GnXo-m";
}
