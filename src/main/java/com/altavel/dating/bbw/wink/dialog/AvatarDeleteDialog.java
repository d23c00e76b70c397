/*
 * Keeps the BaseActivity that showed it and acts on it in both branches. Cancel closes the dialog
 * and then that page through finishPage. OK starts UserInfoEditActivity through the page's
 * launchIntent and closes the dialog, while the page stays open.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.UserInfoEditActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                // Dismiss comes first, so the dialog window is not left attached to a page that is
                // finishing.
                activity.finishPage();
                break;
            case R.id.ok:
                // The page is not finished here, so returning from the profile editor lands back
                // on it.
                activity.launchIntent(new Intent(activity, UserInfoEditActivity.class));
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_delete_dialog);
        WindowUtil.fitDialogWidth(this, Gravity.CENTER);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}
