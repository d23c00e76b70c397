package com.altavel.dating.bbw.wink.tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    /**
     * Today's value of one numeric date field: "dd" gives 7 on the 7th, "yyyy" the year.
     */
    public static int formatNow(String pattern) {
        return Integer.parseInt(new SimpleDateFormat(pattern, Locale.US).format(new Date()));
    }
}
