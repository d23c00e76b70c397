package com.altavel.dating.bbw.wink.tool;

import android.content.Context;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Chat message times are kept as DateTimeUtils.dateTimeFormat strings ("yyyy-MM-dd HH:mm:ss",
 * device time zone); the chat server sends epoch milliseconds.
 */
public class DateUtils {
    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("MMM d", Locale.US);

    public static String format(Date date, SimpleDateFormat format) {
        synchronized (format) {
            return format.format(date);
        }
    }

    public static String format(long millis, SimpleDateFormat format) {
        return format(new Date(millis), format);
    }

    /**
     * Epoch milliseconds as a message time string.
     */
    public static String formatTime(long millis) {
        return format(millis, DateTimeUtils.dateTimeFormat);
    }

    /**
     * A message time from the chat server's history (epoch milliseconds as text).
     */
    public static String parseTime(String text) {
        return formatTime(Long.parseLong(text.trim()));
    }

    /**
     * A message time string as a Date, or null when it does not parse.
     */
    public static Date parseDate(String time) {
        if (time == null) {
            return null;
        }
        try {
            synchronized (DateTimeUtils.dateTimeFormat) {
                return DateTimeUtils.dateTimeFormat.parse(time);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * True when both times parse and lie less than millis apart.
     */
    public static boolean isWithin(String time1, String time2, int millis) {
        Date date1 = parseDate(time1);
        Date date2 = parseDate(time2);
        return date1 != null && date2 != null && Math.abs(date1.getTime() - date2.getTime()) < millis;
    }

    /**
     * Time of a conversation's last message for the chat list; "" when it does not parse.
     */
    public static String formatMessageTime(Context context, String time) {
        Date date = parseDate(time);
        return date == null ? "" : DateTimeUtils.formatRelativeDate(date);
    }

    /**
     * "Today", "Yesterday" or the month and day ("Mar 5") of a time string; "" when it does not
     * parse.
     */
    public static String formatRelativeDate(Context context, String time) {
        Date date = parseDate(time);
        if (date == null) {
            return "";
        }
        Date now = new Date();
        if (DateTimeUtils.isSameDay(date, now)) {
            return context.getString(R.string.today);
        }
        if (DateTimeUtils.isSameDay(new Date(date.getTime() + 86400000L), now)) {
            return context.getString(R.string.yesterday);
        }
        return format(date, dayMonthFormat);
    }

    /**
     * True within the given number of days after this device registered an account.
     */
    public static boolean isWithinDays(int days) {
        long regTime = BBWinkApp.getPreferenceStore().getLong("flags", "reg_time");
        return regTime > 0 && System.currentTimeMillis() - regTime < days * 86400000L;
    }

    /**
     * True once a day: the first call of each day records the day and returns true.
     */
    public static boolean shouldShowAnimation() {
        String today = format(new Date(), DateTimeUtils.isoDateFormat);
        if (today.equals(BBWinkApp.getPreferenceStore().getString("flags", "animation_day"))) {
            return false;
        }
        BBWinkApp.getPreferenceStore().putString("flags", "animation_day", today);
        return true;
    }

    /**
     * A duration in milliseconds as whole seconds, at least 1.
     */
    public static String toSeconds(long millis) {
        return String.valueOf(Math.max(1, (millis + 500) / 1000));
    }
}
