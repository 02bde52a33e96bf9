/*
 * Checks the debounce of OnSingleClickListener under Robolectric: a click reaches onSingleClick
 * only once MIN_CLICK_INTERVAL ms have passed since the last click let through, not since the last
 * click made.
 */
package com.galdelio.common.listener;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnSingleClickListenerTest {

    private int clicks;

    @Test
    public void dropsSecondClickWithinInterval() {
        View button = new View(RuntimeEnvironment.getApplication());
        button.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                clicks++;
            }
        });

        button.performClick();
        // Idling the main looper advances the clock to one ms short of the interval, so this click
        // is dropped; one more ms makes the gap from the first click exactly the interval and the
        // third click counts, though it is only 1 ms after the dropped one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnSingleClickListener.MIN_CLICK_INTERVAL - 1));
        button.performClick();
        assertEquals(1, clicks);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        button.performClick();
        assertEquals(2, clicks);
    }
}
