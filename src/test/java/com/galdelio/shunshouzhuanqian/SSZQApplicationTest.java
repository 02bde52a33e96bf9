/*
 * Checks, in one test, that the application the manifest names sets up its shared services. The
 * LitePal store must save and query rows, and SpUtils must read back what it wrote. The Retrofit
 * client must point at the inherited test server, the upload service must be started, and the
 * app's folders must be creatable once external storage reports mounted.
 */
package com.galdelio.shunshouzhuanqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.galdelio.sszq.common.services.FileUploadService;

import java.io.File;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class SSZQApplicationTest extends ServerTestBase {

    @Test
    public void theManifestsApplicationSetsUpStoreSettingsNetworkFoldersAndUploads() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(SSZQApplication.class, app.getClass());

        UploadFile file = new UploadFile();
        file.setActivity_id("a1");
        file.save();
        // Exactly one row is expected, so no other UploadFile with activity id a1 may be stored
        // before this save.
        assertEquals(1, DataSupport.where("activity_id = ?", "a1").count(UploadFile.class));

        SpUtils.putString2("k", "v");
        assertEquals("v", SpUtils.getString2("k", null));

        assertEquals(server.baseUrl(), NetworkManager.getRetrofit().baseUrl().toString());

        // getNextStartedService takes the earliest service intent still queued, so
        // FileUploadService must be the first service the application started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileUploadService.class.getName(), started.getComponent().getClassName());

        // Storage is marked mounted before createDirectories runs; the loop then checks all four
        // directory paths and names the failing one in the assertion message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SSZQBaseApplication.createDirectories();
        for (String dir : new String[]{SSZQBaseApplication.LOG_DIR, SSZQBaseApplication.PICS_DIR,
                SSZQBaseApplication.SOUNDS_DIR, SSZQBaseApplication.FILES_DIR}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
    }
}
