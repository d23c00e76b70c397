package com.altavel.dating.bbw.wink.tool;

import android.os.SystemClock;

/**
 * Tells a repeated tap apart: true when the previous accepted tap was less than 500 ms ago.
 */
public class ClickThrottle {
    private static final long INTERVAL = 500;
    private static long lastClick;

    public static synchronized boolean isDebounced() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < INTERVAL) {
            return true;
        }
        lastClick = now;
        return false;
    }
}
