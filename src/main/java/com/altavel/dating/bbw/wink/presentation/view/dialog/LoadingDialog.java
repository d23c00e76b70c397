/*
 * A plain Dialog with a loading layout, where one flag governs both outside touches and the back
 * key. Back closes it, and cancels the network requests tied to the context that created it, only
 * after setCanceledOnTouchOutside(true). The constructors chain down to the three-argument one,
 * defaulting to the LoadingDialog style and the loading_anim layout.
 */
package com.altavel.dating.bbw.wink.presentation.view.dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.LayoutRes;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiClient;

public class LoadingDialog extends Dialog {

    private Context context;
    private boolean isCustomLayout = false;
    private boolean canceledOnTouchOutside = false;

    public LoadingDialog(Context context) {
        this(context, R.style.LoadingDialog);
    }

    @Override
    public void onBackPressed() {
        // When the flag is false, back is swallowed entirely, despite setCancelable(true), because
        // super is not called.
        if (canceledOnTouchOutside) {
            super.onBackPressed();
            // Cancels requests tagged with the context this dialog was created with, interrupting
            // them as well.
            ApiClient.getInstance().getAsyncClient().cancelRequests(context, true);
        }
    }

    @Override
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        super.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // Keeps a copy of the value so that onBackPressed can read it.
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public LoadingDialog(Context context, int style) {
        this(context, style, R.layout.loading_anim);
    }

    public LoadingDialog(Context context, int style, @LayoutRes int resId) {
        super(context, style);
        this.context = context;

        setContentView(resId);
        setCancelable(true);
        // This goes through the override, so the field and the window start out in the same state,
        // which is false unless changed later.
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        isCustomLayout = resId != R.layout.loading_anim;
    }
}
