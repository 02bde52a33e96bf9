/*
 * Checks that fetchServerTime sends message 0 to the given handler and sets lastSyncTime to a time
 * between the call and one second after it.
 */
package com.galdelio.sszq.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SSZQBaseApplicationTest extends ServerTestBase {

    @Test
    public void fetchServerTimeSyncsTheClockAndTellsTheHandler() {
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
        // Zeroing first means the lower bound can only hold if the fetch wrote a new time.
        SSZQBaseApplication.lastSyncTime = 0;
        long before = System.currentTimeMillis();

        SSZQBaseApplication.fetchServerTime(handler);

        await(() -> !messages.isEmpty());
        assertEquals(0, (int) messages.get(0));
        // the stand-in's clock is this JVM's; the ticker may already have added a second
        assertTrue(SSZQBaseApplication.lastSyncTime >= before);
        assertTrue(SSZQBaseApplication.lastSyncTime <= System.currentTimeMillis() + 1000);
    }
}
