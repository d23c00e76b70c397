/*
 * Forwards named events to the app's analytics instance, and drops them silently while that
 * instance is null.
 */
package com.altavel.dating.bbw.wink.tool;

import android.os.Bundle;

import com.altavel.dating.bbw.wink.BBWinkApp;

/**
 * Sends app events to Firebase Analytics.
 */
public class AnalyticsLogger {
    public static void logEvent(String name, Bundle params) {
        if (BBWinkApp.getAnalytics() != null) {
            BBWinkApp.getAnalytics().logEvent(name, params);
        }
    }
}
