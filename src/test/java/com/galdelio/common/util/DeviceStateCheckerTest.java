package com.galdelio.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Large uploads and video autoplay wait for Wi-Fi: a mobile connection is online, not Wi-Fi.
     */
    @Test
    public void tellsWifiFromMobileAndOffline() {
        connect(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(DeviceStateChecker.isNetworkAvailable(context));
        assertFalse(DeviceStateChecker.isWifiEnabled2(context));

        connect(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(DeviceStateChecker.isWifiEnabled2(context));

        connect(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(DeviceStateChecker.isNetworkAvailable(context));
        assertFalse(DeviceStateChecker.isWifiEnabled2(context));
    }

    private void connect(int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
