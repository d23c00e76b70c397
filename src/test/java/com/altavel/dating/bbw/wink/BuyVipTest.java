/*
 * Checks upgrading to VIP from the Me tab. Three subscription plans are put on sale, and their
 * prices appear in the matching rows: the 6-month row shows vip_6 and the 12-month row shows
 * vip_3. Submitting with no row picked starts the vip_6 flow, which leaves the user non-VIP while
 * the store doesn't pay. Once it pays, the 1-month plan passes the server check. The user then
 * becomes VIP on the backend and in the app, and the Me tab hides its upgrade frame.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** Me "Upgrade" shows the plans billing lists; unpaid, billing refuses; paid, the server check makes the user VIP. */
@RunWith(StandinRunner.class)
public class BuyVipTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void upgradeFromMe() {
        PlayStore store = PlayStore.install().sell("bbwink_vip_1", BillingClient.ProductType.SUBS, "US$9.99")
                .sell("bbwink_vip_3", BillingClient.ProductType.SUBS, "US$24.99")
                .sell("bbwink_vip_6", BillingClient.ProductType.SUBS, "US$39.99");
        Host.member("j21.vip@example.com", "secret12", 1, "Viper");
        HomeActivity home = Host.signIn("j21.vip@example.com", "secret12");
        Host.tab(home, 4);
        Host.click(home, R.id.account_buy_vip);
        Activity vip = Host.next(home);
        assertTrue(vip instanceof VipActivity);
        // The rows don't follow product names one to one: the 12-month row shows the vip_3 price.
        assertEquals("US$39.99", ((TextView) vip.findViewById(R.id.vip_upgrade_6_month_price)).getText().toString());
        assertEquals("US$24.99", ((TextView) vip.findViewById(R.id.vip_upgrade_12_month_price)).getText().toString());

        // No row is picked here, yet the flow records bbwink_vip_6. That makes the 6-month plan
        // the one chosen when the screen opens.
        Host.click(vip, R.id.vip_upgrade_submit);
        Host.idle(1000);
        assertEquals("bbwink_vip_6", store.flows.get(0));
        assertFalse(UserProfileManager.getInstance().getUserInfo().isVip());
        assertFalse(Standins.backend().account("j21.vip@example.com").isVip());

        // With pays set, the purchase succeeds. The success alert then appears only after the
        // server verification has answered.
        store.pays = true;
        Host.click(vip, R.id.vip_upgrade_1_month);
        Host.click(vip, R.id.vip_upgrade_submit);
        Host.waitUntil("VIP granted", () -> Host.alert(vip) != null);
        assertEquals(vip.getString(R.string.vip_upgrade_success), Host.alert(vip));
        assertTrue(Standins.backend().account("j21.vip@example.com").isVip());
        assertTrue(UserProfileManager.getInstance().getUserInfo().isVip());
        // The Me tab hides its upgrade frame once the local profile reports VIP.
        assertEquals(View.GONE, home.findViewById(R.id.account_upgrade_frame).getVisibility());
    }
}
