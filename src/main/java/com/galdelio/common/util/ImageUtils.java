package com.galdelio.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photo scaling, rotation and JPEG compression to a size limit.
 */
public class ImageUtils {

    private static final int MIN_QUALITY = 10;

    /**
     * Decodes the image at a power-of-two sample size that brings its file size (which shrinks
     * with the pixel count) down to about maxKb. A 400 KB file and maxKb 100 decode at half width
     * and height. Null when the file cannot be read.
     */
    public static Bitmap loadScaledBitmap(String path, int maxKb) {
        long kb = new File(path).length() / 1024;
        int sampleSize = 1;
        while (kb / ((long) sampleSize * sampleSize) > maxKb) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try {
            InputStream in = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) that the photo's EXIF orientation asks for; 0
     * when the file has none or cannot be read.
     */
    public static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The bitmap turned clockwise by degrees; the same bitmap for 0.
     */
    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap as it looks after JPEG compression to at most maxKb (or to the lowest quality).
     */
    public static Bitmap compressBitmapToMaxKb(Bitmap bitmap, int maxKb) {
        byte[] jpeg = compressToJpeg(bitmap, 100, maxKb);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Writes the bitmap as a JPEG at the given quality, lowered in steps of 10 until the file is
     * at most maxKb (or the quality reaches 10). False when the file cannot be written.
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, String path, int quality, int maxKb) {
        byte[] jpeg = compressToJpeg(bitmap, quality, maxKb);
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] compressToJpeg(Bitmap bitmap, int quality, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxKb * 1024 && quality > MIN_QUALITY) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }
}
