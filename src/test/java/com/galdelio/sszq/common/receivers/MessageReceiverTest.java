/*
 * Registers a MessageReceiver with the local broadcast manager for three actions, as the map
 * screen does, and checks which broadcasts reach the screen. The receiver is given a Handler that
 * records each message's what code. A new-message broadcast must set the receiver's static unread
 * flag and forward one message. The two agent broadcasts must do neither.
 */
package com.galdelio.sszq.common.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

    /**
     * JUnit builds a fresh test instance for each test method, so this list starts empty every
     * time and holds only this test's codes.
     */
    private final List<Integer> handled = new ArrayList<>();
    private LocalBroadcastManager broadcasts;

    /** Registered as the map screen does, for Meiqia's three local broadcasts. */
    @Before
    public void register() {
        // The flag is static and outlives a test instance, so it is reset before each
        // registration; otherwise a true value from the first test would break the second.
        MessageReceiver.newMessageReceived = false;
        // A Handler built without a looper binds to the thread running setup, which is the main
        // looper under Robolectric. Its messages therefore wait until each test idles that looper.
        MessageReceiver receiver = new MessageReceiver(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("new_msg_received_action");
        filter.addAction("agent_inputting_action");
        filter.addAction("agent_change_action");
        broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, filter);
    }

    @Test
    public void newMessageSetsTheUnreadFlagAndTellsTheScreen() {
        broadcasts.sendBroadcast(new Intent("new_msg_received_action").putExtra("msgId", "m1"));
        // LocalBroadcastManager delivers through the main looper rather than inside sendBroadcast.
        // Idling runs the receiver and then any message it posts to the handler, all before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MessageReceiver.newMessageReceived);
        // A single entry of 1 means exactly one forwarded message, so a duplicate delivery would
        // fail here.
        assertEquals(List.of(1), handled);
    }

    @Test
    public void agentBroadcastsLeaveTheFlagAlone() {
        broadcasts.sendBroadcast(new Intent("agent_inputting_action"));
        broadcasts.sendBroadcast(new Intent("agent_change_action"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MessageReceiver.newMessageReceived);
        assertTrue(handled.isEmpty());
    }
}
