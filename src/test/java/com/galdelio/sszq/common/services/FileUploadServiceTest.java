package com.galdelio.sszq.common.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.eventBus.UAEvent;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.network.UserActivityApi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

public class FileUploadServiceTest extends ServerTestBase {

    private static final String ACTIVITY_ID = "5b0000000000000000000001";
    private static final String ACTIVITY_NAME = "promo";

    private final Events events = new Events();

    /** Keeps the upload events the service posts. */
    public static class Events {
        final List<UAEvent> received = new ArrayList<>();

        @Subscribe
        public synchronized void onUAEvent(UAEvent event) {
            received.add(event);
        }

        /**
         * Returns a copy built under the lock, so the caller can search it while more events keep
         * arriving.
         */
        synchronized List<String> types() {
            List<String> types = new ArrayList<>();
            for (UAEvent event : received) {
                types.add(event.getType());
            }
            return types;
        }
    }

    /** Signed in on a device, holding the task the photos belong to. */
    @Before
    public void signInAndGrab() {
        // From here on the shadow environment reports external storage as mounted for this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Result signIn = new Result();
        ServerApi.getInstance().deviceSignIn("device-upload", "phone", signIn);
        assertEquals("success", signIn.get().getType());
        Result grab = new Result();
        UserActivityApi.getInstance().grabUserActivity(ACTIVITY_ID, grab);
        assertEquals("success", grab.get().getType());
        EventBus.getDefault().register(events);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(events);
    }

    /** Queues a photo as the answer screens do: saved "waiting", then switched to "uploading". */
    private static UploadFile queue(String key) {
        UploadFile file = new UploadFile();
        file.setActivity_id(ACTIVITY_ID);
        file.setActivity_name(ACTIVITY_NAME);
        file.setFile_key(key);
        file.setStatus("waiting");
        file.setType("picture");
        file.save();
        UploadFile uploading = new UploadFile();
        uploading.setStatus("uploading");
        uploading.updateAll("activity_id=? and status=?", ACTIVITY_ID, "waiting");
        // The returned object keeps its saved id but its in-memory status stays waiting; status()
        // rereads the table for the service's changes.
        return file;
    }

    private static byte[] photo(String key) throws Exception {
        // The folder name is built from the same name and id that queue stores on the row, so the
        // file and the row point at one task.
        File dir = new File(SSZQBaseApplication.PICS_DIR + "/" + ACTIVITY_NAME + "_" + ACTIVITY_ID);
        dir.mkdirs();
        // ISO-8859-1 turns each character below 256 into one byte, so the escapes become single
        // bytes. The key makes each photo's content distinct.
        byte[] jpeg = ("\u00ff\u00d8\u00ff\u00e0 photo " + key).getBytes(StandardCharsets.ISO_8859_1);
        Files.write(new File(dir, key).toPath(), jpeg);
        return jpeg;
    }

    private static String status(UploadFile file) {
        // The row is reloaded by id on each call, without eager loading of associations, because
        // the service changes the stored row rather than the caller's object.
        return DataSupport.find(UploadFile.class, file.getId(), false).getStatus();
    }

    private static String serverActivity() {
        try {
            return new String(serverGet("v2/user/activity?activity_id=" + ACTIVITY_ID + "&access_token="
                    + NetworkManager.getAccessToken()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void queuedPhotoIsUploadedAndItsTaskReportedDone() throws Exception {
        byte[] jpeg = photo("p1.jpg");
        UploadFile file = queue("p1.jpg");

        // create() then startCommand(flags 0, start id 1) runs the service's lifecycle the way a
        // real start would.
        Robolectric.buildService(FileUploadService.class).create().startCommand(0, 1);

        await(() -> "committed".equals(status(file)));
        // The server serves each uploaded body back by a GET on its key, so this compares the
        // stored bytes with the file written to disk.
        assertArrayEquals(jpeg, serverGet("p1.jpg"));
        await(() -> events.types().contains("allUAsAllFilesUploaded"));
        // Upload workers of services that earlier tests started may still post: check the order.
        List<String> types = events.types();
        // Older services may post before this test's events. The check therefore only needs
        // haveUAsFilesUploading first, then singleUAAllFilesUploaded, then a later
        // allUAsAllFilesUploaded. Example: [all, have, single, all] gives have 1, single 2 and a
        // last all of 3, so it passes despite the stale all at 0.
        int single = types.indexOf("singleUAAllFilesUploaded");
        int have = types.indexOf("haveUAsFilesUploading");
        assertTrue(types.toString(), 0 <= have && have < single && single < types.lastIndexOf("allUAsAllFilesUploaded"));
        // The event at index single must name this test's task, not one from another test.
        assertEquals(ACTIVITY_ID, events.received.get(single).getUserActivity().getActivity_id());
    }

    @Test
    public void missingPhotoIsMarkedUnFindAndReportedToTheServer() throws Exception {
        UploadFile file = queue("gone.jpg");

        Robolectric.buildService(FileUploadService.class).create().startCommand(0, 1);

        await(() -> "unFind".equals(status(file)));
        // The photo_resource_result route stores the list as sent, so this proves the service
        // reported the missing key with the unFind value.
        await(() -> serverActivity().contains("\"photo_resource_errors\":[{\"key\":\"gone.jpg\",\"value\":\"unFind\"}]"));
        // Checked after the server update, so the event is expected even though nothing was
        // uploaded.
        assertTrue(events.types().contains("singleUAAllFilesUploaded"));
    }

    @Test
    public void refusedUploadTokenIsFetchedAgain() throws Exception {
        // This first photo only makes the service fetch and cache a token that the server
        // accepted.
        photo("p2.jpg");
        UploadFile first = queue("p2.jpg");
        ServiceController<FileUploadService> controller = Robolectric.buildService(FileUploadService.class).create().startCommand(0, 1);
        await(() -> "committed".equals(status(first)));
        // The cached token turns into one the server no longer accepts.
        Field token = FileUploadService.class.getDeclaredField("uploadToken");
        token.setAccessible(true);
        token.set(controller.get(), "standin:0:" + Base64.getUrlEncoder().encodeToString(
                "{\"scope\":\"sszq\",\"deadline\":4102444800}".getBytes(StandardCharsets.UTF_8)));

        byte[] jpeg = photo("p3.jpg");
        UploadFile second = queue("p3.jpg");
        // No new service is built, so the instance holding the refused token is the one that must
        // upload the second photo.
        FileUploadService.triggerUpload();

        // Reaching committed with the stored bytes matching shows the service got a fresh token
        // after the 401 and retried.
        await(() -> "committed".equals(status(second)));
        assertArrayEquals(jpeg, serverGet("p3.jpg"));
    }
}
