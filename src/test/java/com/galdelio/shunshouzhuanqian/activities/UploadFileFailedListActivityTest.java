/*
 * Checks that the failed-upload list shows only the queued files the upload service could not
 * find. Two rows are saved through LitePal: one already committed, and one still uploading whose
 * file is not on the device. The service is started once, and the test waits until it marks the
 * second row unFind. It then opens the list and checks its single row, the row's status text and
 * the hidden upload-complete panel.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.services.FileUploadService;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class UploadFileFailedListActivityTest extends ServerTestBase {

    @Test
    public void listsTheFilesTheUploadServiceCouldNotFind() {
        // External storage is reported as mounted before the upload service runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("upload-failed-phone");
        // A committed row, which the list must leave out.
        UploadFile committed = new UploadFile();
        committed.setActivity_name("promo");
        committed.setFile_key("sent.jpg");
        committed.setStatus("committed");
        committed.setType("picture");
        committed.save();
        // Queued as the answer screens queue a photo whose file is no longer on the device.
        UploadFile gone = new UploadFile();
        gone.setActivity_id("5b0000000000000000000001");
        gone.setActivity_name("promo");
        gone.setFile_key("gone.jpg");
        gone.setStatus("uploading");
        gone.setType("picture");
        gone.save();
        Robolectric.buildService(FileUploadService.class).create().startCommand(0, 1);
        // Reads the row fresh from the database on each poll, without loading associations, until
        // the service has changed its status.
        await(() -> "unFind".equals(DataSupport.find(UploadFile.class, gone.getId(), false).getStatus()));

        UploadFileFailedListActivity activity = Robolectric.buildActivity(UploadFileFailedListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UploadFileFailedListActivity.class)).setup().get();

        assertEquals(1, activity.adapter.getCount());
        View row = activity.adapter.getView(0, null, (ListView) activity.findViewById(R.id.lv));
        // The row's name joins the task name and the file key with a space.
        assertEquals("promo gone.jpg", ((TextView) row.findViewById(R.id.tvFileName)).getText().toString());
        assertEquals(activity.getString(R.string.file_not_found), ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
        // The upload-complete panel stays hidden while a failed file is listed.
        assertEquals(View.GONE, activity.findViewById(R.id.llUploadComplete).getVisibility());
    }
}
