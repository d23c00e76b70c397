/*
 * Shows the VIP subscription screen, which has three plan cards, the user's nickname and avatar,
 * store prices and a billing tip with linked terms, and starts a store subscription for the chosen
 * plan. onCreate registers with EventBus, builds the views, then fills in prices from the VIP
 * manager's subscription products. Tapping a card stores its SKU and request code in two shared
 * fields, and updateSelectedPlan restyles every card from that state. The submit button reads the
 * same fields to start the purchase and log an analytics event. The purchase result arrives later
 * as an EventBus event and is shown in a dialog that closes the screen on success.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.FlaggedText;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Each request code pairs with one SKU below, and onClick always assigns the pair together
     * into mRequestCode and mSKU.
     */
    private static final int REQUEST_CODE_VIP_1_MONTH = 8003;
    private static final int REQUEST_CODE_VIP_3_MONTH = 8002;
    private static final int REQUEST_CODE_VIP_6_MONTH = 8001;
    /**
     * Store product IDs. loadProductPrices matches them against the IDs returned by the billing
     * library, and the switches in onClick and updateSelectedPlan branch on them.
     */
    private static final String SKU_VIP_1_MONTH = "bbwink_vip_1";
    private static final String SKU_VIP_3_MONTH = "bbwink_vip_3";
    private static final String SKU_VIP_6_MONTH = "bbwink_vip_6";
    
    /**
     * Plan card containers. The card with the 12-month id is the one that selects SKU_VIP_3_MONTH.
     */
    private View mVipUpgrade6Month;
    private View mVipUpgrade12Month;
    private View mVipUpgrade1Month;
    
    private TextView mVipUpgrade12MonthTitle;
    private TextView mVipUpgrade12MonthPrice;
    private TextView mVipUpgrade12MonthPriceOrg;
    private TextView mVipUpgrade12MonthPriceSave;
    private TextView mVipUpgrade6MonthTitle;
    private TextView mVipUpgrade6MonthPrice;
    private TextView mVipUpgrade6MonthPriceOrg;
    private TextView mVipUpgrade6MonthPriceSave;
    private TextView mVipUpgrade1MonthTitle;
    private TextView mVipUpgrade1MonthPrice;
    private TextView mVipUpgrade1MonthPriceOrg;
    private TextView mVipUpgrade1MonthPriceSave;
    
    private ImageView mTopAvatar;
    private TextView mTopNick;
    
    private TextView mSixMonthEveryMonthText;
    private TextView mThreeMonthEveryMonthText;
    private TextView mOneMonthEveryMonthText;

    private TextView mSixMonthText;
    private TextView mThreeMonthText;
    private TextView mOneMonthText;

    private TextView mPrice;
    private TextView mSave;
    
    /**
     * Default selection is the six-month plan, so the first updateSelectedPlan call highlights the
     * six-month card before the user taps anything.
     */
    private String mSKU = SKU_VIP_6_MONTH;
    private int mRequestCode = REQUEST_CODE_VIP_6_MONTH;
    
    /**
     * Must run after setContentView, because every lookup below needs the inflated layout.
     * updateSelectedPlan runs near the end because it touches nearly all of these fields.
     */
    private void initViews() {
        
        mVipUpgrade6Month = findViewById(R.id.vip_upgrade_6_month);
        mVipUpgrade6Month.setOnClickListener(this);
        mVipUpgrade12Month = findViewById(R.id.vip_upgrade_12_month);
        mVipUpgrade12Month.setOnClickListener(this);
        mVipUpgrade1Month = findViewById(R.id.vip_upgrade_1_month);
        mVipUpgrade1Month.setOnClickListener(this);
        
        mVipUpgrade12MonthTitle = findViewById(R.id.vip_upgrade_12_month_title);
        mVipUpgrade12MonthPrice = findViewById(R.id.vip_upgrade_12_month_price);
        mVipUpgrade12MonthPriceOrg = findViewById(R.id.vip_upgrade_12_month_org_price);
        // Strikes through the original-price label so it reads as the crossed-out price next to
        // the current one.
        mVipUpgrade12MonthPriceOrg.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        mVipUpgrade12MonthPriceSave = findViewById(R.id.vip_upgrade_12_month_save);
        mVipUpgrade6MonthTitle = findViewById(R.id.vip_upgrade_6_month_title);
        mVipUpgrade6MonthPrice = findViewById(R.id.vip_upgrade_6_month_price);
        mVipUpgrade6MonthPriceOrg = findViewById(R.id.vip_upgrade_6_month_org_price);
        mVipUpgrade6MonthPriceOrg.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        mVipUpgrade6MonthPriceSave = findViewById(R.id.vip_upgrade_6_month_save);
        mVipUpgrade1MonthTitle = findViewById(R.id.vip_upgrade_1_month_title);
        mVipUpgrade1MonthPrice = findViewById(R.id.vip_upgrade_1_month_price);
        mVipUpgrade1MonthPriceOrg = findViewById(R.id.vip_upgrade_1_month_org_price);
        mVipUpgrade1MonthPriceOrg.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);;
        mVipUpgrade1MonthPriceSave = findViewById(R.id.vip_upgrade_1_month_save);

        mTopAvatar = findViewById(R.id.top_avatar);
        mTopNick = findViewById(R.id.top_nick);

        mOneMonthEveryMonthText = findViewById(R.id.every_month_1);
        mThreeMonthEveryMonthText = findViewById(R.id.every_month_3);
        mSixMonthEveryMonthText = findViewById(R.id.every_month_6);

        // The per-month labels of all three plans are struck through as well.
        mOneMonthEveryMonthText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);;
        mThreeMonthEveryMonthText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);;
        mSixMonthEveryMonthText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);;

        mOneMonthText = findViewById (R.id.one_month);
        mThreeMonthText = findViewById(R.id.three_month);
        mSixMonthText = findViewById(R.id.six_month);

        mPrice = findViewById(R.id.price_tv);
        mSave = findViewById(R.id.save);

        // Fills the header from the profile singleton. The avatar URL is built from the head
        // image, the argument 1 and the user id.
        UserInfo user = UserProfileManager.getInstance().getUserInfo();
        mTopNick.setText(user.getNickname());
        loadAvatar(ImageUrls.getImageUrl(user.getHeadImage(), 1, user.getId()));
        

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.vip_upgrade_submit).setOnClickListener(this);
        
        // Applies the default six-month styling, so the screen never shows a state with no card
        // selected.
        updateSelectedPlan();

        setupTermsLinks();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the right-side exit animation. The same path runs for the back button and for the
        // OK button after a successful purchase.
        overridePendingTransition(R.anim.enter_right, R.anim.exit_right);
    }
    
    /**
     * Carries the API R requirement because the submit branch calls startSubscription, which is
     * annotated the same way.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onClick(View view) {
        
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.vip_upgrade_6_month:
                mSKU = SKU_VIP_6_MONTH;
                mRequestCode = REQUEST_CODE_VIP_6_MONTH;
                updateSelectedPlan();
                break;
            // The 12-month card selects the 3-month SKU. updateSelectedPlan styles the 12-month
            // views for SKU_VIP_3_MONTH, so the two stay consistent.
            case R.id.vip_upgrade_12_month:
                mSKU = SKU_VIP_3_MONTH;
                mRequestCode = REQUEST_CODE_VIP_3_MONTH;
                updateSelectedPlan();
                break;
            // For example, tapping this card sets mSKU to SKU_VIP_1_MONTH. updateSelectedPlan then
            // shows only the 1-month save label, gives only that card the selected background, and
            // puts the price_1 and save_1 strings in the summary.
            case R.id.vip_upgrade_1_month:
                mSKU = SKU_VIP_1_MONTH;
                mRequestCode = REQUEST_CODE_VIP_1_MONTH;
                updateSelectedPlan();
                break;
            case R.id.vip_upgrade_submit:
                // The purchase flow starts first, then exactly one analytics event is logged,
                // because mSKU only ever holds one of the three constants.
                startSubscription(mSKU, mRequestCode);
                switch (mSKU) {
                    case SKU_VIP_1_MONTH:
                        AnalyticsLogger.logEvent("BBWink_vip_1", new Bundle());
                        break;
                    case SKU_VIP_3_MONTH:
                        AnalyticsLogger.logEvent("BBWink_vip_3", new Bundle());
                        break;
                    case SKU_VIP_6_MONTH:
                        AnalyticsLogger.logEvent("BBWink_vip_6", new Bundle());
                        break;
                }
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.vip_up);

        // The guard keeps a repeated onCreate from registering this subscriber twice, which
        // EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Views come before prices, because loadProductPrices writes into the price TextViews that
        // initViews looks up.
        initViews();
        loadProductPrices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters so that a purchase event posted after the screen is gone is not delivered to
        // a destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread, so the dialog can be shown directly. When flag is true the
     * success string is shown, otherwise the event's own text is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseDone(final FlaggedText data) {

        Dialogs.showCustomButtons(this, data.flag ? getString(R.string.vip_upgrade_success) : data.text,
                R.string.ok, (dialog, which) -> onPurchaseDialogConfirmed(data, dialog, which), 0, null);
    }

    /**
     * Only a successful result closes the screen on OK. After a failure the dialog is dismissed
     * and the user stays on the plan list to try again.
     */
    private void onPurchaseDialogConfirmed(FlaggedText data, DialogInterface dialog, int which) {
        if (data.flag) {
            onBackPressed();
        }
    }

    /**
     * Reads the subscription products the VIP manager already holds. When the helper reports the
     * list empty, the price labels keep their layout text.
     */
    private void loadProductPrices() {
        List<ProductDetails> productDetails = BBWinkApp.getVipManager().getSubscriptionProducts();
        if (!AppHelper.isEmptyValue(productDetails)) {
            for(ProductDetails productDetail : productDetails) {
                // Product IDs that match none of the three SKUs are skipped. Each matched product
                // shows the formatted price of the first pricing phase of its first offer.
                switch (productDetail.getProductId()) {
                    case SKU_VIP_1_MONTH:
                        mVipUpgrade1MonthPrice.setText(productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        break;
                    case SKU_VIP_3_MONTH:
                        // The 3-month product's price goes into the view named for 12 months,
                        // matching the card mapping in onClick.
                        mVipUpgrade12MonthPrice.setText(productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        break;
                    case SKU_VIP_6_MONTH:
                        mVipUpgrade6MonthPrice.setText(productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        break;
                }
            }
        }
    }

    private void setupTermsLinks() {
        
        // Turn the terms and policy parts of the billing tip into styled links
        SpannableStringBuilder builder = new SpannableStringBuilder(getResources().getString(R.string.billing_tip));
        
        // The span offsets are fixed character positions into the billing_tip string. If that
        // resource text or its translation changes length before or inside these ranges, the link
        // lands on the wrong words. Each range gets four spans: link, underline, bold and a fixed
        // color.
        builder.setSpan(new URLSpan("http://www.sample-app.example/terms.html"), 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new UnderlineSpan(), 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // A second range, 56 to 70, gets the same four-span treatment with its own link target.
        builder.setSpan(new URLSpan("http://www.sample-app.example/policy.html"), 56, 70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new UnderlineSpan(), 56, 70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 56, 70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 56, 70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        TextView text = findViewById(R.id.vip_upgrade_tip2);
        text.setText(builder);
        // Without LinkMovementMethod the URLSpans render but taps on them do nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /**
     * Derives all plan styling from mSKU alone, so it can be called after any selection change.
     * Every card is restyled on every call, never only the changed one.
     */
    private void updateSelectedPlan() {
        // The save badge shows only on the selected plan's card; the other two are GONE, so they
        // take no layout space.
        mVipUpgrade12MonthPriceSave.setVisibility(mSKU.equals(SKU_VIP_3_MONTH) ? View.VISIBLE : View.GONE);
        mVipUpgrade1MonthPriceSave.setVisibility(mSKU.equals(SKU_VIP_1_MONTH) ? View.VISIBLE : View.GONE);
        mVipUpgrade6MonthPriceSave.setVisibility(mSKU.equals(SKU_VIP_6_MONTH) ? View.VISIBLE : View.GONE);

        mVipUpgrade6Month.setBackgroundResource(mSKU.equals(SKU_VIP_6_MONTH) ? R.drawable.bg_vip_sel : R.drawable.gray_bk );
        mVipUpgrade12Month.setBackgroundResource(mSKU.equals(SKU_VIP_3_MONTH) ? R.drawable.bg_vip_sel : R.drawable.gray_bk );
        mVipUpgrade1Month.setBackgroundResource(mSKU.equals(SKU_VIP_1_MONTH) ? R.drawable.bg_vip_sel : R.drawable.gray_bk );

        // The selected plan's title, price, typeface and price background switch to the
        // highlighted resources, and the unselected ones fall back to gray and the plain
        // background.
        mVipUpgrade12MonthTitle.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_3_MONTH) ? R.color.f1a1a1a : R.color.gray_666666));
        mVipUpgrade12MonthPrice.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_3_MONTH) ? R.color.white : R.color.gray_666666));
        mVipUpgrade12MonthPrice.setTypeface(mSKU.equals(SKU_VIP_3_MONTH) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mVipUpgrade12MonthPrice.setBackgroundResource(
                mSKU.equals(SKU_VIP_3_MONTH) ? R.drawable.yellow_bot : R.drawable.bg_white_hc_2);

        mVipUpgrade6MonthTitle.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_6_MONTH) ? R.color.f1a1a1a : R.color.gray_666666));
        mVipUpgrade6MonthPrice.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_6_MONTH) ? R.color.white : R.color.gray_666666));
        mVipUpgrade6MonthPrice.setTypeface(mSKU.equals(SKU_VIP_6_MONTH) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mVipUpgrade6MonthPrice.setBackgroundResource(
                mSKU.equals(SKU_VIP_6_MONTH) ? R.drawable.yellow_bot : R.drawable.bg_white_hc_2);

        mVipUpgrade1MonthTitle.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_1_MONTH) ? R.color.f1a1a1a : R.color.gray_666666));
        mVipUpgrade1MonthPrice.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_1_MONTH) ? R.color.white : R.color.gray_666666));
        mVipUpgrade1MonthPrice.setTypeface(mSKU.equals(SKU_VIP_1_MONTH) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mVipUpgrade1MonthPrice.setBackgroundResource(
                mSKU.equals(SKU_VIP_1_MONTH) ? R.drawable.yellow_bot : R.drawable.bg_white_hc_2);

        mOneMonthText.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_1_MONTH) ? R.color.f1a1a1a : R.color.gray_666666));
        mThreeMonthText.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_3_MONTH) ? R.color.f1a1a1a : R.color.gray_666666));
        mSixMonthText.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_6_MONTH) ? R.color.f1a1a1a : R.color.gray_666666));

        // The struck-through per-month labels also take the highlight color only on the selected
        // plan.
        mOneMonthEveryMonthText.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_1_MONTH) ? R.color.fda : R.color.gray_666666));
        mThreeMonthEveryMonthText.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_3_MONTH) ? R.color.fda : R.color.gray_666666));
        mSixMonthEveryMonthText.setTextColor(getResources().getColor(
                mSKU.equals(SKU_VIP_6_MONTH) ? R.color.fda : R.color.gray_666666));

        // Fills the shared price and savings summary from string resources, not from store prices,
        // so these texts stay fixed whatever the store reports.
        switch (mSKU) {
            case SKU_VIP_1_MONTH:
                mPrice.setText(getResources().getString(R.string.price_1));
                mSave.setText(getResources().getString(R.string.save_1));
                break;
            case SKU_VIP_3_MONTH:
                mPrice.setText(getResources().getString(R.string.price_3));
                mSave.setText(getResources().getString(R.string.save_3));
                break;
            case SKU_VIP_6_MONTH:
                mPrice.setText(getResources().getString(R.string.price_6));
                mSave.setText(getResources().getString(R.string.save_6));
                break;
        }
    }
    
    /**
     * Shows the loading_gradient drawable as a placeholder while the avatar image loads into the
     * header ImageView.
     */
    private void loadAvatar(String url) {
        ImageLoaderHelper.displayPlain(this, url, mTopAvatar, R.drawable.loading_gradient, false);
    }
    
    /**
     * Starts a purchase of SKU as a subscription product through the VIP manager. The outcome is
     * not returned here; it comes back through onPurchaseDone.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private void startSubscription(String SKU, int requestCode) {
        BBWinkApp.getVipManager().startPurchase(VipActivity.this, SKU, BillingClient.ProductType.SUBS);
    }
}
