/*
 * Process-wide crash handler: init records the previous default handler and installs this
 * singleton in its place. On an uncaught exception it logs the error, shows a toast on a fresh
 * Looper thread, and waits three seconds so the toast can be seen. It then finishes all activities
 * and kills the process. It hands off to the previous handler only when the throwable is null.
 */
package com.galdelio.sszq.common.preferences;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    /**
     * The holder class delays creating the instance until the first call, and class loading makes
     * that creation thread-safe.
     */
    public static CrashHandler getInstance() {
        return CrashHandler.InstanceHolder.INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "error", ex);
        if(!this.handleException(ex) && this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // If this sleep is interrupted, the method returns without closing activities or
                // killing the process.
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                Log.e(TAG, "error:", e);
                return;
            }

            SSZQBaseApplication.finishAllActivities();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }

    }

    private boolean handleException(Throwable ex) {
        if(ex == null) {
            return false;
        } else {
            (new Thread() {
                public void run() {
                    // A Toast needs a Looper on its thread, and the crashing thread cannot be
                    // relied on, so a new thread prepares and runs its own. context must already
                    // have been set by init.
                    Looper.prepare();
                    Toast.makeText(CrashHandler.this.context, R.string.prompt_crash, Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }).start();
            return true;
        }
    }

    private static class InstanceHolder {
        private static final CrashHandler INSTANCE = new CrashHandler();

        private InstanceHolder() {
        }
    }
}
