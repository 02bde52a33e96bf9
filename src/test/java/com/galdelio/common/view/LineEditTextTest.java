/*
 * Draws a LineEditText into a bitmap before and after it takes focus, and checks that the pixel
 * colour on its bottom row changes from the normal line colour to the focus colour given in its
 * attributes.
 */
package com.galdelio.common.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;

import com.galdelio.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/**
 * Native graphics mode makes draw produce real pixels for getPixel to read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineEditTextTest {

    @Test
    public void drawsLineInFocusColourWhenFocused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Normal line green, focus line red, so the two states are told apart by the RGB value
        // alone.
        LineEditText edit = new LineEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lineColorNormal, "#ff00ff00")
                .addAttribute(R.attr.lineColorFocus, "#ffff0000")
                .build());
        LinearLayout layout = new LinearLayout(activity);
        // The layout takes focus first, so the edit starts unfocused and shows the normal colour.
        layout.setFocusableInTouchMode(true);
        layout.addView(edit, 200, 60);
        activity.setContentView(layout);
        layout.requestFocus();
        edit.measure(200, 60);
        edit.layout(0, 0, 200, 60);

        assertEquals(0x00ff00, bottomLineColour(edit));
        edit.requestFocus();
        assertEquals(0xff0000, bottomLineColour(edit));
    }

    /**
     * The colour (without alpha, which antialiasing halves) of the bottom row of pixels.
     */
    private static int bottomLineColour(LineEditText edit) {
        Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        edit.draw(new Canvas(bitmap));
        // x 100 is mid-width and y 59 is the last row of the 60 px height; masking with 0xffffff
        // drops the alpha.
        return bitmap.getPixel(100, 59) & 0xffffff;
    }
}
