/*
 * Shows a centered dialog that can be left through its own controls only by the again button. That
 * button posts a Sentinel on the default EventBus and then closes the dialog. Back press and
 * outside touches are disabled.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.Sentinel;

import org.greenrobot.eventbus.EventBus;

public class VerifyFailDialog extends Dialog implements View.OnClickListener {

    private TextView againButton;
    private Activity activity;

    public VerifyFailDialog(Activity activity) {
        super(activity, R.style.dialogdel);
        this.activity = activity;
    }

    /**
     * Adds 0.5 before the int cast to round: 480dp at density 1.5 gives 720.5, cast to 720.
     */
    private int dpToPx(Context pContext , float fromDip) {
        final float scale = pContext.getResources().getDisplayMetrics().density;
        return  (int) (fromDip * scale + 0.5f);
    }


    private int getScreenWidth(Context pContext) {
        return ((WindowManager) pContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
    }

    private void setupWindow() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Starts at the full screen width and is cut to 480dp on wider screens, keeping the
        // centered dialog from stretching across tablets.
        layoutParams.width = (int) (getScreenWidth(getContext()) * 1.0);
        int width = dpToPx(getContext() , 480);
        if (layoutParams.width > width) {
            layoutParams.width = width;
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.again:
                // Subscribers registered for Sentinel on the default bus receive this before the
                // dialog is dismissed.
                EventBus.getDefault().post(new Sentinel());
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_f_dialog);
        setupWindow();
        againButton = findViewById(R.id.again);

        // With both flags false, leaving the dialog through the UI always goes through the
        // Sentinel post.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        againButton.setOnClickListener(this);
    }
}
