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

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.Reserved;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks for agreement to the terms; agreeing stores flags/flag_agreement = 1 and posts Reserved.
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {

    public AgreementDialog(Activity activity) {
        super(activity, R.style.dialogdel);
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
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.ok:
                BBWinkApp.getPreferenceStore().putInt("flags", "flag_agreement", 1);
                EventBus.getDefault().post(new Reserved());
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_dialog);
        setupWindow();
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}
