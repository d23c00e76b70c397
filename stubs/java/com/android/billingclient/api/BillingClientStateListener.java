// Stand-in for Play Billing's BillingClientStateListener (com.android.billingclient:billing),
// which needs the Play Store; see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult result);
}
