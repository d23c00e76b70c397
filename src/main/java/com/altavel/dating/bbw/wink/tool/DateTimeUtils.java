/*
 * Shared date patterns and a relative date label for list and chat times. Dates from today show as
 * a clock time, dates from the previous day show the localized "yesterday" string, and older dates
 * show month and day. Day comparison uses Calendar fields in the device's default time zone.
 */
package com.altavel.dating.bbw.wink.tool;

import android.content.res.Resources;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The formats are public static fields shared by all callers, so changing one affects every screen
 * that uses it.
 */
public class DateTimeUtils {
    /**
     * Every pattern uses Locale.US, so month and weekday names are always English whatever the
     * device language.
     */
    static public SimpleDateFormat usDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    static public SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    static public SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    static public SimpleDateFormat monthAbbrDateFormat = new SimpleDateFormat("yyyy-MMM-dd", Locale.US);
    static public SimpleDateFormat longDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    static public SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd", Locale.US);
    static public SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    static public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    static public SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd", Locale.US);
    static public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    static public SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
    static public SimpleDateFormat chatTimeFormat = new SimpleDateFormat("MMM. dd, HH:mm", Locale.US);
    /**
     * Pattern for HTTP-style dates, for example "Mon, 04 Mar 2024 09:00:00 GMT".
     */
    static public SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    static {
        // Only this format is pinned to GMT; all the others use the device's default time zone.
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    static public long unsetTimestamp = -1;

    /**
     * Treats ts as epoch milliseconds.
     */
    public static String formatTimestamp(long ts) {
        return formatRelativeDate(new Date(ts));
    }

    /**
     * For example, if it is now 09:00 on the 5th and the date is 22:00 on the 4th, adding 24 hours
     * gives 22:00 on the 5th, which matches today, so "yesterday" is returned. A date from earlier
     * on the 5th shows as "HH:mm".
     */
    public static String formatRelativeDate(Date date) {
        Date nowDate = new Date();
        if (isSameDay(date, nowDate)) {
            return DateTimeUtils.timeFormat.format(date);
        } else if (date != null) {
            // One day after the given date falls on today
            Date nextDay = new Date(date.getTime() + 86400 * 1000);
            // 86400 * 1000 is 86,400,000 ms, one day, which fits in an int.
            if (isSameDay(nextDay, nowDate)) {
                Resources res = BBWinkApp.getAppContext().getResources();
                return res.getString(R.string.yesterday);
            }
        }
        // Dates older than yesterday, and any date in the future, show as "MMM dd", for example
        // "Mar 04".
        return DateTimeUtils.shortDateFormat.format(date);
    }

    /**
     * True only when year, month and day of month all match; a null on either side gives false.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        // All three fields are needed, because the same day of month in different months or years
        // must not match.
        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean sameMonth = sameYear && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
        return sameMonth && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }
}
