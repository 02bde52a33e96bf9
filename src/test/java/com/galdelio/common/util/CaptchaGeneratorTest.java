/*
 * Draws a captcha with the shared CaptchaGenerator under native graphics and checks its code and
 * image. The code is read after createImage, because each createImage call makes a new one.
 */
package com.galdelio.common.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptchaGeneratorTest {

    @Test
    public void makesImageAndKeepsItsCodeInLowerCase() {
        CaptchaGenerator generator = CaptchaGenerator.getInstance();
        Bitmap image = generator.createImage();
        String code = generator.getCode();

        // The code must be four characters, each a lower-case letter or a digit from 2 to 9.
        assertTrue(code, code.matches("[a-z2-9]{4}"));
        int drawn = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getPixel(x, y) != Color.WHITE) {
                    drawn++;
                }
            }
        }
        // Text and noise lines cover part of the white ground.
        assertTrue(drawn > 50);
        // More than 50 non-white pixels show something was drawn, and fewer than half the area
        // shows the white ground was not filled.
        assertTrue(drawn < image.getWidth() * image.getHeight() / 2);

        generator.createImage();
        // A second createImage must replace the code that getCode returns.
        assertNotEquals(code, generator.getCode());
    }
}
