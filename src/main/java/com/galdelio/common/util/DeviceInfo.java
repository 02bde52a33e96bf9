package com.galdelio.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;

import java.util.Locale;
import java.util.UUID;

/**
 * What the app tells about the device: id, name, system, ROM, free storage, language; and
 * vibration.
 */
public class DeviceInfo {

    /**
     * Free space on external storage in MB.
     */
    public static long getSdFreeSpace() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / (1024 * 1024);
    }

    /**
     * An id made from the build properties (and the serial where the system gives it), the same
     * on every call and across installs.
     */
    public static String getDeviceId() {
        String buildId = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return new UUID(buildId.hashCode(), (Build.FINGERPRINT + Build.SERIAL).hashCode()).toString();
    }

    /**
     * Maker and model, e.g. "Xiaomi MI 6".
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isChinese(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return "zh".equals(locale.getLanguage());
    }

    /**
     * Xiaomi devices (MIUI), which get MiPush instead of JPush.
     */
    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMeizu() {
        return "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void vibrate(Context context, int milliseconds) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    /**
     * Vibrates off/on in the pattern's steps (ms), once or, with repeat, until cancelled.
     */
    public static void vibratePattern(Context context, long[] pattern, boolean repeat) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, repeat ? 0 : -1);
    }
}
