/*
 * Answers connectivity, GPS and notification questions through system services of the given
 * context. The two network checks share one lookup of the active network, so they describe the
 * connection in use rather than every interface.
 */
package com.galdelio.common.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Network, Wi-Fi, GPS and notification state.
 */
public class DeviceStateChecker {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // No active network comes back as null and counts as not available.
        return info != null && info.isConnected();
    }

    /**
     * True when the connection in use is Wi-Fi.
     */
    public static boolean isWifiEnabled2(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Wi-Fi that is on but not the connection in use gives false, since only the active
        // network's type is checked.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNotificationAllowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
