package com.galdelio.sszq.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.services.FileUploadService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Subscriber;
import stubs.server.StandInServer;

/**
 * Runs the app under Robolectric against the REST server stand-in, started on a free port of
 * 127.0.0.1 with the sample seed and handed to the app through the "server_base_url" setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.json");
        System.setProperty("server_base_url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("server_base_url");
    }

    /** Statics outlive one test's Application: rebuild them for this one. */
    @Before
    public void resetStatics() {
        NetworkManager.reset();
        // The app's ActivityApi keeps its instance but uses the service this rebuilds.
        UserActivityApi.getInstance();
        NetworkManager.clearAccessToken();
        SSZQBaseApplication.setCurrentUser(null);
        FileUploadService.allUAsUploading = false;
    }

    /** Signs in as the device's user (one per device id) and makes its token the one sent. */
    protected static User signIn(String deviceId) {
        Result result = new Result();
        ServerApi.getInstance().deviceSignIn(deviceId, "phone", result);
        User user = (User) result.get().object;
        NetworkManager.clearAccessToken();
        return user;
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What the stand-in answers to a GET of the path (relative to its base URL), or null on 404. */
    protected static byte[] serverGet(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        if (connection.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** A callback that keeps what the network layer hands back. */
    public static class Result extends Subscriber<ErrorInfo> {
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            value.set(e);
        }

        @Override
        public void onNext(ErrorInfo info) {
            value.set(info);
        }

        /** Waits for the reply and returns it, failing on an error. */
        public ErrorInfo get() {
            await(() -> value.get() != null);
            if (value.get() instanceof Throwable) {
                throw new AssertionError((Throwable) value.get());
            }
            return (ErrorInfo) value.get();
        }
    }
}
