/*
 * Keeps a process-wide record of live activities in push order so the most recently pushed one can
 * be fetched. The stack is a static field created on the first push, so every caller of the lazily
 * built singleton sees the same list.
 */
package com.altavel.dating.bbw.wink;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
    private static Stack<Activity> activities;
    private static ActivityStack instance;

    private ActivityStack() {

    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        if (activities == null) {
            activities = new Stack<>();
        }
        activities.add(activity);
    }

    /**
     * Removes the given instance wherever it sits, not only from the top; before the first push it
     * does nothing.
     */
    public void popActivity(Activity activity) {
        if (activities != null) {
            activities.remove(activity);
        }
    }

    public Activity getTopActivity() {
        if (activities != null && !activities.isEmpty()) {
            return activities.lastElement();
        }
        return null;
    }
}
