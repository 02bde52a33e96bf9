/*
 * Sets up the app process and keeps global state in static fields that any screen can read.
 * onCreate first calls the subclass's initConfig. It then starts the database, preferences, crash
 * handler, image libraries and networking, creates the storage folders, runs initMainProcess only
 * in the main process, and starts the upload service. Activities added through pushActivity go
 * into a static list, so finishAllActivities or finishActivitiesExceptMap can close them together.
 * A shared clock, lastSyncTime, is set from the server or the device, moved forward one second
 * each second by a timer, and refreshed every ten minutes once startSyncTimer runs.
 */
package com.galdelio.sszq.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.network.ApiClient;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.preferences.CrashHandler;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.galdelio.sszq.common.services.FileUploadService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.stetho.Stetho;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.LitePal;
import org.litepal.LitePalApplication;

import rx.Subscriber;

public abstract class SSZQBaseApplication extends LitePalApplication {
    protected static final String TAG = "SSZQApplication";
    public static final String REGION_PHILIPPINES = "philippines";
    public static final String LOCALE_ZH_CN = "zh_cn";
    /**
     * External storage root; createDirectories makes the four folders below under it.
     */
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/sszq";
    public static final String PICS_DIR = ROOT_DIR + "/pics";
    public static final String LOG_DIR = ROOT_DIR + "/log";
    public static final String SOUNDS_DIR = ROOT_DIR + "/sounds";
    public static final String FILES_DIR = ROOT_DIR + "/files";
    public static final String SOUNDS_RELATIVE_PATH = "sszq/sounds/";

