/*
 * Shows the VIP subscription screen: an auto-advancing carousel of eight feature pages, three
 * selectable plans with store prices, and a terms and privacy tip, and starts a subscription
 * purchase for the chosen plan. onCreate sets things up in order: bindViews finds the plan views
 * and paints the default selection, setupViewPager builds the carousel, and updatePrices fills
 * prices from the VIP manager's product list. selectedProductId is the shared state: onClick
 * changes it, refreshPlanSelection repaints from it, and launchPurchase sends it. The purchase
 * result comes back as a FlaggedText event on the main thread, which shows a dialog and closes the
 * screen only on success.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.ProductDetails;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.FlaggedText;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.CircleIndicator;
import com.altavel.dating.bbw.wink.presentation.view.SimpleViewPager;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.altavel.dating.bbw.wink.tool.WindowUtil;
public class VipUpgradeActivity extends BaseActivity implements View.OnClickListener {

    private SimpleViewPager viewPager;
    private CircleIndicator indicator;

    private View sixMonthView;
    private View twelveMonthView;
    private View oneMonthView;

    private TextView twelveMonthTitle;
    private TextView twelveMonthPrice;
    private TextView twelveMonthOrgPrice;
    private TextView twelveMonthSave;
    private TextView sixMonthTitle;
    private TextView sixMonthPrice;
    private TextView sixMonthOrgPrice;
    private TextView sixMonthSave;
    private TextView oneMonthTitle;
    private TextView oneMonthPrice;
    private TextView oneMonthOrgPrice;
    private TextView oneMonthSave;

    private View bottomTip;

    /**
     * Holds the eight inflated carousel pages; the adapter hands out these same instances instead
     * of inflating per position, so each page keeps its state while the screen lives.
     */
    private List<View> pageViews = new ArrayList<>();

    /**
     * Index of the shown carousel page, starting from the "index" extra; onPageSelected and the
     * auto-advance runnable both write it.
     */
    private int currentPage = 0;
    /**
     * The pending auto-advance runnable, if any.
     */
    private Runnable r;
    /**
     * Product id of the highlighted plan; it starts as the six-month id so that plan is
     * preselected, and it must be one of the three ids refreshPlanSelection checks or no row
     * appears selected.
     */
    private String selectedProductId = "bbwink_vip_6";
    /**
     * Paired with the six-month default; onClick always updates this together with
     * selectedProductId.
     */
    private int purchaseRequestCode = 8001;

    /**
     * Caps the bottom tip at half the vertical space left after the status bar and the main frame.
     * For a 2000 px screen, an 80 px status bar and a 1200 px frame the cap is (2000 - 80 - 1200)
     * / 2 = 360, so a 500 px tip shrinks to 360 while a 300 px tip is left alone. It reads
     * measured heights, so it has to run after layout, which is why setupTipText posts it.
     */
    private void adjustBottomTipHeight() {
        View mainFrame = findViewById(R.id.vip_upgrade_main_fr);
        int maxHeight = (LogUtils.getScreenHeight(this) - LogUtils.getStatusBarHeight(this) - mainFrame.getHeight()) / 2;
        if (bottomTip.getHeight() > maxHeight) {
            ViewGroup.LayoutParams layoutParams = bottomTip.getLayoutParams();
            layoutParams.height = maxHeight;
            bottomTip.setLayoutParams(layoutParams);
        }
    }

    /**
     * Looks up the plan views and makes this activity their click listener; refreshPlanSelection
     * and setupTipText run last because both use the fields set here.
     */
    private void bindViews() {
        sixMonthView = findViewById(R.id.vip_upgrade_6_month);
        sixMonthView.setOnClickListener(this);
        twelveMonthView = findViewById(R.id.vip_upgrade_12_month);
        twelveMonthView.setOnClickListener(this);
        oneMonthView = findViewById(R.id.vip_upgrade_1_month);
        oneMonthView.setOnClickListener(this);

        twelveMonthTitle = findViewById(R.id.vip_upgrade_12_month_title);
        twelveMonthPrice = findViewById(R.id.vip_upgrade_12_month_price);
        twelveMonthOrgPrice = findViewById(R.id.vip_upgrade_12_month_org_price);
        // Original-price views are drawn struck through; updatePrices later decides whether they
        // are visible.
        twelveMonthOrgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        twelveMonthSave = findViewById(R.id.vip_upgrade_12_month_save);

        sixMonthTitle = findViewById(R.id.vip_upgrade_6_month_title);
        sixMonthPrice = findViewById(R.id.vip_upgrade_6_month_price);
        sixMonthOrgPrice = findViewById(R.id.vip_upgrade_6_month_org_price);
        sixMonthOrgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        sixMonthSave = findViewById(R.id.vip_upgrade_6_month_save);

        oneMonthTitle = findViewById(R.id.vip_upgrade_1_month_title);
        oneMonthPrice = findViewById(R.id.vip_upgrade_1_month_price);
        oneMonthOrgPrice = findViewById(R.id.vip_upgrade_1_month_org_price);
        oneMonthOrgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        oneMonthSave = findViewById(R.id.vip_upgrade_1_month_save);

        bottomTip = findViewById(R.id.vip_upgrade_bottom_tip);

        findViewById(R.id.vip_upgrade_close).setOnClickListener(this);
        findViewById(R.id.vip_upgrade_submit).setOnClickListener(this);

        refreshPlanSelection();
        setupTipText();
    }

    private void setupViewPager() {
        viewPager = findViewById(R.id.vip_upgrade_viewpager);
        viewPager.setViewPagerScrollerDuraTion(300);
        // With eight pages and a limit of 7, every page is within reach of any current page, so
        // the pager keeps all of them attached.
        viewPager.setOffscreenPageLimit(7);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        pageViews.add(layoutInflater.inflate(R.layout.l_vip_up_tip_stand, null));
        pageViews.add(layoutInflater.inflate(R.layout.l_vip_up_tip1, null));
        pageViews.add(layoutInflater.inflate(R.layout.l_vip_up_tip2, null));
        pageViews.add(layoutInflater.inflate(R.layout.l_vip_up_tip3, null));
        pageViews.add(layoutInflater.inflate(R.layout.l_vip_up_tip4, null));
        pageViews.add(layoutInflater.inflate(R.layout.l_vip_up_tip5, null));
        pageViews.add(layoutInflater.inflate(R.layout.l_vip_up_tip6, null));
        pageViews.add(layoutInflater.inflate(R.layout.l_vip_up_tip7, null));
        // Adapter over the fixed page list: instantiateItem attaches the prebuilt view and returns
        // it as its key, isViewFromObject matches by identity, and destroyItem detaches the same
        // view.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = pageViews.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));
            }
        };

        // The caller may open the carousel on a given page through the "index" extra; it has to be
        // within 0..7, the range of pageViews.
        currentPage = getIntent().getIntExtra("index", 0);
        viewPager.setAdapter(pagerAdapter);
        indicator = findViewById(R.id.vip_upgrade_indicator);
        // Page events are registered through the indicator before setViewPager binds it to the
        // pager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            // Every selection schedules a move to the next page after 7 s, wrapping around. With 8
            // pages, page 7 goes to page 0. Only the latest runnable is remembered, so a pending
            // one is cancelled before the next is scheduled.
            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                viewPager.removeCallbacks(r);
                r = () -> {
                    currentPage = (currentPage + 1) % pageViews.size();
                    viewPager.setCurrentItem(currentPage, true);
                };
                viewPager.postDelayed(r, 7 * 1000);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // A user drag cancels the pending auto-advance; a new one is scheduled only when
                // onPageSelected fires again, so a drag that settles back on the same page leaves
                // the carousel still.
                if (i == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (r != null) {
                        viewPager.removeCallbacks(r);
                        r = null;
                    }
                }
            }
        });
        indicator.setViewPager(viewPager);
        // Jumps to the requested start page without animation.
        viewPager.setCurrentItem(currentPage, false);
    }

    /**
     * Button callback of the purchase dialog: a successful purchase closes the screen, a failure
     * leaves it open so the user can try again.
     */
    private void finishIfSuccess(FlaggedText flaggedText, DialogInterface dialogInterface, int i) {
        if (flaggedText.flag) {
            onBackPressed();
        }
    }

    /**
     * Fills the three price views from the subscription products held by the VIP manager, using
     * the formatted price of the first pricing phase of each product's first offer, so each
     * product needs at least one offer and one phase. The struck-through original price is shown
     * only when that string starts with "US$", as in "US$9.99"; any other currency hides it.
     * Unknown product ids are skipped, and an empty list leaves the layout's default texts.
     */
    private void updatePrices() {
        List<ProductDetails> skuDetailsList = BBWinkApp.getVipManager().getSubscriptionProducts();
        if (!AppHelper.isEmptyValue(skuDetailsList)) {
            for (ProductDetails skuDetails : skuDetailsList) {
                switch (skuDetails.getProductId()) {
                    case "bbwink_vip_1":
                        oneMonthPrice.setText(skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        oneMonthOrgPrice.setVisibility(skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice().startsWith("US$") ? View.VISIBLE : View.GONE);
                        break;
                    case "bbwink_vip_6":
                        sixMonthPrice.setText(skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        sixMonthOrgPrice.setVisibility(skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice().startsWith("US$") ? View.VISIBLE : View.GONE);
                        break;
                    // This id fills the twelve-month row, matching what onClick selects for that
                    // row.
                    case "bbwink_vip_3":
                        twelveMonthPrice.setText(skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        twelveMonthOrgPrice.setVisibility(skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice().startsWith("US$") ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Builds the billing tip with two links, each underlined, bold and gray, and makes them
     * tappable through LinkMovementMethod. The offsets 34-51 and 56-70 are character positions
     * inside the billing_tip string, so they must be kept in step with every translation of it; an
     * end beyond the text length makes setSpan throw.
     */
    private void setupTipText() {
        String tipText = getResources().getString(R.string.billing_tip);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tipText);
        spannableStringBuilder.setSpan(new URLSpan("http://www.legalpages.example/terms.html"), 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new UnderlineSpan(), 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.setSpan(new URLSpan("http://www.legalpages.example/policy.html"), 56, 70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new UnderlineSpan(), 56, 70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 56, 70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 56, 70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tipTextView = findViewById(R.id.vip_upgrade_tip2);
        tipTextView.setText(spannableStringBuilder);
        tipTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Posted so the height cap runs after the first layout pass, when getHeight returns real
        // sizes instead of 0.
        bottomTip.post(this::adjustBottomTipHeight);
    }

    /**
     * Repaints the three plan rows from selectedProductId: the selected row gets the selection
     * background, dark title and price, and a 17 sp bold save label on a red background, while the
     * others get a white background, gray text and a 14 sp plain label.
     */
    private void refreshPlanSelection() {
        sixMonthView.setBackgroundResource(selectedProductId.equals("bbwink_vip_6") ? R.drawable.bg_vip_sel : R.color.white);
        // The twelve-month row is tied to the "bbwink_vip_3" id, as in onClick and updatePrices.
        twelveMonthView.setBackgroundResource(selectedProductId.equals("bbwink_vip_3") ? R.drawable.bg_vip_sel : R.color.white);
        oneMonthView.setBackgroundResource(selectedProductId.equals("bbwink_vip_1") ? R.drawable.bg_vip_sel : R.color.white);

        twelveMonthTitle.setTextColor(getResources().getColor(selectedProductId.equals("bbwink_vip_3") ? R.color.black_222222 : R.color.gray_666666));
        twelveMonthPrice.setTextColor(getResources().getColor(selectedProductId.equals("bbwink_vip_3") ? R.color.black_222222 : R.color.gray_666666));
        twelveMonthSave.setTextColor(getResources().getColor(selectedProductId.equals("bbwink_vip_3") ? R.color.white : R.color.price));
        twelveMonthSave.setTextSize(selectedProductId.equals("bbwink_vip_3") ? 17 : 14);
        twelveMonthSave.setTypeface(selectedProductId.equals("bbwink_vip_3") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        twelveMonthSave.setBackgroundResource(selectedProductId.equals("bbwink_vip_3") ? R.drawable.bg_red_hc : R.color.white);

        sixMonthTitle.setTextColor(getResources().getColor(selectedProductId.equals("bbwink_vip_6") ? R.color.black_222222 : R.color.gray_666666));
        sixMonthPrice.setTextColor(getResources().getColor(selectedProductId.equals("bbwink_vip_6") ? R.color.black_222222 : R.color.gray_666666));
        sixMonthSave.setTextColor(getResources().getColor(selectedProductId.equals("bbwink_vip_6") ? R.color.white : R.color.price));
        sixMonthSave.setTextSize(selectedProductId.equals("bbwink_vip_6") ? 17 : 14);
        sixMonthSave.setTypeface(selectedProductId.equals("bbwink_vip_6") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        sixMonthSave.setBackgroundResource(selectedProductId.equals("bbwink_vip_6") ? R.drawable.bg_red_hc : R.color.white);

        oneMonthTitle.setTextColor(getResources().getColor(selectedProductId.equals("bbwink_vip_1") ? R.color.black_222222 : R.color.gray_666666));
        oneMonthPrice.setTextColor(getResources().getColor(selectedProductId.equals("bbwink_vip_1") ? R.color.black_222222 : R.color.gray_666666));
        oneMonthSave.setTextColor(getResources().getColor(selectedProductId.equals("bbwink_vip_1") ? R.color.white : R.color.price));
        oneMonthSave.setTextSize(selectedProductId.equals("bbwink_vip_1") ? 17 : 14);
        oneMonthSave.setTypeface(selectedProductId.equals("bbwink_vip_1") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        oneMonthSave.setBackgroundResource(selectedProductId.equals("bbwink_vip_1") ? R.drawable.bg_red_hc : R.color.white);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private void launchPurchase(String selectedProductId, int purchaseRequestCode) {
        // Starts the purchase flow for the given product as a subscription ("subs"); the outcome
        // is handled in onPurchaseDone when a FlaggedText event arrives.
        BBWinkApp.getVipManager().startPurchase(this, selectedProductId, "subs");
    }

    @Override
    public void onBackPressed() {

        // The exit uses a slide-down animation, which also applies when the close button or a
        // successful purchase ends the screen.
        super.onBackPressed();
        overridePendingTransition(R.anim.no_anim, R.anim.bottom_down);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onClick(View view) {
        // Close and submit act on the current selection; each plan row sets the product id and
        // request code together and then repaints.
        switch (view.getId()) {
            case R.id.vip_upgrade_close:
                onBackPressed();
                break;
            case R.id.vip_upgrade_submit:
                launchPurchase(selectedProductId, purchaseRequestCode);
                break;
            case R.id.vip_upgrade_6_month:
                selectedProductId = "bbwink_vip_6";
                purchaseRequestCode = 8001;
                refreshPlanSelection();
                break;
            case R.id.vip_upgrade_12_month:
                selectedProductId = "bbwink_vip_3";
                purchaseRequestCode = 8002;
                refreshPlanSelection();
                break;
            case R.id.vip_upgrade_1_month:
                selectedProductId = "bbwink_vip_1";
                purchaseRequestCode = 8003;
                refreshPlanSelection();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        WindowUtil.setStatusBarColor(this, Color.parseColor("#3D3D3D"));
        setContentView(R.layout.d_vip_up);
        // Guarded because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Order matters: setupTipText inside bindViews needs bottomTip, and updatePrices writes
        // into views that bindViews looks up.
        bindViews();
        setupViewPager();
        updatePrices();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending auto-advance so it cannot move the pager after the screen is gone.
        if (viewPager != null && r != null) {
            viewPager.removeCallbacks(r);
            r = null;
        }
        super.onDestroy();

        // Unregisters so no further events are delivered to the destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread for each FlaggedText event: a true flag shows the success text,
     * otherwise the event's own text; pressing OK runs finishIfSuccess.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseDone(FlaggedText flaggedText) {
        Dialogs.showCustomButtons(this, flaggedText.flag ? getString(R.string.vip_upgrade_success) : flaggedText.text, R.string.ok, (dialogInterface, i) -> finishIfSuccess(flaggedText, dialogInterface, i), 0, null);
    }
}
