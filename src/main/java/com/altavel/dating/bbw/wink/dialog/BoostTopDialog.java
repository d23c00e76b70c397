/*
 * Shows a centered, dismissable dialog that offers the "boost_top" in-app purchase and shows the
 * given friend's avatar beside a price button. onCreate inflates the layout, sizes the window,
 * loads the avatar, and fills in the price. The price comes from the product details held by the
 * app's vip manager, or from a fixed string when there are none. Tapping the price button starts
 * the one-time purchase through that manager and closes the dialog. Cancel, back press or an
 * outside touch only close it.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.presentation.view.RoundImageView;

public class BoostTopDialog extends Dialog implements View.OnClickListener {

    private TextView cancelButton;
    private TextView priceButton;
    private RoundImageView avatarView;
    /**
     * Host activity: the billing flow is started against it, and it supplies the resources for the
     * price text.
     */
    private Activity activity;
    private Friend friend;

    public BoostTopDialog(Activity activity, Friend friend) {
        super(activity, R.style.dialogdel);
        this.activity = activity;
        this.friend = friend;
    }

    /**
     * Scales dp by screen density and adds 0.5 so the int cast rounds to nearest: 480dp at density
     * 2.0 gives 960.5, cast to 960.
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
        // Width starts at the full screen width in pixels and is capped at 480dp below. A 1080px
        // phone at density 2.75 (cap 1320) keeps 1080, while a 2560px tablet at density 2.0 is cut
        // to 960.
        layoutParams.width = (int) (getScreenWidth(getContext()) * 1.0);
        int width = dpToPx(getContext() , 480);
        if (layoutParams.width > width) {
            layoutParams.width = width;
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.ok:
                // The product id together with the INAPP type asks for a one-time purchase, not a
                // subscription. The dialog closes right after starting the flow and does not wait
                // for its result.
                BBWinkApp.getVipManager().startPurchase(activity , "boost_top", BillingClient.ProductType.INAPP);
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can return any of its views.
        setContentView(R.layout.top_dialog);
        setupWindow();
        avatarView = findViewById(R.id.user_avatar);
        priceButton = findViewById(R.id.ok);
        cancelButton = findViewById(R.id.cancel);
        ImageLoaderHelper.displayPlain(activity, ImageUrls.getImageUrl(friend.getHeadImage(), 1, friend.getId()), avatarView, R.drawable.default_head, false);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        // When the vip manager returns no details, the button shows the fixed fallback price below
        // instead of the store's formatted price.
        ProductDetails boostDetails = BBWinkApp.getVipManager().getBoostDetails();
        if(boostDetails != null) {
            priceButton.setText(activity.getResources().getString(R.string.im_top_price, boostDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()));
        }else{
            priceButton.setText(activity.getResources().getString(R.string.im_top_price, "$1.99"));
        }
        priceButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
}
