/*
 * Drives the answer screen against the test server. previewAndGrab fetches a questionnaire
 * template through UserActivityApi, stores it as the task detail screen would, opens AnswerScreen
 * on it and taps the grab button. One test expects an accepted grab to end with the success dialog
 * and the task marked answering on the server. The other expects a refused grab to show a toast
 * and send the user to the online task list.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static com.galdelio.sszq.common.activities.AnswerScreen.dialogText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.activities.AnswerScreen;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Grabbing an online questionnaire from its preview on the answer screen. */
public class AnswerActivityTest extends ServerTestBase {
    private static final String BREAKFAST = "5b0000000000000000000101";
    /** A questionnaire only men may take. */
    private static final String SHAVING = "5b0000000000000000000111";

    /**
     * Set in previewAndGrab and closed after each test, so every test must call previewAndGrab
     * before it ends.
     */
    private AnswerScreen screen;

    @After
    public void close() {
        screen.close();
    }

    /** The template as the task detail screen stores it, previewed on the answer screen; its grab button tapped. */
    private void previewAndGrab(String template) {
        Result detail = new Result();
        UserActivityApi.getInstance().getUserActivityTemplateDetail(template, detail);
        // The detail comes back in the Result's object field and is stored before the screen is
        // opened on the same template.
        AnswerScreen.store((UserActivity) detail.get().object);
        screen = AnswerScreen.open(template, true, false);
        await(screen::loaded);
        screen.activity.findViewById(R.id.tvBtmRight).performClick();
    }

    @Test
    public void grabbingOnlineAsksForTheGrabbedTaskAfterAWhile() {
        signIn("alice-phone");
        previewAndGrab(BREAKFAST);
        // The screen waits 15 s after the server took the grab before it asks for the result.
        await(() -> {
            // Each poll advances the main looper by one second, so the screen's delayed result
            // request falls due after about fifteen polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !screen.activity.loadingDialog.isShowing();
        });

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.grab_online_success), dialogText());
        Result grabbed = new Result();
        UserActivityApi.getInstance().getGrabbedResult(BREAKFAST, grabbed);
        assertEquals("answering", ((UserActivity) grabbed.get().object).getStatus());
    }

    @Test
    public void aTaskTheUserMayNotTakeLeadsToTheOnlineTaskList() {
        signIn("alice-phone");
        previewAndGrab(SHAVING);
        await(() -> !screen.activity.loadingDialog.isShowing());

        String refused = RuntimeEnvironment.getApplication().getString(R.string.can_not_grab_the_ua);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumes the recorded intent, so it can be read only once per
        // test.
        Intent next = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(UnGrabUAListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("online", next.getStringExtra("uaType"));
    }
}
