package com.altavel.dating.bbw.wink.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

public class LogUtils {
    private static boolean debug;

    /**
     * Response bodies are written to the log only in a debuggable build.
     */
    public static void init(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void logError(String tag, String message, JSONObject response) {
        Log.e(tag, debug ? message + ": " + response : message);
    }

    /**
     * Logs a failed request and toasts its message (see ErrorUtils.showError).
     */
    public static void logError(String tag, int messageRes, JSONObject response) {
        logError(tag, "request failed", response);
        ErrorUtils.showError(response, messageRes);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The button shows its selected (following) state from its background.
     */
    public static void updateFollowButton(Context context, boolean followed, View button) {
        button.setSelected(followed);
    }
}
