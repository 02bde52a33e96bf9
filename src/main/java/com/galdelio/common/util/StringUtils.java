package com.galdelio.common.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Text checks and keyword highlighting.
 */
public class StringUtils {

    /**
     * Non-empty and only the digits 0-9.
     */
    public static boolean isDigits(String text) {
        return text != null && text.matches("[0-9]+");
    }

    /**
     * An 11-digit mainland China mobile number: 1, then 3-9, then nine digits.
     */
    public static boolean isMobileNumber(String number) {
        return number != null && number.matches("1[3-9][0-9]{9}");
    }

    /**
     * Colours every part of the text between open and close (e.g. "[[" and "]]") and sets it to
     * textSizePx, in bold when bold is set. With removeMarkers the markers themselves are dropped
     * from the text. An open marker without a closing one is left as it is; null text gives an
     * empty result.
     */
    public static SpannableStringBuilder highlightKeywords(String text, String open, String close, int color,
                                                           int textSizePx, boolean bold, boolean removeMarkers) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        int from = 0;
        int start;
        while ((start = builder.toString().indexOf(open, from)) != -1) {
            int end = builder.toString().indexOf(close, start + open.length());
            if (end == -1) {
                break;
            }
            int keywordStart = start + open.length();
            if (removeMarkers) {
                builder.delete(end, end + close.length());
                builder.delete(start, keywordStart);
                end -= open.length();
                keywordStart = start;
            }
            builder.setSpan(new ForegroundColorSpan(color), keywordStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new AbsoluteSizeSpan(textSizePx), keywordStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (bold) {
                builder.setSpan(new StyleSpan(Typeface.BOLD), keywordStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            from = removeMarkers ? end : end + close.length();
        }
        return builder;
    }
}
