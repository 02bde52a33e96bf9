/*
 * Drives the app's launch activity under Robolectric, against the server the base class provides,
 * through each way the app can start. These are the first-run guide, the guest log-in and sign-up
 * buttons, signing in by device, the countdown for a returning user, and the prompt for refused
 * permissions. Each test starts from cleared preferences, grants or withholds the runtime
 * permissions, then resolves and starts the activity the way the home launcher would. Timed steps
 * are advanced with MainLooper instead of real waiting, and the next started activity is read back
 * to see where the screen went.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.MainLooper;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.preferences.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The launcher: first-launch guide, guest buttons, sign-in by device, countdown, permissions. */
public class MainActivityTest extends ServerTestBase {
    /**
     * The Robolectric application: its shadow grants the permissions, and its package manager
     * resolves the launcher intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The preferences outlive one test's Application: start from a fresh install. */
    @Before
    public void freshInstall() {
        // clear2 empties the store that getBoolean2 and getString2 read. Without it, "isInstalled"
        // or "access_token" left by an earlier test would skip the guide or start signed in.
        SpUtils.clear2();
    }

    private void grantPermissions() {
        // All four runtime permissions at once; the refused-permissions test calls this only after
        // its prompt, to mimic granting them in the settings.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** Starts what the device's launcher starts: the manifest's MAIN/LAUNCHER activity. */
    private ActivityController<MainActivity> start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The manifest decides which activity answers MAIN/LAUNCHER; the next line fails the test
        // before building anything if that is not MainActivity.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        // setup() carries the activity through create, start, post-create, resume and visible, so
        // the first screen is in place when it returns.
        return Robolectric.buildActivity(MainActivity.class, intent.setClassName(info.packageName, info.name)).setup();
    }

    private MainActivity launch() {
        return start().get();
    }

    private static String nextStarted(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Gives the class name for an explicit intent, the action for an implicit one, and null
        // when nothing was started. getNextStartedActivity removes the intent it returns, so
        // consecutive calls see consecutive starts.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void theFirstLaunchShowsTheGuideThenAGuestCanLogInOrSignUp() {
        grantPermissions();
        MainActivity activity = launch();
        ViewPager guide = activity.findViewById(R.id.viewPager);
        // The guide has four pages, and the flag that marks the app as installed is already
        // written on this first launch.
        assertEquals(4, guide.getAdapter().getCount());
        assertTrue(SpUtils.getBoolean2("isInstalled", false));

        // The pager's children are not kept in page order, so the last page is found by the guide
        // drawable its image was created from.
        guide.setCurrentItem(3, false);
        View lastPage = null;
        for (int i = 0; i < guide.getChildCount(); i++) {
            View page = guide.getChildAt(i);
            if (shadowOf(page.findViewById(R.id.img).getBackground()).getCreatedFromResId() == R.drawable.bg_guide4) {
                lastPage = page;
            }
        }
        // After the click on the last page, 2600 ms of main-looper time let the delayed switch to
        // the guest buttons run.
        lastPage.performClick();
        MainLooper.runFor(2600);

        View logIn = activity.findViewById(R.id.tvNewLogin);
        View signUp = activity.findViewById(R.id.tvNewSign);
        assertEquals(View.VISIBLE, logIn.getVisibility());
        assertEquals(View.VISIBLE, signUp.getVisibility());
        // Each click must start its own screen; since nextStarted consumes the log-in start, the
        // second check sees only the sign-up start.
        logIn.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
        signUp.performClick();
        assertEquals(SignActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void tryingItFirstSignsInByDeviceAndOpensTheMap() {
        grantPermissions();
        // With the guide marked as seen, the launch goes straight to the guest buttons.
        SpUtils.putBoolean2("isInstalled", true);
        MainActivity activity = launch();
        activity.findViewById(R.id.tvExperience).performClick();
        // Signing in by device answers off the main thread, so the test polls until the splash has
        // finished itself.
        await(() -> activity.isFinishing());

        assertEquals(MapActivity.class.getName(), nextStarted(activity));
        assertNotNull(SSZQBaseApplication.getCurrentUser());
        assertNotNull(SpUtils.getString2("access_token", null));
    }

    @Test
    public void aSignedInUserReachesTheMapAfterTheCountdown() {
        grantPermissions();
        SpUtils.putBoolean2("isInstalled", true);
        // A device already signed in gets the countdown instead of the guest buttons.
        signIn("returning");
        MainActivity activity = launch();
        // At 1800 ms the label reads 3 and nothing has started yet; 3200 ms more, 5000 in all,
        // ends the countdown, finishes the splash and opens the map.
        MainLooper.runFor(1800);
        TextView countdown = activity.findViewById(R.id.tvCountdown);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(app.getString(R.string.countdown, 3), countdown.getText().toString());
        assertEquals(null, nextStarted(activity));

        MainLooper.runFor(3200);
        assertTrue(activity.isFinishing());
        assertEquals(MapActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void refusedPermissionsAskToOpenTheAppSettings() {
        // No permissions are granted here, so the launch shows the lack-of-permission dialog
        // instead of continuing.
        SpUtils.putBoolean2("isInstalled", true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lack_permission), ((TextView) prompt.findViewById(R.id.tvMsg)).getText().toString());

        // The right-hand button opens this package's app-details page in the system settings.
        prompt.findViewById(R.id.tvRight).performClick();
        MainLooper.runFor(100);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // back from the settings with the permissions granted, the start goes on
        grantPermissions();
        // Pausing then resuming plays the return from the settings: the resume sees the
        // permissions granted, and since isInstalled is set, the guest buttons appear without the
        // guide.
        controller.pause().resume();
        MainLooper.runFor(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNewLogin).getVisibility());
    }
}
