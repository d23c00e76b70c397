package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.altavel.dating.bbw.wink.presentation.activity.BuyBoostActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** The plans and prices the VIP screen takes from billing, what each plan row buys, and purchases that don't count. */
@RunWith(StandinRunner.class)
public class BillingRulesTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void withoutPlayStoreNothingIsListedOrBought() {
        PlayStore.remove();
        // Runs pending main-thread work, so the billing change is in effect before the screen
        // starts.
        Host.idle(0);
        Activity vip = Host.start(VipActivity.class, new Intent());
        assertEquals("", price(vip, R.id.vip_upgrade_6_month_price));
        Host.click(vip, R.id.vip_upgrade_submit);
        // A null alert means submit showed no dialog when billing had nothing to sell.
        assertNull(Host.alert(vip));
        assertFalse(UserProfileManager.getInstance().getUserInfo().isVip());
    }

    @Test
    public void eachRowShowsAndBuysItsOwnPlan() {
        // Only bbwink_vip_3 is on sale, so only the row that maps to it gets a price. Here that is
        // the 12-month row.
        PlayStore store = PlayStore.install().sell("bbwink_vip_3", BillingClient.ProductType.SUBS, "US$24.99");
        Host.idle(0);
        Activity vip = Host.start(VipActivity.class, new Intent());
        assertEquals("US$24.99", price(vip, R.id.vip_upgrade_12_month_price));
        assertEquals("", price(vip, R.id.vip_upgrade_1_month_price));
        // The 1-month row has no product, so its submit starts no flow. flows ends up holding only
        // the 12-month purchase.
        Host.click(vip, R.id.vip_upgrade_1_month);
        Host.click(vip, R.id.vip_upgrade_submit);
        Host.click(vip, R.id.vip_upgrade_12_month);
        Host.click(vip, R.id.vip_upgrade_submit);
        Host.idle(500);
        assertEquals(java.util.List.of("bbwink_vip_3"), store.flows);
    }

    @Test
    public void unverifiedPurchaseLeavesUserNonVip() {
        PlayStore store = PlayStore.install().sell("bbwink_vip_1", BillingClient.ProductType.SUBS, "US$9.99");
        Host.member("vip.rules@example.com", "secret12", 1, "Forger");
        Host.signIn("vip.rules@example.com", "secret12");
        Activity vip = Host.start(VipActivity.class, new Intent());
        // pays makes the purchase succeed at billing, and forges makes it fail the verification
        // that follows.
        store.pays = true;
        store.forges = true;
        Host.click(vip, R.id.vip_upgrade_1_month);
        Host.click(vip, R.id.vip_upgrade_submit);
        Host.waitUntil("verification answer", () -> Host.alert(vip) != null);
        assertEquals(vip.getString(R.string.purchase_verify_fail), Host.alert(vip));
        Host.click(vip, R.id.alert_dialog_ok);
        // After the failure alert is dismissed, the VIP screen stays open.
        assertFalse(vip.isFinishing());
        assertFalse(UserProfileManager.getInstance().getUserInfo().isVip());
        assertFalse(Standins.backend().account("vip.rules@example.com").isVip());
    }

    @Test
    public void boostSheetOffersVipToNonVip() {
        // No products are needed here. The test only checks that the VIP button is shown and where
        // it leads.
        PlayStore.install();
        Activity boost = Host.start(BuyBoostActivity.class, new Intent());
        assertEquals(View.VISIBLE, boost.findViewById(R.id.boost_vip_btn).getVisibility());
        Host.click(boost, R.id.boost_vip_btn);
        assertEquals(VipActivity.class.getName(), Host.startedIntent(boost).getComponent().getClassName());
        // Tapping the VIP offer starts VipActivity and closes the boost sheet.
        assertTrue(boost.isFinishing());
    }

    private static String price(Activity vip, int id) {
        return ((TextView) vip.findViewById(id)).getText().toString();
    }
}
