package com.galdelio.shunshouzhuanqian;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the main looper as the device's clock goes by. The map view redraws itself for as long as
 * it is shown, so the looper is never idle: tasks run one at a time, in step with the clock.
 */
public final class MainLooper {
    private MainLooper() {
    }

    /** Lets the given time pass on the device clock, running what falls due. */
    public static void runFor(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + millis;
        int ranAtThisTime = 0;
        while (SystemClock.uptimeMillis() < until || due(looper)) {
            if (due(looper) && ranAtThisTime < 200) {
                looper.runOneTask();
                ranAtThisTime++;
            } else if (SystemClock.uptimeMillis() < until) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                ranAtThisTime = 0;
            } else {
                break;
            }
        }
    }

    /** Runs the device until the condition holds (a reply from the server, a screen change). */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runFor(10);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean due(ShadowLooper looper) {
        Duration next = looper.getNextScheduledTaskTime();
        return !next.isZero() && next.toMillis() <= SystemClock.uptimeMillis();
    }
}
