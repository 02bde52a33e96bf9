/*
 * Detects which of two navigation apps are installed and starts driving-route planning in one of
 * them. getInstalledMapApps probes each package through isInstalled and returns the names
 * openMapApp expects as its app argument, so a caller can offer the returned names and pass the
 * user's pick straight back. Both launches add FLAG_ACTIVITY_NEW_TASK so that a context outside an
 * activity can start them.
 */
package com.galdelio.sszq.common.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MapAppUtils {
    private static final String AMAP_PACKAGE = "com.autonavi.minimap";
    private static final String BAIDU_MAP_PACKAGE = "com.baidu.BaiduMap";

    /**
     * Returns "aMap" and/or "baiduMap" for the navigation apps installed, in that order.
     */
    public static List<String> getInstalledMapApps(Context context) {
        List<String> apps = new ArrayList<>();
        if (isInstalled(context, AMAP_PACKAGE)) {
            apps.add("aMap");
        }
        // Both checks run on their own, so the list has zero, one or two names; an empty list
        // means neither package was found.
        if (isInstalled(context, BAIDU_MAP_PACKAGE)) {
            apps.add("baiduMap");
        }
        return apps;
    }

    /**
     * Opens route planning in the given app ("aMap" or "baiduMap") from the origin to the
     * destination, each given as latitude and longitude.
     */
    public static void openMapApp(Context context, String app, String destLat, String destLng,
                                  String originLat, String originLng) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Any name other than "aMap", an unknown one included, falls through to the second app;
        // the coordinates go into the URI as given, with no encoding or number check.
        if (app.equals("aMap")) {
            intent.setPackage(AMAP_PACKAGE);
            intent.setData(Uri.parse("amapuri://route/plan/?slat=" + originLat + "&slon=" + originLng
                    + "&dlat=" + destLat + "&dlon=" + destLng + "&dev=0&t=0"));
        } else {
            intent.setPackage(BAIDU_MAP_PACKAGE);
            intent.setData(Uri.parse("baidumap://map/direction?origin=" + originLat + "," + originLng
                    + "&destination=" + destLat + "," + destLng + "&mode=driving"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Asks the package manager for the package's info with no flags; the NameNotFoundException
     * thrown for an absent package is the only way this reports false.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
