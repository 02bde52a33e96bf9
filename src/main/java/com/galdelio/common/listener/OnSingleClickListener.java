package com.galdelio.common.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes on a click only when the last one it passed on is at least
 * {@link #MIN_CLICK_INTERVAL} ms ago, so a double tap does not run the action twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    public static final long MIN_CLICK_INTERVAL = 500;

    private long lastClickTime;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // A dropped click does not move the timestamp, so the interval counts from the last
        // accepted click.
        if (lastClickTime == 0 || now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            onSingleClick(v);
        }
    }

    public abstract void onSingleClick(View v);
}
