/*
 * Checks two StringUtils helpers under Robolectric: the mobile-number check against one accepted
 * number and four near misses, and keyword highlighting, which turns text between a start and an
 * end marker into coloured, sized spans. The two highlighting tests set both boolean flags to true
 * and then both to false, and check that markers are dropped and bold is added in the first case
 * only.
 */
package com.galdelio.common.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void checksMobileNumber() {
        // The only accepted input has 11 digits; the rejects differ by the second digit, by having
        // 10 or 12 digits, or by ending in a letter.
        assertTrue(StringUtils.isMobileNumber("13812345678"));
        assertFalse(StringUtils.isMobileNumber("12812345678"));
        assertFalse(StringUtils.isMobileNumber("1381234567"));
        assertFalse(StringUtils.isMobileNumber("138123456789"));
        assertFalse(StringUtils.isMobileNumber("1381234567a"));
    }

    @Test
    public void highlightsKeywordsAndDropsMarkers() {
        // The trailing "[[now" has no end marker, so it stays as plain text and gets no span.
        SpannableStringBuilder text = StringUtils.highlightKeywords("Visit [[Shop A]] or [[B]] [[now",
                "[[", "]]", Color.RED, 36, true, true);

        assertEquals("Visit Shop A or B [[now", text.toString());
        ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, colours.length);
        // After the markers are removed, "Visit " is 6 characters, so "Shop A" spans 6 to 12;
        // "Visit Shop A or " is 16 characters, so "B" spans 16 to 17.
        assertEquals(6, text.getSpanStart(colours[0]));
        assertEquals(12, text.getSpanEnd(colours[0]));
        assertEquals(Color.RED, colours[0].getForegroundColor());
        assertEquals(16, text.getSpanStart(colours[1]));
        assertEquals(17, text.getSpanEnd(colours[1]));
        // The size and bold spans cover the same range as the colour span of the first keyword.
        assertEquals(36, text.getSpans(6, 12, AbsoluteSizeSpan.class)[0].getSize());
        assertEquals(Typeface.BOLD, text.getSpans(6, 12, StyleSpan.class)[0].getStyle());
    }

    @Test
    public void keepsMarkersAndSkipsBoldWhenNotAsked() {
        SpannableStringBuilder text = StringUtils.highlightKeywords("a[[b]]c", "[[", "]]", Color.RED, 36, false, false);

        assertEquals("a[[b]]c", text.toString());
        ForegroundColorSpan colour = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        // With the markers kept, "a" is at 0 and "[[" at 1 and 2, so the span covers only "b" (3
        // to 4) and not the markers.
        assertEquals(3, text.getSpanStart(colour));
        assertEquals(4, text.getSpanEnd(colour));
        assertEquals(0, text.getSpans(0, text.length(), StyleSpan.class).length);
    }
}
