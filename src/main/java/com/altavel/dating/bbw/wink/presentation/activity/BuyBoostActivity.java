/*
 * Bottom-sheet screen for buying a 1, 3, 5 or 24 hour boost through the app's billing manager. On
 * creation it registers on the default EventBus and fills price labels from the already loaded
 * product details. A tap records the hour count and then launches the matching one-time purchase.
 * When a LabelHolder event arrives on the main thread, it shows an unlock dialog for that hour
 * count and closes the screen. Non-VIP users also see a shortcut to the VIP screen.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.android.billingclient.api.ProductDetails;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.LabelHolder;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.altavel.dating.bbw.wink.tool.WindowUtil;
public class BuyBoostActivity extends BaseActivity implements View.OnClickListener {

    private TextView boost1Price, boost3Price, boost5Price, superBoostButton;

    /**
     * Set on every purchase tap, before launching the purchase, so onBoostDone reports the length
     * the user actually bought. It stays 1 if the event arrives before any tap.
     */
    private int boostHours = 1;

    private void initViews() {
        boost1Price = (TextView) findViewById(R.id.boost_1_price);
        boost3Price = (TextView) findViewById(R.id.boost_3_price);
        boost5Price = (TextView) findViewById(R.id.boost_5_price);
        superBoostButton = (TextView) findViewById(R.id.super_boost_btn);
        superBoostButton.setOnClickListener(this);
        findViewById(R.id.boost_1).setOnClickListener(this);
        findViewById(R.id.boost_3).setOnClickListener(this);
        findViewById(R.id.boost_5).setOnClickListener(this);
        findViewById(R.id.boost_close).setOnClickListener(this);
        findViewById(R.id.boost_bg).setOnClickListener(this);
        findViewById(R.id.boost_vip_btn).setOnClickListener(this);
        // VIP users do not get the "or" divider or the VIP upsell button.
        boolean isVip = UserProfileManager.getInstance().getUserInfo().isVip();
        findViewById(R.id.boost_or).setVisibility(isVip ? View.GONE : View.VISIBLE);
        findViewById(R.id.boost_vip_btn).setVisibility(isVip ? View.GONE : View.VISIBLE);
    }

    private void goBack() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.d_boost_buy);
        // Guarded so that a second registration of the same subscriber on the bus is never
        // attempted.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initViews();
        loadPrices();
    }

    /**
     * Maps each known product id to its label; unknown ids are ignored, and an empty or missing
     * list leaves the layout's default texts. The 24-hour price goes into a formatted string on
     * the super boost button rather than a plain label.
     */
    private void loadPrices() {
        List<ProductDetails> details = BBWinkApp.getVipManager().getBoostProducts();
        if (!AppHelper.isEmptyValue(details)) {
            for (ProductDetails detail : details) {
                switch (detail.getProductId()) {
                    case "boost_1hour": {
                        boost1Price.setText(detail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        break;
                    }
                    case "boost_3hours": {
                        boost3Price.setText(detail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        break;
                    }
                    case "boost_5hours": {
                        boost5Price.setText(detail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        break;
                    }
                    case "boost_24hours": {
                        superBoostButton.setText(getString(R.string.super_boost_price, detail.getOneTimePurchaseOfferDetails().getFormattedPrice()));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters to match the registration in onCreate, so the bus stops delivering events to
        // a destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super, so every way of closing the screen (back key, close button, background
        // tap, dialog) uses the same exit transition.
        applyTransitionPreset(3);
    }

    /**
     * Any LabelHolder posted on the default bus triggers this, regardless of which purchase
     * produced it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBoostDone(LabelHolder holder) {
        // The dialog's callback closes this screen once the user dismisses the unlock message.
        Dialogs.showBoostUnlock(this, boostHours, () -> goBack());
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.boost_1: {
                boostHours = 1;
                BBWinkApp.getVipManager().startPurchase(this, "boost_1hour", "inapp");
                break;
            }
            case R.id.boost_3: {
                boostHours = 3;
                BBWinkApp.getVipManager().startPurchase(this, "boost_3hours", "inapp");
                break;
            }
            case R.id.boost_5: {
                boostHours = 5;
                BBWinkApp.getVipManager().startPurchase(this, "boost_5hours", "inapp");
                break;
            }
            case R.id.super_boost_btn: {
                boostHours = 24;
                BBWinkApp.getVipManager().startPurchase(this, "boost_24hours", "inapp");
                break;
            }

            // Tapping the dimmed background behaves the same as the close button.
            case R.id.boost_bg:
            case R.id.boost_close: {
                onBackPressed();
                break;
            }
            case R.id.boost_vip_btn: {
                AnalyticsLogger.logEvent("buy_boost_vip", new Bundle());
                launchActivityWithTransition(this, VipActivity.class, 2);
                // Closes the boost sheet right after starting the VIP screen.
                onBackPressed();
            }
        }
    }
}
