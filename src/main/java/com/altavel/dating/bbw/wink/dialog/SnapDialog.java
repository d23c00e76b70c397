/*
 * Shows a centered dialog whose only button posts a CountHolder carrying 3 on the default EventBus
 * and then closes the dialog, leaving any follow-up to that event's subscribers. Back press and
 * outside touches close it without posting anything.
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
import com.altavel.dating.bbw.wink.data.CountHolder;

import org.greenrobot.eventbus.EventBus;

public class SnapDialog extends Dialog implements View.OnClickListener {

    private TextView againButton;
    private Activity activity;

    public SnapDialog(Activity activity) {
        super(activity, R.style.dialogdel);
        this.activity = activity;
    }

    /**
     * Scales dp by screen density and adds 0.5 so the int cast rounds: 480dp at density 3.0 gives
     * 1440.5, cast to 1440.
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

    /**
     * Sizes the window to the screen width, capped at 480dp, and centers it. Zeroing the decor
     * view padding lets the content span that whole width.
     */
    private void setupWindow() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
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
                // Posted before dismiss, so the event goes out even though the dialog closes on
                // the next line.
                EventBus.getDefault().post(new CountHolder(3));
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snap_dialog);
        setupWindow();
        againButton = findViewById(R.id.again);

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        againButton.setOnClickListener(this);
    }
}
