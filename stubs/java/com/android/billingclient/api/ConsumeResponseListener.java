// Stand-in for Play Billing's ConsumeResponseListener (com.android.billingclient:billing),
// which needs the Play Store; see BillingClient.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
