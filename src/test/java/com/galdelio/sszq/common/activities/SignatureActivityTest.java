/*
 * Checks that SignatureActivity turns a drawn stroke into a file in the file_dir it is given. The
 * activity finishes with RESULT_OK and returns that file's name as signatureKey.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.ServerTestBase;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SignatureActivityTest extends ServerTestBase {

    /**
     * Sends a single touch event at (x, y), with one timestamp for both down and event time and no
     * meta state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void savesTheDrawnSignatureInTheOrdersFolderAndReturnsItsKey() {
        // The folder must exist before the activity starts, because the signature is written into
        // it.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "order");
        dir.mkdirs();
        // What the order confirmation's signature button sends for an order without a signature.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class).putExtra("file_dir", dir.getPath());
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        View pad = activity.findViewById(R.id.sp);
        // One stroke: down, two moves, up. This is enough for the pad to have something to save.
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 80, 60);
        touch(pad, MotionEvent.ACTION_MOVE, 140, 40);
        touch(pad, MotionEvent.ACTION_UP, 160, 90);
        activity.findViewById(R.id.tvConfirm).performClick();
        // Saving finishes asynchronously, so the test waits for the activity to finish before
        // reading its result.
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String key = shadowOf(activity).getResultIntent().getStringExtra("signatureKey");
        // The key is a file name relative to dir. It must start with "signature_" and point at a
        // non-empty file.
        assertTrue(key, key.startsWith("signature_") && new File(dir, key).length() > 0);
    }
}
