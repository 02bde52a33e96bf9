/*
 * Static wrapper around one SharedPreferences file named PREFS_NAME. init must be called with a
 * non-null Context before any other method, since getPrefs returns null until then; later calls
 * keep the first instance. The setters and remove2 write with apply, which returns before the disk
 * write, while clear2 uses commit, which writes synchronously. On top of the plain accessors sit
 * two readers of stored app data: one JSON-encoded UserActivity per id key, and a "lastLocation"
 * string. The class is abstract with a protected constructor and protected access to the prefs, so
 * subclasses can add their own keys.
 */
package com.galdelio.sszq.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.UserActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class SpUtils {
    protected static SharedPreferences sharedPreferences = null;
    public static final String PREFS_NAME = "shun_shou_zhuan_qian";

    protected SpUtils() {
    }

    public static void init(Context context) {
        if(context == null) {
            throw new NullPointerException();
        } else {
            if(sharedPreferences == null) {
                // The second null check inside the lock stops a thread that waited on the lock
                // from replacing the instance; mode 0 is MODE_PRIVATE.
                synchronized(SpUtils.class) {
                    if(sharedPreferences == null) {
                        sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
                    }
                }
            }

        }
    }

    protected static SharedPreferences getPrefs() {
        return sharedPreferences;
    }

    protected static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    public static void remove2(String prefName) {
        getEditor().remove(prefName).apply();
    }

    public static void clear2() {
        getEditor().clear().commit();
    }

    public static void putBoolean2(String prefName, boolean pref) {
        getEditor().putBoolean(prefName, pref).apply();
    }

    public static void putInt2(String prefName, int pref) {
        getEditor().putInt(prefName, pref).apply();
    }

    public static void putFloat2(String prefName, float pref) {
        getEditor().putFloat(prefName, pref).apply();
    }

    public static void putLong2(String prefName, long pref) {
        getEditor().putLong(prefName, pref).apply();
    }

    public static void putString2(String prefName, String pref) {
        getEditor().putString(prefName, pref).apply();
    }

    public static void putStringSet2(String prefName, Set<String> pref) {
        getEditor().putStringSet(prefName, pref).apply();
    }

    public static boolean getBoolean2(String prefName, boolean defaultPref) {
        return getPrefs().getBoolean(prefName, defaultPref);
    }

    public static String getString2(String prefName, String defaultPref) {
        return getPrefs().getString(prefName, defaultPref);
    }

    public static int getInt2(String prefName, int defaultPref) {
        return getPrefs().getInt(prefName, defaultPref);
    }

    public static float getFloat2(String prefName, float defaultPref) {
        return getPrefs().getFloat(prefName, defaultPref);
    }

    public static long getLong2(String prefName, long defaultPref) {
        return getPrefs().getLong(prefName, defaultPref);
    }

    public static Set<String> getStringSet2(String prefName, Set<String> defaultPref) {
        return getPrefs().getStringSet(prefName, defaultPref);
    }

    public static boolean contains2(String prefName) {
        return getPrefs().contains(prefName);
    }

    /**
     * Reads the activity stored as JSON under its own id. A missing key gives null from Gson, and
     * so false. Otherwise the result is true only if every question reports isAnswer, which means
     * an activity with no questions counts as finished.
     */
    public static boolean isUserActivityFinished(String userActivityId) {
        String userActivityJsonStr = getString2(userActivityId, null);
        UserActivity userActivity = (UserActivity)(new Gson()).fromJson(userActivityJsonStr, UserActivity.class);
        if(userActivity != null) {
            int allQuestionNumber = userActivity.getPaper().getQuestions().size();

            for(int i = 0; i < allQuestionNumber; ++i) {
                if(!((Question) userActivity.getPaper().getQuestions().get(i)).isAnswer()) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    // Stored as "lng:lat"; returned as [lat, lng]
    public static List<Double> getLastLocation() {
        // Reads the field directly, so init is still required. For example "120.1:30.2" gives
        // [30.2, 120.1], and no stored value gives null rather than an empty list.
        String lastLocationStr = sharedPreferences.getString("lastLocation", null);
        List lastLocation = null;
        if(lastLocationStr != null) {
            lastLocation = new ArrayList();
            String ll = lastLocationStr;
            String[] latAndLng = ll.split(":");
            lastLocation.add(Double.valueOf(Double.valueOf(latAndLng[1]).doubleValue()));
            lastLocation.add(Double.valueOf(Double.valueOf(latAndLng[0]).doubleValue()));
        }

        return lastLocation;
    }
}
