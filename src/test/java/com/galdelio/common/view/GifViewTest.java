/*
 * Tests that GifView scales a GIF to fit its measure limits and picks the frame time from the
 * main-looper clock, wrapping at the movie's length and holding still while paused. Robolectric
 * has no GIF decoder, so the ShadowGifMovie installed by the class's Config reads the size and
 * frame delays from the bytes and records each setTime call. After each step the test draws and
 * reads back the time that was asked for.
 */
package com.galdelio.common.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifViewTest.ShadowGifMovie.class)
public class GifViewTest {

    /**
     * A 400x200 GIF of two 1x1 frames, each shown for 500 ms.
     */
    private static final byte[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', (byte) 0x90, 0x01, (byte) 0xc8, 0x00, (byte) 0x80, 0x00, 0x00,
            0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            0x21, (byte) 0xf9, 0x04, 0x00, 0x32, 0x00, 0x00, 0x00,
            0x2c, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x44, 0x01, 0x00,
            0x21, (byte) 0xf9, 0x04, 0x00, 0x32, 0x00, 0x00, 0x00,
            0x2c, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x44, 0x01, 0x00,
            0x3b};

    @Test
    public void playsGifAndHoldsFrameWhilePaused() {
        GifView view = new GifView(RuntimeEnvironment.getApplication());
        // decodeStream goes to the shadow, which builds the Movie and fills in its size and
        // duration.
        Movie movie = Movie.decodeStream(new ByteArrayInputStream(GIF));
        view.setMovie(movie);
        // The shadow attached to this Movie holds the last time requested by the view.
        ShadowGifMovie frames = Shadow.extract(movie);

        // Shrunk to fit 200x400.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // A 400x200 movie under a 200 px width limit scales by 0.5 to 200x100, keeping its aspect
        // ratio; the 400 px height limit does not bind.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        view.layout(0, 0, 200, 100);

        draw(view);
        // The first draw sets the start of playback, so it asks for time 0.
        assertEquals(0, frames.time);
        advance(300);
        draw(view);
        assertEquals(300, frames.time);
        // 300 + 900 = 1200 ms since start, and 1200 mod 1000 gives 200.
        advance(900);
        draw(view);
        assertEquals(200, frames.time);   // 1200 ms into a 1000 ms loop

        // While paused, 400 ms pass but the requested time stays at 200.
        view.setPaused(true);
        advance(400);
        draw(view);
        assertEquals(200, frames.time);

        // After resuming, 100 more ms give 300, so the paused 400 ms are not counted.
        view.setPaused(false);
        advance(100);
        draw(view);
        assertEquals(300, frames.time);
    }

    private static void draw(GifView view) {
        // Each draw uses a fresh bitmap of the laid-out size; the shadow's draw paints nothing.
        view.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }

    private static void advance(long millis) {
        // Moves the main looper's clock forward, running any tasks that fall due, which the view
        // reads as elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Robolectric has no GIF decoder behind Movie: this one reads the size and the frame delays of
     * the GIF and records the frame time it is asked for.
     */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        int width;
        int height;
        int duration;
        /**
         * Stays -1 until setTime is first called.
         */
        int time = -1;

        @Implementation
        protected static Movie decodeStream(InputStream is) throws IOException {
            // Reads the whole stream one byte at a time until end of stream.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int read;
            while ((read = is.read()) != -1) {
                bytes.write(read);
            }
            byte[] gif = bytes.toByteArray();
            // Builds the Movie through reflection; the shadow extracted from it holds the values
            // read below.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            // The GIF logical screen width and height follow the 6-byte signature as little-endian
            // 16-bit values at offsets 6–7 and 8–9.
            shadow.width = (gif[6] & 0xff) | (gif[7] & 0xff) << 8;
            shadow.height = (gif[8] & 0xff) | (gif[9] & 0xff) << 8;
            // Graphic control extensions: 21 f9 04, flags, delay in 1/100 s.
            for (int i = 0; i + 5 < gif.length; i++) {
                if (gif[i] == 0x21 && gif[i + 1] == (byte) 0xf9 && gif[i + 2] == 0x04) {
                    // Each delay is in hundredths of a second, so times 10 gives milliseconds; the
                    // sum over all frames is the loop length.
                    shadow.duration += ((gif[i + 4] & 0xff) | (gif[i + 5] & 0xff) << 8) * 10;
                }
            }
            return movie;
        }

        @Implementation
        protected int width() {
            return width;
        }

        @Implementation
        protected int height() {
            return height;
        }

        @Implementation
        protected int duration() {
            return duration;
        }

        @Implementation
        protected boolean setTime(int time) {
            // Only records the time asked for; there is no real frame to switch to.
            this.time = time;
            return true;
        }

        @Implementation
        protected void draw(Canvas canvas, float x, float y, Paint paint) {
        }
    }
}
