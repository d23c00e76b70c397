/*
 * Checks buying a boost from the Select tab. Four in-app boost products are put on sale. The boost
 * screen shows the 3-hour price and a super boost label built from the 24-hour price. A first tap
 * on the 3-hour boost starts a flow but, unpaid, leaves the account unboosted. Once the store
 * pays, the same tap boosts the account with that product, and the purchase no longer shows among
 * the store's owned purchases.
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
import com.altavel.dating.bbw.wink.presentation.activity.BuyBoostActivity;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;
import standin.backend.Account;

/** The Select tab's boost button shows the boosts billing lists; unpaid, billing refuses; paid, the user is boosted. */
@RunWith(StandinRunner.class)
public class BuyBoostTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void boostFromSelect() {
        PlayStore store = PlayStore.install();
        // Each pair is a product id and its price, sold as one-time in-app purchases rather than
        // subscriptions.
        for (String[] p : new String[][] {{"boost_1hour", "US$1.99"}, {"boost_3hours", "US$4.99"},
                {"boost_5hours", "US$6.99"}, {"boost_24hours", "US$19.99"}}) {
            store.sell(p[0], BillingClient.ProductType.INAPP, p[1]);
        }
        Host.member("j22.other@example.com", "secret12", 2, "Other");
        Host.member("j22.boost@example.com", "secret12", 1, "Booster");
        HomeActivity home = Host.signIn("j22.boost@example.com", "secret12");
        Host.tab(home, 1);
        // The button appears only after the tab has loaded, so the test waits before tapping it.
        Host.waitUntil("boost button", () -> home.findViewById(R.id.select_boost_btn).getVisibility() == View.VISIBLE);
        Host.click(home, R.id.select_boost_btn);
        Activity boost = Host.next(home);
        assertTrue(boost instanceof BuyBoostActivity);
        assertEquals("US$4.99", ((TextView) boost.findViewById(R.id.boost_3_price)).getText().toString());
        // The super boost label is the super_boost_price string formatted with the 24-hour
        // product's price.
        assertEquals(boost.getString(R.string.super_boost_price, "US$19.99"),
                ((TextView) boost.findViewById(R.id.super_boost_btn)).getText().toString());

        Account me = Standins.backend().account("j22.boost@example.com");
        Host.click(boost, R.id.boost_3);
        // Without pays the store refuses, so only the flow is recorded, with the 3-hour id first,
        // and the account isn't boosted.
        Host.idle(1000);
        assertEquals("boost_3hours", store.flows.get(0));
        assertFalse(me.isBoosted());

        store.pays = true;
        Host.click(boost, R.id.boost_3);
        // The unlock tip appearing signals that the paid boost was applied.
        Host.waitUntil("boost unlocked", () -> boost.findViewById(R.id.boost_unlock_tip) != null);
        assertTrue(me.isBoosted());
        assertEquals("boost_3hours", me.boostType);
        // An empty owned() after the boost means the purchase isn't left among the store's owned
        // purchases.
        assertTrue(store.owned().isEmpty());
    }
}
