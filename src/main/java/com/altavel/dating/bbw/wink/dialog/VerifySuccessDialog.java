package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.VerifyActivity;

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

    private void setupWindow() {
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Full display width, capped at 480dp.
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        layoutParams.width = Math.min(metrics.widthPixels, (int) (480 * metrics.density + 0.5f));
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok) {
            this.dismiss();
            activity.finish();
            if (VerifyActivity.instance != null) {
                VerifyActivity.instance.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_success_dialog);
        setupWindow();
        findViewById(R.id.ok).setOnClickListener(this);
    }
}