    protected static boolean debugMode = false;
    protected static User currentUser;
    protected static Activity currentActivity;
    /**
     * Holds activities in the order pushActivity added them; it stays null until the first push,
     * so every reader checks for null.
     */
    protected static List<Activity> activityStack;
    public static Class entryClass;
    /**
     * Set by the concrete application: the sign-in screen opened when the access token is
     * refused, the language (LOCALE_ZH_CN or another) and the country (REGION_PHILIPPINES or
     * another).
     */
    public static Class loginActivityClass;
    public static String language;
    public static String country;
    public static String currentChannel;
    public static boolean initialized = false;
    /**
     * Created once, by whichever server-time callback runs first; it then adds ONE_SECOND_MS to
     * lastSyncTime every second, and later syncs only reset the value it advances.
     */
    private static Timer timeTicker;
    private static Timer syncTimer;
    /**
     * Milliseconds: the last synced time plus one second per tick, starting from the device time
     * in onCreate.
     */
    public static long lastSyncTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // initConfig runs before any library is initialised, so the values the subclass sets are
        // in place for every step that follows.
        initConfig();
        LitePal.initialize(this);
        lastSyncTime = System.currentTimeMillis();
        SpUtils.init(getApplicationContext());
        CrashHandler.getInstance().init(getApplicationContext());
        Fresco.initialize(this);
        NetworkManager.initRetrofit();
        createDirectories();
        // Decoded images for the memory cache are held at most 480x800 in a 2 MB cache, with three
        // download threads below normal priority, a connect timeout of 10000 / 2 = 5000 ms and a
        // read timeout of 3 * 10000 = 30000 ms.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(getApplicationContext())
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(2 * 1024 * 1024)
                .imageDownloader(new BaseImageDownloader(getApplicationContext(),
                        AppConstants.DEFAULT_TIMEOUT_MS / 2, 3 * AppConstants.DEFAULT_TIMEOUT_MS))
                .build();
        ImageLoader.getInstance().init(config);
        // onCreate runs in every process of the app; only the process whose name equals the
        // package name, or one whose name can't be read, gets initMainProcess.
        String processName = getProcessName(android.os.Process.myPid());
        if (processName == null || processName.equals(getPackageName())) {
            initMainProcess();
        }
        startService(new Intent(getApplicationContext(), FileUploadService.class));
        Stetho.initializeWithDefaults(this);
    }

    protected void initJPush() {
        JPushInterface.setDebugMode(false);
        JPushInterface.init(getApplicationContext());
        JPushInterface.stopCrashHandler(getApplicationContext());
    }

    /**
     * On the first call, loads the last stored User and caches it; if no User is stored it returns
     * null and tries the lookup again on the next call.
     */
    public static User getCurrentUser() {
        if (currentUser == null) {
            currentUser = User.findLast(User.class);
        }
        return currentUser;
    }

    public static void setCurrentUser(User currentUser) {
        SSZQBaseApplication.currentUser = currentUser;
    }

    protected abstract void initConfig();

    /**
     * Counts as logged in whenever a User can be found, cached or stored.
     */
    public static boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    public static boolean isDebug() {
        return debugMode;
    }

    /**
     * Does nothing when external storage isn't mounted. The log and pics folders use mkdirs, which
     * also creates the sszq root; sounds and files use mkdir, which needs that root to exist
     * already.
     */
    public static void createDirectories() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File logDir = new File(LOG_DIR);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            File picDir = new File(PICS_DIR);
            if (!picDir.exists()) {
                picDir.mkdirs();
            }
            File soundsDir = new File(SSZQBaseApplication.SOUNDS_DIR);
            if (!soundsDir.exists()) {
                soundsDir.mkdir();
            }
            File filesDir = new File(SSZQBaseApplication.FILES_DIR);
            if (!filesDir.exists()) {
                filesDir.mkdir();
            }
        }
    }

    /**
     * Makes the activity current and appends it; an activity pushed twice appears twice.
     */
    public static void pushActivity(Activity activity) {
        currentActivity = activity;
        if (activityStack == null) {
            activityStack = new ArrayList<>();
        }
        activityStack.add(activity);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Matches by getLocalClassName and removes only the first match; the loop breaks right after
     * the removal, since iterating on over the changed list would throw
     * ConcurrentModificationException.
     */
    public static void removeActivity(String activityName) {
        if (activityStack != null) {
            for (Activity a : activityStack) {
                if (a.getLocalClassName().equals(activityName)) {
                    activityStack.remove(a);
                    break;
                }
            }
        }
    }

    /**
     * Finishes every listed activity, then empties the list; currentActivity is left as it was.
     */
    public static void finishAllActivities() {
        if (activityStack != null) {
            for (Activity a : activityStack) {
                a.finish();
            }
            activityStack.clear();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    /**
     * Asks the server for its time. On success, handleServerTime adopts it; on error, the device
     * time is used. In both cases the one-second ticker starts if it isn't running yet, and the
     * handler, if given, then receives an empty message with what 0.
     */
    public static void fetchServerTime(final Handler handler) {
        ApiClient apiClient = ApiClient.getInstance();
        apiClient.fetchServerTime(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                lastSyncTime = System.currentTimeMillis();
                if (timeTicker == null) {
                    timeTicker = new Timer();
                    timeTicker.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            lastSyncTime += AppConstants.ONE_SECOND_MS;
                        }
                    }, 0, AppConstants.ONE_SECOND_MS);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onNext(Object o) {
                handleServerTime((ErrorInfo) o, handler);
            }
        });
    }

    // Takes the server time when available and keeps it advancing once per second.
    private static void handleServerTime(ErrorInfo innerError, Handler handler) {
        // A "success" result carries the server time in milliseconds as a Long in object; any
        // other type falls back to the device clock.
        if (innerError.getType().equals("success")) {
            lastSyncTime = (Long) innerError.object;
        } else {
            lastSyncTime = System.currentTimeMillis();
        }
        if (timeTicker == null) {
            timeTicker = new Timer();
            timeTicker.schedule(new TimerTask() {
                @Override
                public void run() {
                    lastSyncTime += AppConstants.ONE_SECOND_MS;
                }
            }, 0, AppConstants.ONE_SECOND_MS);
        }
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Only the first call starts the timer, and later calls are ignored even if they pass a
     * different handler. The first fetch runs at once, then every 10 * 60 * 1000 = 600000 ms, ten
     * minutes, on the timer's thread.
     */
    public static void startSyncTimer(final Handler handler) {
        if (syncTimer == null) {
            syncTimer = new Timer();
            syncTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchServerTime(handler);
                }
            }, 0, 10 * 60 * AppConstants.ONE_SECOND_MS);
        }
    }

    /**
     * Reads /proc/<pid>/cmdline, which holds the process name, and trims it; trim also strips the
     * trailing NUL bytes because String.trim counts them as whitespace. Returns null if the file
     * can't be read.
     */
    protected static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid
                    + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    protected abstract void initMainProcess();

    /**
     * Finishes and drops every listed activity whose class simple name isn't "MapActivity";
     * removal goes through the iterator so the loop can continue, and the activities that are kept
     * stay in the list.
     */
    public static void finishActivitiesExceptMap() {
        if (activityStack != null) {
            for (Iterator<Activity> iter = activityStack.iterator(); iter.hasNext(); ) {
                Activity a = iter.next();

                if (!a.getClass().getSimpleName().equals("MapActivity")) {
                    a.finish();
                    iter.remove();
                }
            }
        }
    }
}
