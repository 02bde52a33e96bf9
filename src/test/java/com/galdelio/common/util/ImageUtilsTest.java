/*
 * Runs the load, rotate and save steps of ImageUtils on a real JPEG in the cache directory under
 * native graphics. The photo is first written at quality 100 with a 1024 KB cap, then tagged
 * ORIENTATION_ROTATE_90 so getExifRotation has an angle to report. Each later size limit is
 * derived from that file's own size in KB, so the checks hold whatever size the encoder produces.
 */
package com.galdelio.common.util;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    /**
     * The camera-photo path: shrink a large photo, turn it upright from its EXIF orientation and
     * save it within the size limit.
     */
    @Test
    public void scalesRotatesAndCompressesPhotoToFile() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        assertTrue(ImageUtils.saveBitmapAsJpeg(noisyBitmap(800, 400), photo.getPath(), 100, 1024));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        long photoKb = photo.length() / 1024;

        // With a limit of a third of the file's KB, the 800 by 400 photo must load at half size,
        // 400 by 200.
        Bitmap scaled = ImageUtils.loadScaledBitmap(photo.getPath(), (int) (photoKb / 3));
        assertEquals(400, scaled.getWidth());
        assertEquals(200, scaled.getHeight());

        Bitmap upright = ImageUtils.rotateBitmap(ImageUtils.getExifRotation(photo.getPath()), scaled);
        // The 90-degree turn swaps the sides, so 400 by 200 becomes 200 by 400.
        assertEquals(200, upright.getWidth());
        assertEquals(400, upright.getHeight());

        // The cap is an eighth of the first file's KB; the saved file must fit under it, and
        // loading it back with the same limit keeps its width of 200.
        int maxKb = (int) (photoKb / 8);
        assertTrue(ImageUtils.saveBitmapAsJpeg(upright, photo.getPath(), 100, maxKb));
        assertTrue(photo.length() <= maxKb * 1024);
        assertEquals(200, ImageUtils.loadScaledBitmap(photo.getPath(), maxKb).getWidth());
    }

    @Test
    public void compressedBitmapKeepsItsSize() {
        // Compressing to 10 KB must leave the 300 by 200 dimensions unchanged.
        Bitmap compressed = ImageUtils.compressBitmapToMaxKb(noisyBitmap(300, 200), 10);
        assertEquals(300, compressed.getWidth());
        assertEquals(200, compressed.getHeight());
    }

    private static Bitmap noisyBitmap(int width, int height) {
        Random random = new Random(1);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Random colours make the JPEG hard to compress, so the file sizes and KB limits are
            // meaningful; the alpha byte is forced to opaque.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
