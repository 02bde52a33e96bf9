/*
 * Date helpers built on SimpleDateFormat, plus a click debounce. Parsing always reads the input as
 * UTC. formatMillis also formats in UTC, but formatDate and parseCalendar hand their results to
 * the device's default time zone, so their output shifts by the local offset. Each call makes its
 * own formatter, so lastClickTime is the only shared state.
 */
package com.galdelio.sszq.common.preferences;

import android.content.Context;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static long lastClickTime;

    public DateUtils() {
    }

    /**
     * Only an accepted click updates lastClickTime, so the 500 ms window is measured from the last
     * accepted click: taps at 0, 300 and 600 ms give false, true, false. synchronized keeps the
     * read and the update together.
     */
    public static synchronized boolean isRapidClick() {
        long time = System.currentTimeMillis();
        boolean isRapidClick;
        if(time - lastClickTime < 500L) {
            isRapidClick = true;
        } else {
            lastClickTime = time;
            isRapidClick = false;
        }

        return isRapidClick;
    }

    /**
     * Returns -1 when the text does not match DATE_PATTERN; the trailing Z is matched as a
     * literal, and UTC is set explicitly.
     */
    public static long parseToMillis(String dateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = sdf.parse(dateTime);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return -1L;
        }
    }

    /**
     * The input is read as UTC but the output uses the default zone. For example, "08:30" parsed
     * with "HH:mm" prints "16:30" with outPatter "HH:mm" on a UTC+8 device. Any failure, including
     * a bad pattern, gives an empty string.
     */
    public static String formatDate(String dateTime, String inPatter, String outPatter) {
        try {
            SimpleDateFormat inFormat = new SimpleDateFormat(inPatter);
            inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdf = new SimpleDateFormat(outPatter);
            return sdf.format(inFormat.parse(dateTime));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns null on any failure. The Calendar is in the default zone, so its fields show local
     * time.
     */
    public static Calendar parseCalendar(String dateTime, String inPatter) {
        try {
            SimpleDateFormat inFormat = new SimpleDateFormat(inPatter);
            inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = inFormat.parse(dateTime);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            return c;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String formatMillis(long millis, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(millis));
    }

    /**
     * Both strings must parse with pattern, because the calendars are used without a check. The
     * fields used are 2 for month (zero-based, hence the +1), 5 for day of month, 11 for hour of
     * day and 12 for minute. Minutes below 10 get a leading zero and hours do not. A start of 9:05
     * on day 7 of month index 2 with an end of 17:30 gives "3/7 9:05~17:30". The "zh_cn" branch
     * puts the month and day strings in place of the slash, and the end date is never shown.
     */
    public static String formatTimeRange(Context context, String startTime, String endTime, String pattern) {
        Calendar startC = parseCalendar(startTime, pattern);
        Calendar endC = parseCalendar(endTime, pattern);
        StringBuffer time = new StringBuffer();
        if(SSZQBaseApplication.language.equals("zh_cn")) {
            time.append(startC.get(2) + 1);
            time.append(context.getString(R.string.month));
            time.append(startC.get(5));
            time.append(context.getString(R.string.day2));
            time.append(" ");
            time.append(startC.get(11));
            time.append(":");
            time.append(startC.get(12) >= 10?Integer.valueOf(startC.get(12)):"0" + startC.get(12));
            time.append("~");
            time.append(endC.get(11));
            time.append(":");
            time.append(endC.get(12) >= 10?Integer.valueOf(endC.get(12)):"0" + endC.get(12));
        } else {
            time.append(startC.get(2) + 1);
            time.append("/");
            time.append(startC.get(5));
            time.append(" ");
            time.append(startC.get(11));
            time.append(":");
            time.append(startC.get(12) >= 10?Integer.valueOf(startC.get(12)):"0" + startC.get(12));
            time.append("~");
            time.append(endC.get(11));
            time.append(":");
            time.append(endC.get(12) >= 10?Integer.valueOf(endC.get(12)):"0" + endC.get(12));
        }

        return time.toString();
    }
}
