/*
 * OK closes the dialog, then the activity that showed it, then the verify screen held in
 * VerifyActivity's static instance when that is set.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.VerifyActivity;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

/**
 * Tells the user the verification video was submitted; OK closes the capture screen and the verify
 * screen under it.
 */
public class VerifySuccessDialog extends Dialog implements View.OnClickListener {

    private Activity activity;

    public VerifySuccessDialog(Activity activity) {
        super(activity, R.style.dialogdel);
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok) {
            // Dismiss runs first, so the dialog's window is removed before its activity finishes.
            this.dismiss();
            activity.finish();
            // The static reference may be null if that screen is already gone; then only the
            // showing activity closes.
            if (VerifyActivity.instance != null) {
                VerifyActivity.instance.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_success_dialog);
        WindowUtil.fitDialogWidth(this, Gravity.CENTER);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}
