/*
 * Maps a millisecond timestamp to a coarse label by comparing it with the current time in the
 * default calendar.
 */
package com.altavel.dating.bbw.wink.gallery.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Given a time in milliseconds, returns a label for the date group it falls into
 *
 */

public class TimeFormatter {

    public static String getDateGroup(long timeInMills) {
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(new Date());

        Calendar theTime = Calendar.getInstance();
        theTime.setTimeInMillis(timeInMills);

        // Checks run narrowest first, so a time from today reads "Today" rather than "This week",
        // and a same-week time from the previous month still reads "This week".
        if(isSameDay(nowCal, theTime)) {
            return "Today";// Return today
        }

        if(isSameWeek(nowCal, theTime)) {
            return "This week";// Return this week
        }

        if(isSameMonth(nowCal, theTime)) {
            return "This month";// Return this month
        }

        // Return the year and month
        Date date = new Date(timeInMills);
        // Anything outside the current week and month is labeled with a four-digit year and a
        // two-digit month separated by a slash.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
        return format.format(date);
    }

    private static boolean isSameDay(Calendar nowCal, Calendar theTime) {
        return nowCal.get(Calendar.YEAR) == theTime.get(Calendar.YEAR)
                && nowCal.get(Calendar.DAY_OF_YEAR) == theTime.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isSameMonth(Calendar nowCal, Calendar theTime) {
        return nowCal.get(Calendar.YEAR) == theTime.get(Calendar.YEAR)
                && nowCal.get(Calendar.MONTH) == theTime.get(Calendar.MONTH);
    }

    /**
     * Week numbers follow the default locale's first day of the week.
     */
    private static boolean isSameWeek(Calendar nowCal, Calendar theTime) {
        return nowCal.get(Calendar.YEAR) == theTime.get(Calendar.YEAR)
                && nowCal.get(Calendar.WEEK_OF_YEAR) == theTime.get(Calendar.WEEK_OF_YEAR);
    }

}
