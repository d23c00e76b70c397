package com.altavel.dating.bbw.wink.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.UserInfoEditActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;

/**
 * Chat gate for a user without a profile photo: either edit the profile to add one, or leave the
 * chat.
 */
public class AvatarDeleteDialog extends Dialog implements View.OnClickListener {

    private BaseActivity activity;

    public AvatarDeleteDialog(BaseActivity activity) {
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
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                activity.finishPage();
                break;
            case R.id.ok:
                activity.launchIntent(new Intent(activity, UserInfoEditActivity.class));
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_delete_dialog);
        setupWindow();
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}
