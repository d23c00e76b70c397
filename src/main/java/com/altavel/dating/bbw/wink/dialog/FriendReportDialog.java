/*
 * Shows a bottom-anchored action sheet for a given friend, with report, block and cancel entries.
 * onCreate inflates the layout, sizes the window to the screen width capped at 480dp, and wires
 * all three entries to onClick. onClick passes the friend's id to the shared AppHelper actions and
 * then closes the sheet. Back press and outside touches close it as well.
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
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

public class FriendReportDialog extends Dialog implements View.OnClickListener {

    private TextView cancelButton;
    private LinearLayout reportButton;
    /**
     * Must be a BaseActivity whenever report can be tapped, because onClick casts it for
     * AppHelper.openReport; block accepts any Activity.
     */
    private Activity activity;
    private Friend friend;
    private LinearLayout blockButton;

    public FriendReportDialog(Activity activity, Friend friend) {
        super(activity, R.style.dialogdel);
        this.activity = activity;
        this.friend = friend;
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.625 is 26.25, plus 0.5 gives 26.75, cast to
     * 26.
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
        layoutParams.width = (int) (getScreenWidth(getContext()) * 1.0);
        int width = dpToPx(getContext() , 480);
        if (layoutParams.width > width) {
            layoutParams.width = width;
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Bottom gravity with WRAP_CONTENT height places the sheet on the screen's lower edge, at
        // the width computed above.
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
                AppHelper.openReport((BaseActivity) activity, friend.getId());
                this.dismiss();
                break;
            case R.id.block:
                // Blocking also passes the nickname, while reporting needs only the id.
                AppHelper.blockUser(activity, friend.getId(),friend.getNickname());
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_dialog);
        setupWindow();
        cancelButton = findViewById(R.id.cancel);
        reportButton = findViewById(R.id.report);
        blockButton = findViewById(R.id.block);

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        cancelButton.setOnClickListener(this);
        blockButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
    }
}
