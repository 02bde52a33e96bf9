/*
 * Drives the answer screen through AnswerScreen against the test server. The @Before method mounts
 * external storage with filesystem stats, signs in and sets a location fix; @After closes any open
 * screen and clears the fix. Small helpers tap the bottom middle button (next page, or submit on
 * the last page), pick branches, jump with the question picker, return activity results and run
 * the camera the screen starts. Each helper idles the main looper after its tap. Tests read the
 * answers back from the screen's Question objects, the local UploadFile rows and the server's copy
 * of the task.
 */
package com.galdelio.sszq.common.activities;

import static com.galdelio.sszq.common.activities.AnswerScreen.dialogRight;
import static com.galdelio.sszq.common.activities.AnswerScreen.dialogText;
import static com.galdelio.sszq.common.activities.AnswerScreen.later;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.galdelio.common.util.record.RecordFileUtil;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.services.FileUploadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Answering a task: every question type, photos, preview and training, submit and upload. */
public class SSZQAnswerActivityTest extends ServerTestBase {
    /** The seed's display check: single (a branch needing a photo hides or shows the blank), blank, number, multi, operation, scan code, audio. */
    private static final String DISPLAY = "5b0000000000000000000011";
    /**
     * Task ids in the seed: SHELF is answered fully and submitted, and PRICE is previewed and then
     * trained.
     */
    private static final String SHELF = "5b0000000000000000000001";
    private static final String PRICE = "5b0000000000000000000002";

    private AnswerScreen screen;

    @Before
    public void signInOnADeviceWithStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A mounted external storage with registered StatFs counts (total, free and available
        // blocks) for the storage directory the screen writes to.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        signIn("alice-phone");
        // The location fix the map screen's listener keeps.
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(39.92);
        fix.setLongitude(116.41);
        // The submitted answer_location, [116.41,39.92], comes from this fix with longitude first.
        CoordinateConverter.setCurrentLocation(fix);
    }

    @After
    public void close() {
        if (screen != null) {
            screen.close();
        }
        // The fix is set through a static call, so it is cleared to keep it out of later tests.
        CoordinateConverter.setCurrentLocation(null);
    }

    private View page(int index) {
        // The page's view is the view of the fragment at that index.
        return screen.activity.fragments.get(index).getView();
    }

