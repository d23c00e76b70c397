/*
 * Tracks whether the app is visible by flipping BBWinkApp's foreground flag on start and stop, and
 * on each return to the foreground refreshes the user profile when a token is stored. BBWinkApp
 * registers it with ProcessLifecycleOwner, so the events describe the app as a whole rather than
 * one activity.
 */
package com.altavel.dating.bbw.wink;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

public class BBWLifecycleObserver implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onBackground() {
        BBWinkApp.setForeground(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onForeground() {
        Log.i("LifecycleObserver", "App is turn to foreground");
        BBWinkApp.setForeground(true);
        if (!AppHelper.isEmptyValue(AuthTokenStore.getToken())) {
            ProfileHelper.refreshUserProfile();
        }
    }
}
