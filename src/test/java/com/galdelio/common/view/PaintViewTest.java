/*
 * Draws two strokes with touch events on a 100x100 PaintView and checks that getPaintBitmap
 * returns them scaled to 320x480 in red on a transparent background, and that clear() erases them.
 */
package com.galdelio.common.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintViewTest {

    @Test
    public void keepsStrokesAndGivesThemAsBitmap() {
        // The last two arguments give the drawing size that the strokes are made in.
        PaintView view = new PaintView(RuntimeEnvironment.getApplication(), 100, 100);
        // A horizontal stroke along y 50 and then a vertical one along x 50, in drawing
        // coordinates.
        stroke(view, 10, 50, 90, 50);
        stroke(view, 50, 10, 50, 90);

        // The 100x100 drawing comes back stretched to 320x480.
        Bitmap bitmap = view.getPaintBitmap();
        assertEquals(320, bitmap.getWidth());
        assertEquals(480, bitmap.getHeight());
        // Scale factors are 320 / 100 = 3.2 and 480 / 100 = 4.8, so (96, 240) maps back to (30,
        // 50) and (160, 96) to (50, 20).
        assertEquals(Color.RED, bitmap.getPixel(96, 240));   // first stroke, at x 30
        assertEquals(Color.RED, bitmap.getPixel(160, 96));   // second stroke, at y 20
        // (32, 48) maps back to (10, 10), which lies on neither stroke.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(32, 48));

        view.clear();
        assertEquals(Color.TRANSPARENT, view.getPaintBitmap().getPixel(96, 240));
    }

    private static void stroke(PaintView view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        // One down, one move to the end point and one up make each stroke a straight line.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
