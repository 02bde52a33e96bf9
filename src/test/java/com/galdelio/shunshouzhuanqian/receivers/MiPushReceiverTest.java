/*
 * Checks where a tapped Xiaomi notification leads. tap() broadcasts RECEIVE_MESSAGE to this
 * package with push_type and activity_id in a Bundle, drains the main looper and returns the
 * activity the app started, or null if none. redo opens the task's detail, the other types open
 * their own screens, an unknown type falls back to MainActivity, and a tap without a task id opens
 * nothing.
 */
package com.galdelio.shunshouzhuanqian.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galdelio.shunshouzhuanqian.activities.BindingActivity;
import com.galdelio.shunshouzhuanqian.activities.InviteActivity;
import com.galdelio.shunshouzhuanqian.activities.MainActivity;
import com.galdelio.shunshouzhuanqian.activities.MapActivity;
import com.galdelio.shunshouzhuanqian.activities.UADetailActivity;
import com.galdelio.sszq.common.ServerTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A tapped Xiaomi push notification, as the push service hands it to the app's receiver. */
public class MiPushReceiverTest extends ServerTestBase {

    private static Intent tap(String pushType, String activityId) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle extra = new Bundle();
        extra.putString("push_type", pushType);
        extra.putString("activity_id", activityId);
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("message_id", "m1").putExtra("extra", extra));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the queue, so each call sees only its own
        // tap's start.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappedNotificationOpensTheScreenOfItsType() {
        Intent detail = tap("redo", "5b01");
        assertEquals(UADetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5b01", detail.getStringExtra("activity_id"));
        // redo uses uAType 2, as JPush's passed does.
        assertEquals(2, detail.getIntExtra("uAType", 0));

        Object[][] routes = {{"unconcern", BindingActivity.class}, {"slave_reward", InviteActivity.class},
                {"new_activity", MapActivity.class}, {"other", MainActivity.class}};
        for (Object[] route : routes) {
            // Each route carries a task id, since without one nothing is started.
            assertEquals(((Class<?>) route[1]).getName(), tap((String) route[0], "5b01").getComponent().getClassName());
        }
        // Without a task id a tap opens nothing.
        assertNull(tap("slave_reward", null));
    }
}
