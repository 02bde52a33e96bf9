/*
 * Serves a 200 KiB file from a local HTTP server and has DownloadManager fetch it, collecting each
 * progress value sent to a main-looper Handler as the message's what field. The test keeps idling
 * the main looper until 100 arrives, then checks that the values rise strictly, that there were
 * several of them, and that the saved file matches the served bytes.
 */
package com.galdelio.common.util.update;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Created inside the test and stopped in tearDown.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsUpdateToFileReportingProgress() throws Exception {
        // 200 × 1024 = 204800 bytes, all 7, so a truncated or shifted copy fails the array
        // comparison.
        final byte[] apk = new byte[200 * 1024];
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port, which the download URL reads back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A fixed content length gives the client a total to measure progress against.
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(apk);
                }
            }
        });
        server.start();

        Application app = RuntimeEnvironment.getApplication();
        AppUpdateInfo info = new AppUpdateInfo();
        info.setAppName("app");
        info.setVersionCode(2);
        info.setDownloadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
        // The file is expected as "update.apk" in the app's external files directory, so ".apk" is
        // added to this name.
        info.setFileName("update");
        final List<Integer> progress = new ArrayList<>();
        DownloadManager.getInstance(app).download(info, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progress.add(msg.what);
            }
        });
        // Up to 250 rounds of 20 ms (about 5 s); each round idles the main looper so that posted
        // progress messages reach the handler.
        for (int i = 0; i < 250 && !progress.contains(100); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // More than two values means progress arrived in steps rather than only at the start and
        // the end.
        assertTrue(progress.size() > 2);
        for (int i = 1; i < progress.size(); i++) {
            // Each value must exceed the one before, so duplicates fail the test as well as drops.
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalFilesDir(null), "update.apk").toPath()));
    }
}
