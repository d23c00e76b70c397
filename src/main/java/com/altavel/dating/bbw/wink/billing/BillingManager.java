/*
 * Wraps the Play Billing client for VIP subscriptions and boost one-time products. The constructor
 * connects, and once setup succeeds it loads product details for the subscriptions, the boost
 * packs and boost_top, plus owned subscriptions, into fields that later lookups read. A purchase
 * starts in startPurchase, which finds cached details and launches the billing flow; the result
 * comes back asynchronously through onPurchasesUpdated to handlePurchase. One-time items are
 * verified at the app server's boost endpoint and then consumed, while subscriptions are
 * acknowledged and verified at the android_purchase endpoint, which sets the local VIP status.
 * billingResponseCode holds the code of whichever product query answered last, and startPurchase
 * reads it.
 */
package com.altavel.dating.bbw.wink.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.altavel.dating.bbw.wink.ActionCallback;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.FlaggedText;
import com.altavel.dating.bbw.wink.data.Idler;
import com.altavel.dating.bbw.wink.data.LabelHolder;
import com.altavel.dating.bbw.wink.data.Shell;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingClient";

    /**
     * Details for boost_top alone, filled by queryBoostDetails; null until that query succeeds,
     * which findProductDetails tolerates by skipping nulls.
     */
    private ProductDetails boostDetails;
    /**
     * Last subscription purchase in PURCHASED state found by queryCanceledPurchases;
     * verifyPendingPurchase sends it for server verification.
     */
    private Purchase pendingPurchase;
    /**
     * Set by launchPurchaseFlow; server calls use it as their context, and verifyWithServer falls
     * back to context while it is still null.
     */
    private Activity activity;
    private Context context;

    private BillingClient billingClient;
    /**
     * Response code of the latest product-details query of any kind. It starts at 0, which is
     * BillingResponseCode.OK, so startPurchase does not block before any query has replied.
     */
    private int billingResponseCode;

    /**
     * Replaced wholesale, not merged, on each successful query; the getters hand out these list
     * objects directly.
     */
    private List<ProductDetails> subscriptionProducts = new ArrayList<>();
    private List<ProductDetails> boostProducts = new ArrayList<>();

    public BillingManager(Context context) {
        this.context = context;
        Log.i(TAG, "Starting billing client setup");
        // setListener(this) routes every purchase update from the library to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous; no product list is loaded until onBillingSetupFinished
        // runs with OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; nothing here reconnects, and launchPurchaseFlow
                // later refuses to start while isReady is false.
                Log.e(TAG, "Can not connect the Google billing service");
            }

            @Override
            @RequiresApi(api = 30)
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                Log.i(TAG, "Billing client setup finished");
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The four queries run in parallel and may finish in any order; each gets a
                    // null callback because nothing waits on them here, so results land only in
                    // the fields.
                    querySubscriptionDetails(null);
                    queryBoostProducts(null);
                    queryBoostDetails(null);
                    queryCanceledPurchases();
                } else {
                    Log.e(TAG, "Failed setup billing client: " + result.getDebugMessage());
                }
            }
        });
    }

    /**
     * Posts the token, product id and order id to the boost/purchase endpoint. On success it
     * clears the order's unverified_purchase mark and posts an event; on error it sets that mark
     * to "1" keyed by order id, so a failed order stays recorded in the preference store.
     */
    private void verifyWithServer(final Purchase purchase, PurchaseResultCallback callback) {
        String productId = getPurchaseProductId(purchase);
        RequestParams params = new RequestParams();
        params.put("purchase_token", purchase.getPurchaseToken());
        params.put("product_id", productId);
        params.put("order_id", purchase.getOrderId());

        ApiClient.getInstance().postWithContext(activity == null ? context : activity, "boost/purchase", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject responseJson) {
                BBWinkApp.getPreferenceStore().remove("unverified_purchase", purchase.getOrderId());
                // boost_top gets an Idler event; any other product id, for example boost_3hours,
                // gets a LabelHolder carrying that id.
                if ("boost_top".equals(productId)) {
                    EventBus.getDefault().post(new Idler());
                } else {
                    EventBus.getDefault().post(new LabelHolder(productId));
                }
                if (callback != null) {
                    callback.onResult(true, "");
                }
            }

            @Override
            public void onError(JSONObject responseJson) {
                BBWinkApp.getPreferenceStore().putString("unverified_purchase", purchase.getOrderId(), "1");
                if (callback != null) {
                    callback.onResult(false, context.getResources().getString(R.string.purchase_verify_fail));
                }
            }
        });
    }

    /**
     * Consuming lets the same one-time product be bought again. The callback receives true only
     * for an OK response, with the purchase token handed back by the library as its message.
     */
    private void consumePurchase(Purchase purchase, PurchaseResultCallback callback) {
        ConsumeParams consumeParams =  ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = (consumeResult, outToken) -> {
            if (callback != null) {
                callback.onResult(consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK, outToken);
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Only the three VIP ids count as subscriptions; any other id, including an empty one, is
     * treated as a one-time product.
     */
    private String getProductType(String productId) {
        return "bbwink_vip_1".equals(productId) || "bbwink_vip_3".equals(productId) || "bbwink_vip_6".equals(productId) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
    }

    /**
     * Purchases in a pending or other state are ignored here; only PURCHASED ones move on to
     * verification.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // One-time products go to verifyWithServer and are consumed after its reply, whatever
            // its outcome.
            if (BillingClient.ProductType.INAPP.equals(getProductType(getPurchaseProductId(purchase)))) {
                verifyWithServer(purchase, (success, message) -> consumeBoostPurchase(purchase, success, message));
            } else {
                // Acknowledgement is fired without waiting, and server verification starts at once
                // alongside it; the acknowledge result is only logged.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(),
                            billingResult -> Log.i(TAG, "Acknowledge subs result: " + billingResult.getResponseCode()));
                }
                verifyGooglePurchase(purchase, (success, message) -> {
                    // Runs on both outcomes; FlaggedText carries the actual success flag and
                    // message to subscribers.
                    AnalyticsLogger.logEvent("purchase_success", new Bundle());
                    EventBus.getDefault().post(new Shell());
                    EventBus.getDefault().post(new FlaggedText(success, message));
                });
            }
        }
    }

    /**
     * The verification flag and message are not read; the consume runs in every case and only its
     * result is logged.
     */
    private void consumeBoostPurchase(Purchase purchase, boolean success, String message) {
        consumePurchase(purchase, (consumeSuccess,resultMessage) -> {
            AnalyticsLogger.logEvent("boost_purchase_success", new Bundle());
            Log.i(TAG, "Consume purchase result: " + consumeSuccess + " message: " + resultMessage);
        });
    }

    /**
     * Queries boost_top on its own as a one-time product and keeps the matching entry in
     * boostDetails. The callback gets the full returned list; on a non-OK code nothing is stored
     * or reported, though billingResponseCode is still updated.
     */
    @RequiresApi(api = 30)
    private void queryBoostDetails(ProductsLoadedCallback callback) {
        List<QueryProductDetailsParams.Product> productList = ProductQueryHelper.wrapInList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("boost_top")
                .setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        ProductDetailsResponseListener listener = (queryResult, detailsList) -> {
            billingResponseCode = queryResult.getResponseCode();
            if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails details : detailsList) {
                    if ("boost_top".equals(details.getProductId())) {
                        boostDetails = details;
                    }
                }
                if (callback != null) {
                    callback.onProductsLoaded(detailsList);
                }
            }
        };
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    /**
     * Asks for the three VIP subscriptions and, on OK, replaces subscriptionProducts with the
     * returned list before handing it to the callback.
     */
    @RequiresApi(api = 30)
    public void querySubscriptionDetails(ProductsLoadedCallback callback) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("bbwink_vip_1")
                .setProductType(BillingClient.ProductType.SUBS).build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("bbwink_vip_3")
                .setProductType(BillingClient.ProductType.SUBS).build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("bbwink_vip_6")
                .setProductType(BillingClient.ProductType.SUBS).build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        ProductDetailsResponseListener listener = (queryResult, detailsList) -> {
            // A non-OK code such as SERVICE_TIMEOUT is recorded for startPurchase to check, while
            // the cached list stays as it was.
            billingResponseCode = queryResult.getResponseCode();
            if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                subscriptionProducts = detailsList;
                if (callback != null) {
                    callback.onProductsLoaded(detailsList);
                }
            }
        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    /**
     * Needs a connected client: when isReady is false it shows a message and returns. The activity
     * is stored so later server calls triggered by the purchase result have a context.
     */
    @RequiresApi(api = 30)
    public void launchPurchaseFlow(Activity activity, ProductDetails details, String purchaseType) {
        if (!billingClient.isReady()) {
            Dialogs.showMessageRes(activity, R.string.billing_not_setup);
            return;
        }
        this.activity = activity;
        // One-time products use their one-time offer; subscriptions take the first subscription
        // offer at index 0, so any further offers are not chosen here. purchaseType must match the
        // kind of details passed in.
        String offerToken = purchaseType.equals(BillingClient.ProductType.INAPP) ? details.getOneTimePurchaseOfferDetails().zza() : details.getSubscriptionOfferDetails().get(0).getOfferToken();
        List<BillingFlowParams.ProductDetailsParams> productDetailsParams = PurchaseFlowHelper.wrapInList(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(offerToken)
                .build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .build();
        // launchBillingFlow only reports whether the flow could start; the purchase itself arrives
        // later in onPurchasesUpdated.
        BillingResult launchResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        switch (launchResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                AnalyticsLogger.logEvent("purchase_cancel", new Bundle());
                Dialogs.showMessageRes(activity, R.string.canceled);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Dialogs.showMessageRes(activity, R.string.owned_purchase);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Dialogs.showMessageRes(activity, R.string.item_unavailable);
                break;
            // OK and every other code show nothing here.
            default:
                break;
        }
    }

    /**
     * Checks the last query code first: on disconnect, unavailable or timeout it re-queries only
     * the subscriptions and shows a message, so the user has to retry. Otherwise it looks up
     * cached details and returns silently when none match, for example a product whose query has
     * not yet succeeded.
     */
    @RequiresApi(api = 30)
    public void startPurchase(Activity activity, String productId, String purchaseType) {
        if (billingResponseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                billingResponseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                billingResponseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            querySubscriptionDetails(null);
            Dialogs.showMessage(activity, activity.getString(R.string.billing_service_unavailable));
            return;
        }
        ProductDetails details = findProductDetails(productId, purchaseType);
        if (details == null) {
            return;
        }
        launchPurchaseFlow(activity, details, purchaseType);
    }

    public void verifyGooglePurchase(Purchase purchase, PurchaseResultCallback callback) {
        RequestParams postParams = new RequestParams();
        postParams.put("purchase_data", purchase.getOriginalJson());
        postParams.put("signature", purchase.getSignature());
        ApiClient apiClient = ApiClient.getInstance();
        // The signed purchase JSON goes to the server. Only vip_status == 1 in the reply counts as
        // success, and anything else is routed to onError.
        apiClient.postWithContext(activity, "android_purchase", postParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject responseJson) {
                boolean vipStatus = responseJson.optInt("vip_status") == 1;
                if (vipStatus) {
                    // VIP status is written both to the in-memory profile and to the preference
                    // store under profile and vip_status.
                    UserProfileManager.getInstance().getUserInfo().setVipStatus(1);
                    BBWinkApp.getPreferenceStore().putInt("profile", "vip_status", 1);
                    if (callback != null) {
                        callback.onResult(true, "");
                    }
                } else {
                    // Routing to onError means a reply with vip_status 0 or no vip_status key at
                    // all (optInt gives 0) yields the same failure message as a request error.
                    onError(responseJson);
                }
            }

            @Override
            public void onError(JSONObject responseJson) {
                if (callback != null) {
                    callback.onResult(false, context.getResources().getString(R.string.purchase_verify_fail));
                }
            }
        });
    }

    /**
     * Re-sends pendingPurchase for verification only when one was found and the user is not yet
     * VIP. The callback fires only on success; a failed verification is silent.
     */
    public void verifyPendingPurchase(ActionCallback callback) {
        if (pendingPurchase != null && !UserProfileManager.getInstance().getUserInfo().isVip()) {
            Log.i(TAG, "There is active purchase to verify");
            verifyGooglePurchase(pendingPurchase, (success, message) -> {
                if (success) {
                    UserProfileManager.getInstance().getUserInfo().setVipStatus(1);
                    if (callback != null) {
                        callback.onAction();
                    }
                }
            });
        }
    }

    /**
     * Returns the first product id of the purchase, or an empty string when it lists none; any
     * further ids in a multi-product purchase are ignored.
     */
    public String getPurchaseProductId(Purchase purchase) {
        List<String> products = purchase.getProducts();
        if (purchase.getProducts().size() > 0) {
            return products.get(0);
        } else {
            return "";
        }
    }

    public ProductDetails getBoostDetails() {
        return boostDetails;
    }

    /**
     * Asks the library for owned subscriptions and keeps those in PURCHASED state; with several,
     * the last one in the list ends up as pendingPurchase. A non-OK or empty reply leaves
     * pendingPurchase untouched.
     */
    public void queryCanceledPurchases() {
        QueryPurchasesParams purchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build();
        PurchasesResponseListener subsListener = (purchasesResult, purchases) -> {
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !AppHelper.isEmptyValue(purchases)) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Log.i(TAG, "Found canceled purchase: " + purchase);
                        pendingPurchase = purchase;
                    }
                }
            }
        };
        billingClient.queryPurchasesAsync(purchasesParams, subsListener);
    }

    /**
     * Loads the four timed boost packs as one-time products; on OK, boostProducts is replaced by
     * the returned list. boost_top is not among them and is reached through boostDetails instead.
     */
    @RequiresApi(api = 30)
    public void queryBoostProducts(ProductsLoadedCallback callback) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("boost_1hour")
                .setProductType(BillingClient.ProductType.INAPP).build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("boost_3hours")
                .setProductType(BillingClient.ProductType.INAPP).build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("boost_5hours")
                .setProductType(BillingClient.ProductType.INAPP).build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("boost_24hours")
                .setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        ProductDetailsResponseListener listener = (queryResult, detailsList) -> {

            billingResponseCode = queryResult.getResponseCode();
            if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                boostProducts = detailsList;
                if (callback != null) {
                    callback.onProductsLoaded(detailsList);
                }
            }
        };
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    public List<ProductDetails> getBoostProducts() {
        return boostProducts;
    }

    /**
     * For SUBS it searches subscriptionProducts; any other type searches a copy of boostProducts
     * with boostDetails appended, skipping it while null. The last match wins, and no match
     * returns null. Example: boost_top with INAPP scans the four packs, then returns boostDetails
     * if it has loaded.
     */
    public ProductDetails findProductDetails(String productId, String purchaseType) {
        List<ProductDetails> productDetails = new ArrayList<>(boostProducts);
        productDetails.add(boostDetails);
        ProductDetails matchedDetails = null;
        List<ProductDetails> searchedList = BillingClient.ProductType.SUBS.equals(purchaseType) ? subscriptionProducts : productDetails;
        for (ProductDetails details : searchedList) {
            if (details != null && AppHelper.objectsEqual(details.getProductId(), productId)) {
                matchedDetails = details;
            }
        }
        return matchedDetails;
    }

    public List<ProductDetails> getSubscriptionProducts() {
        return subscriptionProducts;
    }

    /**
     * Called by the billing client after a purchase flow. USER_CANCELED and other non-OK results,
     * and null or empty lists, are dropped; each purchase in an OK list goes to handlePurchase.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !AppHelper.isEmptyValue(purchases)) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

}
