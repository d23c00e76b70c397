// Stand-in for Play Billing's PurchasesResponseListener (com.android.billingclient:billing),
// which needs the Play Store; see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
