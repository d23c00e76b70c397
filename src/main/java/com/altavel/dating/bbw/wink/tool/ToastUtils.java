/*
 * Shows short toasts through the application context, so code without an activity can show one.
 * The resource overload resolves its string first.
 */
package com.altavel.dating.bbw.wink.tool;

import android.widget.Toast;

import com.altavel.dating.bbw.wink.BBWinkApp;

/**
 * Short toasts on the application context.
 */
public class ToastUtils {
    public static void show(int resId) {
        show(BBWinkApp.getAppContext().getString(resId));
    }

    public static void show(String text) {
        Toast.makeText(BBWinkApp.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }
}
