/*
 * Causes failures through the real API clients against ServerTestBase's server and checks how
 * NetworkManager and ErrorInfo turn them into what the user sees: prompt text from string
 * resources, logout with a jump to LoginActivity, toasts and a no-network view. Calls are
 * collected with Result, whose get returns the ErrorInfo. For downloads it throws an
 * AssertionError whose cause is the failure that handleNetworkError takes.
 */
package com.galdelio.sszq.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;

import com.galdelio.shunshouzhuanqian.activities.LoginActivity;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.preferences.SpUtils;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Server and network failures turned into what the user sees: ErrorInfo prompts, logout, toasts. */
public class NetworkManagerTest extends ServerTestBase {
    private static final String TASK = "5b0000000000000000000001";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void grabbingATaskAnotherUserHoldsPromptsThatItIsTaken() {
        // The first user grabs the task; after switching users the same grab must be refused as
        // already taken.
        signIn("holder");
        grab();
        signIn("latecomer");

        ErrorInfo info = grab();
        assertEquals(ErrorInfo.ACTIVITY_GRABBED, info.getType());
        assertEquals(app.getString(R.string.activity_grabbed), info.getPromptMsg(app));
    }

    @Test
    public void aRefusedTokenPromptsSignInAndLogsOut() {
        signIn("stale");
        // The request below must go out with a token the server refuses, so it is stored under
        // access_token and clearAccessToken is called.
        SpUtils.putString2("access_token", "stale-token");
        NetworkManager.clearAccessToken();
        Result result = new Result();
        UserActivityApi.getInstance().getMyUserActivities(0, 30, result);
        ErrorInfo info = result.get();
        assertEquals(ErrorInfo.INVALID_ACCESS_TOKEN, info.getType());
        assertEquals(app.getString(R.string.undefined_access_token), info.getPromptMsg(app));

        // Returning true here, the handler also clears the current user, deletes every stored
        // User, drops the token and starts LoginActivity, each checked below.
        assertTrue(NetworkManager.handleAuthError(app, info));
        assertNull(SSZQBaseApplication.getCurrentUser());
        assertEquals(0, DataSupport.where().count(User.class));
        assertNull(NetworkManager.getAccessToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreachableServerShowsTheTimeoutPromptOrTheNoNetworkPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        LinearLayout noNetwork = new LinearLayout(activity);
        noNetwork.setVisibility(View.GONE);
        // Nothing listens on that port, so the download fails to connect.
        Throwable e = download(closedPortUrl());

        // With the flag true the no-network view is shown; with false a conn_timeout toast is
        // shown instead.
        assertTrue(NetworkManager.handleNetworkError(e, activity, noNetwork, true));
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        NetworkManager.handleNetworkError(e, activity, noNetwork, false);
        assertEquals(app.getString(R.string.conn_timeout), ShadowToast.getTextOfLatestToast());

        // offline, the same failure is put down to the missing network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NetworkManager.handleNetworkError(e, activity, null, false);
        assertEquals(app.getString(R.string.no_open_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anHttpErrorShowsTheNetworkErrorPrompt() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A file the server lacks gives an HTTP error rather than a connection failure.
        Throwable e = download(server.baseUrl() + "no-such-file.jpg");

        // Even with the flag true and a view given, an HTTP error ends in the network_err toast.
        assertTrue(NetworkManager.handleNetworkError(e, activity, new LinearLayout(activity), true));
        assertEquals(app.getString(R.string.network_err), ShadowToast.getTextOfLatestToast());
    }

    private static ErrorInfo grab() {
        Result result = new Result();
        UserActivityApi.getInstance().grabUserActivity(TASK, result);
        return result.get();
    }

    /** The failure a download from the URL ends in. */
    private Throwable download(String url) {
        Result result = new Result();
        ApiClient.getInstance().downloadFileTo(url, new File(app.getCacheDir(), "download"), result);
        // The cause is the original failure that handleNetworkError is given.
        return assertThrows(AssertionError.class, result::get).getCause();
    }

    private static String closedPortUrl() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket on return leaves no listener
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/file.jpg";
        }
    }
}