    private void next() {
        later();
        screen.activity.findViewById(R.id.tvBtmMid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The submit button on the last page, tapped after a pause (it ignores taps within half a second of wall-clock time). */
    private void submit() throws InterruptedException {
        // The guard runs on wall-clock time, which Robolectric's looper clock does not move, so a
        // real 600 ms sleep gets past the half second.
        Thread.sleep(600);
        next();
    }

    /** Taps a branch of the current choice page. */
    private void choose(int branch) {
        GridView grid = page(screen.page()).findViewById(R.id.gvBranches);
        // The branch view comes straight from the adapter rather than from laid-out children, and
        // its name label takes the click.
        grid.getAdapter().getView(branch, null, grid).findViewById(R.id.tvBranchName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Jumps with the question picker. */
    private void jumpTo(int index) {
        later();
        screen.activity.findViewById(R.id.llNumber).performClick();
        // llNumber opens the screen's question popup; the grid click is given the adapter's view
        // for that index.
        GridView grid = screen.activity.questionPopup.getContentView().findViewById(R.id.gv);
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands an activity's result back to the answer screen, as the system does. */
    private void result(Intent started, int code, Intent data) {
        // The started intent identifies which request the result answers in onActivityResult.
        shadowOf(screen.activity).receiveResult(started, code, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the camera the screen started: shoots the given number of photos, then taps Done if it is still open. */
    private List<String> shoot(int photos) {
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        // The camera must be the activity the screen started last.
        assertEquals(CustomCameraActivity.class.getName(), started.getComponent().getClassName());
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, started).setup().get();
        for (int i = 0; i < photos; i++) {
            // A final copy of the loop index for the lambda.
            int shot = i;
            later();
            camera.findViewById(R.id.rlTakePhoto).performClick();
            // Waits until this shot's upload record exists, counting the records whose key matches
            // the camera's LIKE pattern.
            await(() -> DataSupport.where("file_key like ?", "android_img_10%").count(UploadFile.class) > shot);
        }
        await(() -> {
            // The camera may finish on its own after the last shot; otherwise Done is tapped, and
            // the check repeats until it is finishing.
            if (!camera.isFinishing()) {
                camera.findViewById(R.id.tvOut).performClick();
            }
            return camera.isFinishing();
        });
        // The keys are read before the result is handed back to the answer screen.
        List<String> keys = shadowOf(camera).getResultIntent().getStringArrayListExtra("file_key_list");
        result(started, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        return keys;
    }

    @Test
    public void everyQuestionTypeIsAnsweredAndBranchesShowOrHideQuestions() throws Exception {
        AnswerScreen.store(AnswerScreen.grab(DISPLAY));
        screen = AnswerScreen.open(DISPLAY, false, false);
        await(screen::loaded);
        // The display paper has seven questions.
        assertEquals("/7", ((TextView) screen.activity.findViewById(R.id.tvCount)).getText().toString());

        // "No display" hides the question about where it stands: next skips it.
        choose(1);
        // Branch 1 answers question 0 and hides question 1, so next goes straight to page 2.
        assertTrue(screen.question(0).isAnswer());
        next();
        assertEquals(2, screen.page());
        assertFalse(screen.question(1).isNeedAnswer());

        EditText number = page(2).findViewById(R.id.etNumberAnswer);
        number.setText("3");
        // The number is written through to the question as it is typed.
        assertEquals("3", screen.question(2).getNumber_answer());
        assertTrue(screen.question(2).isAnswer());
        assertEquals("层", ((TextView) page(2).findViewById(R.id.tvUnit)).getText().toString());

        // Back with the picker; "there is a display" needs its photo, taken with the camera.
        jumpTo(0);
        assertEquals(0, screen.page());
        choose(1);
        // Switching from branch 1 to branch 0 starts the camera for the photo that branch needs.
        choose(0);
        List<String> keys = shoot(1);
        assertEquals(1, keys.size());
        assertTrue(screen.question(0).getBranches().get(0).isSelected());
        // The photo keys the camera returned are stored on the chosen branch.
        assertEquals(keys, screen.question(0).getBranches().get(0).getTake_photos());
        next();
        // Question 1 is shown again, so next now stops at page 1.
        assertEquals(1, screen.page());
        ((EditText) page(1).findViewById(R.id.etStringAnswer)).setText(" 入口左侧 ");
        // The text answer is stored trimmed.
        assertEquals("入口左侧", screen.question(1).getString_answer());

        jumpTo(3);
        choose(0);
        choose(1);
        // Multiple choice keeps both branches selected.
        assertTrue(screen.question(3).getBranches().get(0).isSelected() && screen.question(3).getBranches().get(1).isSelected());

        // Codes come back from the scanner as its multi-scan mode returns them.
        jumpTo(5);
        later();
        page(5).findViewById(R.id.ivScanCode).performClick();
        Intent scanner = shadowOf(screen.activity).getNextStartedActivity();
        // The scanner is started with scanType 1.
        assertEquals(1, scanner.getIntExtra("scanType", 0));
        result(scanner, Activity.RESULT_OK, new Intent().putStringArrayListExtra("codeList",
                new ArrayList<>(Arrays.asList("6901234567892", "6901234567893"))));
        // The returned codes are joined with commas in order.
        assertEquals("6901234567892,6901234567893", screen.question(5).getString_answer());
        // The codes list has one row more than there are codes.
        assertEquals(2, ((ListView) page(5).findViewById(R.id.lvCodes)).getAdapter().getCount() - 1);

        // The recorder writes its segment as the microphone fills it; stopping merges it into the answer.
        jumpTo(6);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.rlRecord).getVisibility());
        later();
        screen.activity.findViewById(R.id.btRecord).performClick();
        // The file name is chosen when recording starts.
        String name = screen.activity.audioFileName;
        // Writes the first temp segment, named "0_" plus the file name, where the recorder would
        // put it.
        Files.write(new File(RecordFileUtil.getTempFilePath(screen.activity.audioDir, "0_" + name)).toPath(), "#!AMR\nvoice".getBytes(StandardCharsets.ISO_8859_1));
        later();
        screen.activity.findViewById(R.id.btRecord).performClick();
        assertEquals(name, screen.question(6).getAudio_answer());
        assertEquals(1, DataSupport.where("file_key = ? and type = ?", name, "audio").count(UploadFile.class));
        // Stopping the recording merges the segment into the AMR file asynchronously, so the test
        // waits for it to have content.
        await(() -> new File(RecordFileUtil.getAmrFilePath(screen.activity.audioDir, name)).length() > 0);
    }

    @Test
    public void photosAreTakenAndPickedForTheOperationQuestion() throws Exception {
        AnswerScreen.store(AnswerScreen.grab(DISPLAY));
        screen = AnswerScreen.open(DISPLAY, false, false);
        await(screen::loaded);
        jumpTo(4);
        Question operation = screen.question(4);

        // The operation button asks for the photo still missing first.
        later();
        screen.activity.findViewById(R.id.rlOperation).performClick();
        List<String> keys = shoot(1);
        // The single photo is kept as a take-photo object under the camera's key.
        assertEquals(1, operation.getTake_photo_objects().size());
        assertEquals(keys.get(0), operation.getTake_photo_objects().get(0).getKey());
        File dir = new File(screen.activity.fileDir);
        assertTrue(new File(dir, keys.get(0)).length() > 0);
        // The photo file is in the task's file directory, and its upload record waits with status
        // "waiting".
        assertEquals("waiting", DataSupport.where("file_key = ?", keys.get(0)).findLast(UploadFile.class).getStatus());

        // From the gallery: the system's picker hands back the chosen picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        // The gallery picture is a copy of the camera's shot, so it holds real JPEG bytes.
        Files.write(picture.toPath(), Files.readAllBytes(new File(dir, keys.get(0)).toPath()));
        GridView picker = page(4).findViewById(R.id.gvPickerPhotos);
        picker.performItemClick(picker.getAdapter().getView(0, null, picker), 0, 0);
        Intent gallery = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery result carries a file Uri to the picture.
        result(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await(() -> operation.getPicker_photos().size() == 1);
        // The picked picture is copied into the task's directory under the key the question
        // records.
        assertTrue(new File(dir, operation.getPicker_photos().get(0)).exists());
        assertTrue(operation.isAnswer());
    }

    @Test
    public void previewShowsThePaperAndTrainingIsCheckedAgainstItsStandardAnswers() throws Exception {
        AnswerScreen.store(AnswerScreen.detail(PRICE));
        // Opened from the task detail with true as the second argument, the screen shows the paper
        // for preview.
        screen = AnswerScreen.open(PRICE, true, false);
        await(screen::loaded);
        assertEquals("/2", ((TextView) screen.activity.findViewById(R.id.tvCount)).getText().toString());
        // The preview hides the answering controls on the right, and the bottom right button reads
        // grab_ua.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.llAnsweringRight).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.grab_ua), ((TextView) screen.activity.findViewById(R.id.tvBtmRight)).getText().toString());
        next();
        submit();
        // Submitting on the last page of the preview finishes the screen.
        assertTrue(screen.activity.isFinishing());
        screen.close();

        // Grabbed, the task's training paper comes first.
        AnswerScreen.store(AnswerScreen.grab(PRICE));
        screen = AnswerScreen.open(PRICE, false, false);
        await(screen::loaded);
        // After grabbing, only the one training question is shown.
        assertEquals("/1", ((TextView) screen.activity.findViewById(R.id.tvCount)).getText().toString());
        choose(0);
        submit();
        // A wrong training answer opens a dialog naming the question and shows the upload-again
        // button.
        assertEquals("Question 1 is answered wrongly", dialogText());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.llUploadAgain).getVisibility());
        choose(1);
        later();
        screen.activity.findViewById(R.id.llUploadAgain).performClick();
        // The retried upload checks the answer on the server; the closed loading dialog marks its
        // end.
        await(() -> !screen.activity.loadingDialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.commit_training_questions), dialogText());
        // The server's task detail now records the training paper as completed.
        assertTrue(AnswerScreen.detail(PRICE).isTraining_paper_completed());
    }

    @Test
    public void unansweredQuestionsAreRefusedAndAFullAnswerIsSubmittedAndUploaded() throws Exception {
        // The upload service the Application starts at launch.
        Robolectric.buildService(FileUploadService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        AnswerScreen.store(AnswerScreen.grab(SHELF));
        screen = AnswerScreen.open(SHELF, false, false);
        await(screen::loaded);
        jumpTo(4);
        submit();
        // Submitting from the last page with nothing answered names the first unanswered question.
        assertEquals("Question 1 has no option chosen", dialogText());
        dialogRight();
        // Confirming the dialog goes back to the first unanswered page.
        assertEquals(0, screen.page());

        // Pages 0 to 3 get branch 0, branch 2, the number 2.5 and a text answer.
        choose(0);
        next();
        choose(2);
        next();
        ((EditText) page(2).findViewById(R.id.etNumberAnswer)).setText("2.5");
        next();
        ((EditText) page(3).findViewById(R.id.etStringAnswer)).setText("买一送一");
        next();
        later();
        screen.activity.findViewById(R.id.rlOperation).performClick();
        String photo = shoot(1).get(0);
        // The photo's bytes are kept to compare with the server's copy.
        byte[] jpeg = Files.readAllBytes(new File(screen.activity.fileDir, photo).toPath());

        submit();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.are_you_sure_to_submit), dialogText());
        // Confirming the are-you-sure dialog submits.
        dialogRight();
        // Submission is asynchronous, so the server's copy is polled until its status is "submit".
        await(() -> server(SHELF).contains("\"status\":\"submit\""));
        String held = server(SHELF);
        assertTrue(held, held.contains("\"number_answer\":\"2.5\"") && held.contains("\"string_answer\":\"买一送一\"")
                && held.contains("\"answer_location\":[116.41,39.92]"));
        // Any failure to fetch the photo counts as not uploaded yet, and the wait goes on.
        await(() -> {
            try {
                return serverGet(photo) != null;
            } catch (Exception e) {
                return false;
            }
        });
        // The server holds exactly the bytes the camera wrote.
        assertArrayEquals(jpeg, serverGet(photo));
    }

    /**
     * Returns the server's raw JSON for a task, so tests can search its text. Failures become
     * AssertionError, which lets await lambdas use it without a checked exception.
     */
    private static String server(String id) {
        try {
            return new String(serverGet("v2/user/activity?activity_id=" + id + "&access_token="
                    + NetworkManager.getAccessToken()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
