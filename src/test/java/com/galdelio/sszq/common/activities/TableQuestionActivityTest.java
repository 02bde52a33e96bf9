/*
 * Drives TableQuestionActivity over the stored task's table question. It answers row 0's choice
 * cell through the branch popup and its photo cell through the camera, then presses Back and
 * checks that the saved question holds both. giveCamera has to run before the photo cell is
 * tapped. takePicture then fills the empty file the screen created and delivers the camera's
 * result. cell locates cells by id and row through the tags the table puts on its views.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.data.QuestionManager;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TableCell;
import com.galdelio.sszq.common.entities.TablePosition;
import com.galdelio.sszq.common.entities.UserActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Also holds the camera helpers, which other tests in this package can call because they are
 * package-private statics.
 */
public class TableQuestionActivityTest extends ServerTestBase {

    /**
     * The device's media store, which is asked to scan the camera's output file (created empty)
     * when an app targeting SDK 25 starts the camera; it gives no content uri for it here.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * An empty Bundle means the scan request gets no content uri back.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as created successfully, so Robolectric registers
            // it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // None of the remaining operations store anything. Queries get null, and inserts,
            // deletes and updates change nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Lets the screen open the camera: storage, the camera, its permissions and the media store. */
    static void giveCamera() {
        // Mounted external storage plus registered StatFs figures for its directory let the
        // screen's storage checks pass. Here 100000 is given as total, free and available blocks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The camera feature and the two permissions are granted up front, so no permission prompt
        // is started instead of the camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers the provider above under the media store authority, so calls to the media
        // store reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Takes the picture the screen asked the camera for into the file it named in dir, as the camera would. */
    static File takePicture(Activity screen, String dir) throws Exception {
        // The camera intent is started asynchronously, so the test waits for it before reading it.
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = null;
        // The screen creates the camera's output file empty in dir, so the zero-length file is
        // taken to be that file. If several are empty, the last one listed wins.
        for (File file : new File(dir).listFiles()) {
            if (file.length() == 0) {
                photo = file;
            }
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 40×30 JPEG at quality 90, so the file can be read as an image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null data intent matches a camera that wrote to the output file it was handed.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        return photo;
    }

    /** The cell view with that id at the table's row (cell-list coordinates in its tag). */
    static View cell(View root, int id, int row) {
        // The table tags each cell view with a TablePosition, so a match needs the id, the tag
        // type and the row.
        if (root.getId() == id && root.getTag() instanceof TablePosition && ((TablePosition) root.getTag()).getRow() == row) {
            return root;
        }
        // Depth-first and pre-order: children are searched in index order and the first match is
        // returned. It returns null when nothing matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = cell(((ViewGroup) root).getChildAt(i), id, row);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aRowIsAnsweredByBranchAndPhotoAndSavedOnBack() throws Exception {
        signIn("table-device");
        UserActivity task = StoredTask.fetchAndStore();
        // The table question is the first question in the stored task's paper.
        Question question = task.getPaper().getQuestions().get(0);
        // As TableQFragment starts it (request 101).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableQuestionActivity.class);
        intent.putExtra("activity_id", StoredTask.ID);
        intent.putExtra("questionPrimaryKey", question.getId());
        intent.putExtra("isPreview", false);
        ActivityController<TableQuestionActivity> controller = Robolectric.buildActivity(TableQuestionActivity.class, intent).setup();
        TableQuestionActivity screen = controller.get();
        // The adapter is built after the question loads asynchronously. It is null until then.
        await(() -> screen.tableAdapter != null);
        View table = screen.findViewById(R.id.table);
        assertEquals(2, screen.tableAdapter.getRowCount());

        // The first row's choice cell opens the branch popup; "否" is chosen and confirmed.
        cell(table, R.id.tvChoice, 0).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView branches = (ListView) popup.getContentView().findViewById(R.id.lvBranch);
        // Position 1 in the branch list is "否", as the assertion below confirms.
        branches.performItemClick(branches.getChildAt(1), 1, 1);
        popup.getContentView().findViewById(R.id.tvConfirm).performClick();
        // Runs the work the confirm posted, so the cell shows the choice before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("否", ((TextView) cell(table, R.id.tvChoice, 0)).getText().toString());

        // Its photo cell opens the camera; the picture it takes lands on the cell.
        giveCamera();
        // The photo is written into the task's file folder, so that folder must exist before the
        // camera starts.
        new File(task.getFileDir()).mkdirs();
        cell(table, R.id.sdView, 0).performClick();
        File photo = takePicture(screen, task.getFileDir());
        // In row 0, cell index 0 is the choice and cell index 2 is the photo cell.
        TableCell photoCell = screen.tableAdapter.getRows().get(0).getCells().get(2);
        // The photo reaches the cell asynchronously after the camera result, so the test waits for
        // it.
        await(() -> photoCell.getTake_photos().size() == 1);
        assertEquals(photo.getName(), photoCell.getTake_photos().get(0));

        // Back saves the table and reports it.
        controller.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Reloads the question from storage, so the assertions check what was saved and not what
        // is held in memory.
        Question saved = QuestionManager.getInstance().loadQuestion(question.getId(), StoredTask.ID, true);
        TableCell savedChoice = saved.getTable_content().getRows().get(0).getCells().get(0);
        assertTrue(savedChoice.getBranches().get(1).isSelected());
        assertEquals(photo.getName(), saved.getTable_content().getRows().get(0).getCells().get(2).getTake_photos().get(0));
    }
}
