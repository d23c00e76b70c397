/*
 * Shows a centered, non-cancelable dialog with the current user's avatar and a single ok button.
 * onCreate reads the user held by UserProfileManager and loads the head image through
 * ImageLoaderHelper, with default_head as the drawable passed to the loader. Tapping ok closes the
 * dialog and then finishes the host page through BaseActivity.finishPage, so closing the dialog
 * also leaves that screen.
 */
package com.altavel.dating.bbw.wink.dialog;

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
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.RoundImageView;

import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
public class VerifyPendingDialog extends Dialog implements View.OnClickListener {

    private TextView okButton;
    private RoundImageView headView;
    /**
     * Typed as BaseActivity because onClick calls its finishPage; it is also the context passed to
     * the image loader.
     */
    private BaseActivity activity;

    public VerifyPendingDialog(BaseActivity activity) {
        super(activity, R.style.dialogdel);
        this.activity = activity;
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
        int width = dpToPx(getContext() , 480);
        if (layoutParams.width > width) {
            layoutParams.width = width;
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    /**
     * Targets the head view found in onCreate, so it may only run after that lookup.
     */
    private void loadHeadImage(String url) {
        ImageLoaderHelper.displayPlain(activity, url, headView, R.drawable.default_head, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                this.dismiss();
                // Runs after dismiss, so the dialog's window is closed before its page finishes.
                activity.finishPage();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_pend_dialog);
        setupWindow();
        okButton = findViewById(R.id.ok);
        headView = findViewById(R.id.head);

        // With both flags false, the ok button is the only way out through the UI, which ties
        // closing the dialog to finishing the page.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        okButton.setOnClickListener(this);

        // Requires UserProfileManager to hold a user at this point; its head image and id feed
        // ImageUrls to build the avatar address.
        UserInfo userInfo = UserProfileManager.getInstance().getUserInfo();
        loadHeadImage(ImageUrls.getImageUrl(userInfo.getHeadImage(), 1, userInfo.getId()));
    }
}
