/*
 * Drives the app's JPush receiver by broadcasting the actions the push service sends. Each
 * broadcast is limited to this package and followed by draining the main looper, so the receiver's
 * work has run before any check. grab() opens the detail screen of an online task, taps its grab
 * button and keeps the controller for close(). The tests check that a registration id reaches the
 * current user and the server, that grab_failed and grab_success messages end a grab's wait with a
 * toast or a prompt, and that an opened notification starts the screen its push_type names.
 */
package com.galdelio.shunshouzhuanqian.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.activities.BindingActivity;
import com.galdelio.shunshouzhuanqian.activities.InviteActivity;
import com.galdelio.shunshouzhuanqian.activities.MainActivity;
import com.galdelio.shunshouzhuanqian.activities.MapActivity;
import com.galdelio.shunshouzhuanqian.activities.UADetailActivity;
import com.galdelio.shunshouzhuanqian.api.WechatApi;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** JPush's broadcasts, as the push service sends them to the app: registration, messages, opened notifications. */
public class JPushReceiverTest extends ServerTestBase {
    /**
     * An online task, opened with uAType 1 and status opening, which grab() taps to grab.
     */
    private static final String ONLINE_TEMPLATE = "5b0000000000000000000101";
    private final List<ActivityController<UADetailActivity>> opened = new ArrayList<>();

    /** Closed after each test, so they leave the app-wide EventBus as the screens do on leaving. */
    @After
    public void close() {
        opened.forEach(screen -> screen.pause().stop().destroy());
    }

    private static void push(String action, String extras) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the broadcast to this app's receivers, and the JSON travels under
        // JPush's extras key.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extras));
        // Running the queued main-looper work lets onReceive, and anything it posts, finish before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The online task's detail after a tap on its grab button. */
    private UADetailActivity grab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UADetailActivity.class)
                .putExtra("activity_id", ONLINE_TEMPLATE).putExtra("status", "opening").putExtra("uAType", 1);
        opened.add(Robolectric.buildActivity(UADetailActivity.class, intent).setup());
        UADetailActivity screen = opened.get(opened.size() - 1).get();
        // Waits for tvFirst to show text, a sign the detail has loaded, before tapping.
        await(() -> ((TextView) screen.findViewById(R.id.tvFirst)).length() > 0);
        screen.findViewById(R.id.tvRightBottom).performClick();
        return screen;
    }

    @Test
    public void registrationRegistersTheDeviceOnTheServer() {
        signIn("push-registration");
        Application app = RuntimeEnvironment.getApplication();
        // What the push service sends once the device is registered.
        JPushInterface.init(app);

        // Once the receiver handles registration, this id should be on the signed-in user and,
        // read back through authenticate, on the server.
        String id = JPushInterface.getRegistrationID(app);
        await(() -> id.equals(SSZQBaseApplication.getCurrentUser().getDevice_registration_id()));
        Result onServer = new Result();
        WechatApi.getInstance3().authenticate(onServer);
        assertEquals(id, ((JsonObject) onServer.get().object).get("device_registration_id").getAsString());
    }

    @Test
    public void grabPushesEndTheWaitForAnOnlineGrab() {
        signIn("push-grab-failed");
        UADetailActivity failed = grab();
        // A grab_failed message ends the wait with the grabbed_failed toast.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"push_type\":\"grab_failed\"}");
        assertEquals(failed.getString(R.string.grabbed_failed), ShadowToast.getTextOfLatestToast());

        // A second device signs in as another user for the successful grab.
        signIn("push-grab");
        UADetailActivity screen = grab();
        // The server pushes the result once it holds the grab: the screen asks for it at once, not 15 s later.
        await(() -> {
            Result result = new Result();
            UserActivityApi.getInstance().getGrabbedResult(ONLINE_TEMPLATE, result);
            return "success".equals(result.get().getType());
        });
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"push_type\":\"grab_success\"}");
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A missing or hidden dialog yields no message, so the wait goes on.
            TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tvMsg);
            return message != null && message.getText().toString().equals("The task is yours. You can start answering.");
        });
        // Confirming the prompt leaves the grab button offering to start answering.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start answering", ((TextView) screen.findViewById(R.id.tvRightBottom)).getText().toString());
    }

    @Test
    public void openedNotificationOpensTheScreenOfItsType() {
        // A passed notification opens the task's detail with uAType 2.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"push_type\":\"passed\",\"activity_id\":\"5b01\"}");
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UADetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5b01", detail.getStringExtra("activity_id"));
        assertEquals(2, detail.getIntExtra("uAType", 0));
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a receiver, not from an
        // activity.
        assertTrue((detail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Each remaining push_type maps to one screen; an empty one falls back to MainActivity.
        Object[][] routes = {{"unconcern", BindingActivity.class}, {"slave_reward", InviteActivity.class},
                {"new_activity", MapActivity.class}, {"", MainActivity.class}};
        for (Object[] route : routes) {
            push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"push_type\":\"" + route[0] + "\"}");
            assertEquals(((Class<?>) route[1]).getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
