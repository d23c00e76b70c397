/*
 * Shows a bottom action sheet for a given user, with report, block-or-unblock and cancel entries.
 * The blockMode passed in decides both the label of the block entry (set in onCreate) and which
 * AppHelper action onClick runs. Value 2 shows UnBlock and unblocks; any other value shows Block
 * and blocks. Every action closes the sheet after passing on the user's id and nickname, and back
 * press or outside touches close it too.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

public class UserBlockDialog extends Dialog implements View.OnClickListener {

    private TextView cancelButton;
    private LinearLayout reportButton;
    /**
     * Cast to BaseActivity for reporting and unblocking, so callers must pass a BaseActivity
     * whenever those paths can run; blocking accepts any Activity.
     */
    private Activity activity;
    private UserInfo user;
    private TextView blockLabel;
    private LinearLayout blockButton;
    /**
     * Compared only against 2, in both onCreate and onClick; the two checks must agree, or the
     * label will not match the action taken.
     */
    private int blockMode;

    public UserBlockDialog(Activity activity, UserInfo user, int blockMode) {
        super(activity, R.style.dialogdel);
        this.activity = activity;
        this.user = user;
        this.blockMode = blockMode;
    }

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
        layoutParams.width = (int) (getScreenWidth(getContext()) * 1.0);
        // Cap of 480dp in pixels: at density 2.0 it is 960, so a 1440px-wide screen gets a 960px
        // sheet.
        int width = dpToPx(getContext() , 480);
        if (layoutParams.width > width) {
            layoutParams.width = width;
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.report:
                AppHelper.openReport((BaseActivity) activity, user.getId());
                this.dismiss();
                break;
            case  R.id.block:
                // mode 2: the user is already blocked
                if(blockMode == 2){
                    AppHelper.unblockUser((BaseActivity) activity, user.getId() , user.getNickname());
                }else{
                    AppHelper.blockUser(activity, user.getId() , user.getNickname());
                }
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the friend report sheet. block_btn is the TextView label inside
        // the entry, while block is the LinearLayout that takes the clicks.
        setContentView(R.layout.report_dialog);
        setupWindow();
        cancelButton = findViewById(R.id.cancel);
        reportButton = findViewById(R.id.report);
        blockLabel = findViewById(R.id.block_btn);
        blockButton = findViewById(R.id.block);

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        if(blockMode == 2){
            blockLabel.setText("UnBlock");
        }else {
            blockLabel.setText("Block");
        }

        cancelButton.setOnClickListener(this);
        blockButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
    }
}
