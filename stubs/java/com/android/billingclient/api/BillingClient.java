// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing). The served library binds to the
// Play Store's billing service, which this host lacks: it reports BILLING_UNAVAILABLE and lists no product, so no
// purchase screen could show a plan. This client asks a Store instead. None is installed unless test code (in this
// package, among the tests) sets one, so by default billing is unavailable and nothing is ever paid. Listeners are
// called on the main thread, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** The Play Store's side of billing: what it sells, what the user pays for and owns. */
    interface Store {
        List<ProductDetails> list(List<QueryProductDetailsParams.Product> products);

        /** The purchase a flow ends in, or null when the user does not pay. */
        Purchase pay(ProductDetails details, String offerToken);

        List<Purchase> owned(String productType);

        boolean consume(String purchaseToken);

        boolean acknowledge(String purchaseToken);
    }

    /** The installed Play Store, or null (none on this host). */
    static Store store;

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3, SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1,
                SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7,
                ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp", SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Store connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            connected = store;
            stateListener.onBillingSetupFinished(connected != null ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        });
    }

    public boolean isReady() {
        return connected != null;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        main.post(() -> l.onProductDetailsResponse(status(),
                isReady() ? connected.list(params.products) : Collections.emptyList()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        main.post(() -> l.onQueryPurchasesResponse(status(),
                isReady() ? connected.owned(params.productType) : Collections.emptyList()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return status();
        BillingFlowParams.ProductDetailsParams p = params.products.get(0);
        Purchase purchase = connected.pay(p.details, p.offerToken);
        List<Purchase> bought = new ArrayList<>();
        if (purchase != null) bought.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(purchase != null ? status()
                : result(BillingResponseCode.USER_CANCELED, "The purchase was not paid."), bought));
        return status();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean done = isReady() && connected.consume(params.purchaseToken);
        main.post(() -> l.onConsumeResponse(owned(done), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        boolean done = isReady() && connected.acknowledge(params.purchaseToken);
        main.post(() -> l.onAcknowledgePurchaseResponse(owned(done)));
    }

    private BillingResult status() {
        return isReady() ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing service is not connected.");
    }

    private BillingResult owned(boolean done) {
        return done || !isReady() ? status() : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }
}
