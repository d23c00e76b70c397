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
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.Unset;

import org.greenrobot.eventbus.EventBus;

/**
 * Offers to ask for access to a private album; confirming posts Unset, which sends the request.
 */
public class AlbumDialog extends Dialog implements View.OnClickListener {

    private int gender;

    public AlbumDialog(Activity activity, int gender) {
        super(activity, R.style.dialogdel);
        this.gender = gender;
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
                EventBus.getDefault().post(new Unset());
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_dialog);
        setupWindow();
        // Gender 1 is asked as "her", every other value as "him", as on the album tiles.
        ((TextView) findViewById(R.id.tip)).setText(gender == 1 ? R.string.tap_ask_n : R.string.tap_ask);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}
