// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing),
// which needs the Play Store; see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
