/*
 * Signs in, opens the message center and waits for a first page of ten messages. A tap on the list
 * footer loads the eleventh message. A tap on the newest message starts the detail screen by
 * action, and the server then reports that message as read. activity.adapter counts messages only,
 * while the ListView's own adapter also holds the header and footer views.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.network.NetworkManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessageCenterActivityTest extends ServerTestBase {

    @Test
    public void pagesMessagesAndATaskMessageIsReadAndOpensItsDetail() {
        signIn("alice-phone");
        MessageCenterActivity activity = Robolectric.buildActivity(MessageCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageCenterActivity.class)).setup().get();
        // The first page holds ten messages.
        await(() -> activity.adapter.getCount() == 10);

        // A tap on the list's footer loads the next page: the 11th message.
        ListView list = (ListView) activity.findViewById(R.id.lvMessage);
        // This is the ListView's wrapping adapter, so its last position is the footer view, not a
        // message.
        ListAdapter rows = list.getAdapter();
        ((ViewGroup) rows.getView(rows.getCount() - 1, null, list)).getChildAt(0).performClick();
        await(() -> activity.adapter.getCount() == 11);

        // The newest message tells that a task passed; the list's header is position 0.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("UADetailActivity", detail.getAction());
        assertEquals("5b0000000000000000000001", detail.getStringExtra("activity_id"));
        // The detail intent carries the task id and uAType 2 as extras.
        assertEquals(2, detail.getIntExtra("uAType", 0));
        // Marking the message read happens asynchronously, so the server is polled until it
        // reports it.
        await(MessageCenterActivityTest::newestMessageIsRead);
    }

    /**
     * Fetches a one-message page from the server and searches its raw JSON for a read status. The
     * IOException is rethrown as an AssertionError because the method reference handed to await
     * cannot throw a checked exception.
     */
    private static boolean newestMessageIsRead() {
        try {
            byte[] page = serverGet("v2/user/message_list?limit=1&access_token=" + NetworkManager.getAccessToken());
            return new String(page, StandardCharsets.UTF_8).contains("\"status\":\"read\"");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
