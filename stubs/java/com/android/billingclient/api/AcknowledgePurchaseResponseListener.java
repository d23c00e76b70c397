// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (com.android.billingclient:billing),
// which needs the Play Store; see BillingClient.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
