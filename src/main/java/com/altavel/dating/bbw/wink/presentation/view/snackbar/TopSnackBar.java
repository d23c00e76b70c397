/*
 * Wraps a Material Snackbar and moves it to the top by changing the gravity on its layout params.
 * make builds one to show later, and the static show builds one and shows it at once.
 */
package com.altavel.dating.bbw.wink.presentation.view.snackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * A Snackbar shown at the top of the screen. duration is a Snackbar length or a time in ms.
 */
public class TopSnackBar {

    private final Snackbar snackbar;

    private TopSnackBar(View view, @StringRes int messageRes, int duration) {
        snackbar = Snackbar.make(view, messageRes, duration);
        ViewGroup.LayoutParams params = snackbar.getView().getLayoutParams();
        // The params' type depends on the parent Snackbar.make found for the view; with any other
        // type the bar stays where Snackbar places it.
        if (params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.TOP;
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP;
        }
    }

    public static TopSnackBar make(View view, @StringRes int messageRes, int duration) {
        return new TopSnackBar(view, messageRes, duration);
    }

    public static void show(View view, @StringRes int messageRes, int duration) {
        make(view, messageRes, duration).show();
    }

    public void show() {
        snackbar.show();
    }
}
