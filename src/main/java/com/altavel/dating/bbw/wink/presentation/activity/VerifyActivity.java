/*
 * Shows the current user's avatar beside a continuously rotating view, and tapping the verify area
 * opens CameraTestActivity with request code 1. The activity publishes itself through the static
 * instance field so other code can reach the live screen. onDestroy stops the rotation and clears
 * that reference.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altavel.dating.bbw.wink.PictureSelect.TestPreview.CameraTestActivity;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;

import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
public class VerifyActivity extends ToolbarActivity {
    private ImageView avatarView,animationView;
    private LinearLayout verifyLayout;
    /**
     * Kept as a field so onDestroy can cancel the rotation.
     */
    private ObjectAnimator animator;
    /**
     * A static reference set in onCreate and cleared in onDestroy when it still points at this
     * instance.
     */
    public static VerifyActivity instance;

    private void loadAvatar(String url){
        ImageLoaderHelper.displayPlain(this, url, avatarView, 0, false);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify);
        instance = this;
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitle("");
        avatarView=findViewById(R.id.avatar);
        animationView=findViewById(R.id.animation);
        verifyLayout=findViewById(R.id.verify);
        UserInfo userInfo = UserProfileManager.getInstance().getUserInfo();
        // The image URL is built from the cached profile's head image and id, with the same size
        // argument 1 used by the other profile screens here.
        loadAvatar(ImageUrls.getImageUrl(userInfo.getHeadImage(),1,userInfo.getId()));
        // The view makes one full linear turn every 30 seconds. A repeat count of 1000 means 1001
        // turns in all, about 30030 seconds, or roughly 8.3 hours.
        animator = ObjectAnimator.ofFloat(animationView, "rotation", 0f, 360f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(30000);
        animator.setRepeatCount(1000);
        animator.start();
        verifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the camera screen with request code 1.
                launchActivityWithTransition(VerifyActivity.this, CameraTestActivity.class, 1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (animator != null) {
            // Cancelling stops the endless animator from running after the screen is gone.
            animator.cancel();
        }
        // A newer VerifyActivity may already have replaced the reference in its own onCreate, and
        // this check keeps that newer instance's reference in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
