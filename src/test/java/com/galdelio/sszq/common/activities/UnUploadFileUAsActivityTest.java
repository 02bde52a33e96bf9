/*
 * Checks the pending-uploads screen with one task answered offline. The @Before method sets up
 * that state: the photo on disk, an UploadFile row marked "waiting", and an UnUploadFileUA row
 * marked UN_UPLOAD. The first test runs the upload service the Application started until it stops
 * itself, then taps upload. It waits until the file row is "committed", the server holds the same
 * bytes and the task row is UPLOADED. The second test opens a task's file list from its row.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.UnUploadFileUA;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.services.FileUploadService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Pending uploads: the tasks whose answer photos wait to be uploaded, their upload, one task's files. */
public class UnUploadFileUAsActivityTest extends ServerTestBase {
    /**
     * The seeded task that is grabbed, and whose id names the photo folder and the database rows.
     */
    private static final String TASK = "5b0000000000000000000003";
    /**
     * The task's name. It is part of the photo folder name and is shown as the row and header
     * title.
     */
    private static final String NAME = "社区店开门情况";
    /**
     * ISO-8859-1 maps each char below 256 to a single byte, so this array is exactly the bytes
     * written and later compared with the server's copy.
     */
    private final byte[] jpeg = "\u00ff\u00d8\u00ff\u00e0 shop front".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    /**
     * Kept so the tests can reread this row by id after the upload changes its status.
     */
    private UploadFile file;

    /** A grabbed task answered offline: its photo on disk, queued "waiting", the task listed as not uploaded. */
    @Before
    public void answeredTaskWithAPhotoWaiting() throws Exception {
        // External storage must read as mounted for the photo folder to be usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("device-pending");
        Result grab = new Result();
        // Grabbing the task makes it the user's own, so its files can be uploaded.
        UserActivityApi.getInstance().grabUserActivity(TASK, grab);
        assertEquals("success", grab.get().getType());
        // The folder is named from PICS_DIR, the task name, "_" and the task id.
        File dir = new File(SSZQBaseApplication.PICS_DIR + "/" + NAME + "_" + TASK);
        dir.mkdirs();
        Files.write(new File(dir, "front.jpg").toPath(), jpeg);
        file = new UploadFile();
        file.setActivity_id(TASK);
        file.setActivity_name(NAME);
        file.setFile_key("front.jpg");
        file.setType("picture");
        file.setStatus("waiting");
        // Saves through LitePal, which gives the row the id that the wait in the upload test
        // rereads.
        file.save();
        UnUploadFileUA ua = new UnUploadFileUA();
        ua.setActivity_id(TASK);
        ua.setActivity_name(NAME);
        // One file, with its size taken from the photo's byte count.
        ua.setFile_number(1);
        ua.setFiles_size(jpeg.length);
        ua.setType(UnUploadFileUA.UN_UPLOAD);
        ua.save();
    }

    /** The screen as the upload banners open it, once its timer has listed the pending task. */
    private UnUploadFileUAsActivity open() {
        UnUploadFileUAsActivity activity = Robolectric.buildActivity(UnUploadFileUAsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UnUploadFileUAsActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.lvUAs);
        // The list is filled on a timer, so it is empty at first. The helper waits for the one
        // pending task.
        await(() -> list.getAdapter().getCount() == 1);
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadSendsThePendingTasksFilesToTheServer() throws Exception {
        // The upload service the Application starts at launch, run as the device would.
        ServiceController<FileUploadService> service = Robolectric.buildService(FileUploadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Waiting until the service stops itself means its launch pass has ended before the screen
        // is opened.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        UnUploadFileUAsActivity activity = open();
        ListView list = activity.findViewById(R.id.lvUAs);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(NAME, text(row, R.id.tvFirst));
        // The file is still queued, so its row reads "Waiting".
        assertEquals("Waiting", text(row, R.id.tvStatus));

        activity.findViewById(R.id.tvUpload).performClick();

        // The upload finishes asynchronously, so the test polls the database row until its status
        // is "committed".
        await(() -> "committed".equals(DataSupport.find(UploadFile.class, file.getId(), false).getStatus()));
        // The server must hold exactly the bytes written to disk.
        assertArrayEquals(jpeg, serverGet("front.jpg"));
        // The task row changes to UPLOADED once its files are sent.
        await(() -> DataSupport.findLast(UnUploadFileUA.class).getType() == UnUploadFileUA.UPLOADED);
    }

    @Test
    public void aTasksRowShowsItsFiles() {
        UnUploadFileUAsActivity activity = open();
        ListView list = activity.findViewById(R.id.lvUAs);

        // Tapping a task's row starts UAFilesActivity for that task.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        UAFilesActivity files = Robolectric.buildActivity(UAFilesActivity.class, next).setup().get();
        // The file screen's header title is the task name.
        assertEquals(NAME, text(files.getWindow().getDecorView(), R.id.tvDefaultHeaderTitle));
        ListView fileList = files.findViewById(R.id.lvFiles);
        assertEquals(1, fileList.getAdapter().getCount());
        // Nothing has been uploaded in this test, so the one file still reads "Waiting".
        assertEquals("Waiting", text(fileList.getAdapter().getView(0, null, fileList), R.id.tvStatus));
    }
}
