/*
 * Wraps the activity, and optionally a fragment, that will launch the picker, holding both weakly
 * so a pending selector does not keep them alive. createSelector resets the shared PictureSelector
 * and attaches this host to it.
 */
package com.altavel.dating.bbw.wink.picker;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class PickerHost {

    private WeakReference<Activity> activityRef;
    private WeakReference<Fragment> fragmentRef;

    /**
     * Gives no fragment, so getFragment returns null and results go to the activity.
     */
    private PickerHost(Activity activity) {
        this(activity, null);
    }

    public static PickerHost of(Activity activity) {
        return new PickerHost(activity);
    }

    @Nullable
    Activity getActivity() {
        return activityRef.get();
    }

    @Nullable
    Fragment getFragment() {
        return fragmentRef != null ? fragmentRef.get() : null;
    }

    public PickerHost(Activity activity, Fragment fragment) {
        this.activityRef = new WeakReference<>(activity);
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public PictureSelector createSelector() {
        return PictureSelector.create().setHost(this);
    }
}
