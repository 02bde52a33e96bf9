/*
 * Drives the singleton recorder through init, start, pause, release and re-init for one question
 * folder, and checks that the segments on disk are merged into one AMR file and are later cleared.
 * Robolectric's MediaRecorder writes nothing, so the test writes each segment file itself while
 * the recorder runs. The merge runs on another thread, so the test polls the merged file until it
 * has the expected content.
 */
package com.galdelio.common.util.record;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderControllerTest {

    private static final String FOLDER = "sszq/sounds/a1";
    /**
     * The merged file is expected to hold this header once, followed by the body of each segment,
     * even though every segment file starts with it.
     */
    private static final String AMR_HEADER = "#!AMR\n";

    /**
     * The same singleton serves every test, so setUp releases whatever an earlier test left
     * behind.
     */
    private final MediaRecorderController recorder = MediaRecorderController.getInstance();

    @Before
    public void setUp() {
        // Reports external storage as mounted before each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        recorder.release();
    }

    @Test
    public void recordsResumableSegmentsAndMergesThem() throws Exception {
        recorder.init(FOLDER, "q1");
        record("first ");
        File merged = new File(RecordFileUtil.getAmrFilePath(FOLDER, "q1"));
        // Pausing is what leads to the merge, so the merged file should now hold the first segment
        // alone.
        awaitContent(merged, AMR_HEADER + "first ");

        // A restart finds the segment on disk and goes on after it.
        recorder.release();
        recorder.init(FOLDER, "q1");
        // After release and init, the recorder counts the segment already on disk instead of
        // starting from zero.
        assertEquals(1, recorder.getRecordCount());
        record("second");
        awaitContent(merged, AMR_HEADER + "first second");

        // Merging leaves both segment files in place and produces exactly one AMR file.
        assertEquals(2, RecordFileUtil.listTempFiles(FOLDER).size());
        assertEquals(merged, RecordFileUtil.listAmrFiles(FOLDER).get(0));
        assertEquals(1, RecordFileUtil.listAmrFiles(FOLDER).size());

        // clearRecords deletes the segments and the merged file and puts the recorder back in the
        // READY state.
        recorder.clearRecords();
        assertTrue(RecordFileUtil.listTempFiles(FOLDER).isEmpty());
        assertTrue(RecordFileUtil.listAmrFiles(FOLDER).isEmpty());
        assertEquals(MediaRecorderController.Status.STATUS_READY, recorder.getStatus());
    }

    @Test(expected = IllegalStateException.class)
    public void refusesToRecordBeforeInit() {
        recorder.startRecording();
    }

    /**
     * Records one segment. Robolectric's MediaRecorder writes nothing, so the AMR file the
     * microphone would give is written here while the recorder runs.
     */
    private void record(String audio) throws IOException {
        recorder.startRecording();
        assertEquals(MediaRecorderController.Status.STATUS_START, recorder.getStatus());
        // After startRecording, getRecordCount() - 1 is the index of the segment just started, so
        // the first run writes "0_q1" and the run after the restart writes "1_q1".
        String segment = (recorder.getRecordCount() - 1) + "_q1";
        try (FileOutputStream out = new FileOutputStream(RecordFileUtil.getTempFilePath(FOLDER, segment))) {
            out.write((AMR_HEADER + audio).getBytes(StandardCharsets.US_ASCII));
        }
        recorder.pauseRecording();
        assertEquals(MediaRecorderController.Status.STATUS_PAUSE, recorder.getStatus());
    }

    /**
     * The merge runs on its own thread.
     */
    private static void awaitContent(File file, String expected) throws Exception {
        String content = null;
        // Polls up to 100 times, 20 ms apart (about 2 s), before failing.
        for (int i = 0; i < 100; i++) {
            content = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII) : null;
            if (expected.equals(content)) {
                return;
            }
            Thread.sleep(20);
        }
        // The failure message shows the last content read, or null if the file never appeared.
        fail("merged file holds " + content);
    }
}
