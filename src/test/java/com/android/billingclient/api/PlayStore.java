package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Standins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Play Store in the tests, installed into the billing stand-in ({@link BillingClient#store}): it sells the
 * products a test lists, and a purchase flow ends paid only after the test sets {@link #pays}; a paid purchase is
 * signed by the backend stand-in as Play would sign it. Install it before the app's billing client connects
 * (first thing in the test).
 */
public final class PlayStore implements BillingClient.Store {
    private final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private final Map<String, String> types = new LinkedHashMap<>();
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** Product ids whose purchase flow the app launched, in order. */
    public final List<String> flows = new ArrayList<>();
    /** Whether the user pays for the next flows, and whether the purchase then carries a signature not Play's. */
    public boolean pays, forges;

    public static PlayStore install() {
        PlayStore store = new PlayStore();
        BillingClient.store = store;
        return store;
    }

    /** No Play Store on the device. */
    public static void remove() {
        BillingClient.store = null;
    }

    public PlayStore sell(String productId, String productType, String formattedPrice) {
        products.put(productId, new ProductDetails(productId, productType, "offer-" + productId, formattedPrice));
        types.put(productId, productType);
        return this;
    }

    /** Purchases the user holds and has not consumed. */
    public List<Purchase> owned() {
        return new ArrayList<>(owned.values());
    }

    @Override
    public List<ProductDetails> list(List<QueryProductDetailsParams.Product> asked) {
        List<ProductDetails> out = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : asked) {
            if (p.productType.equals(types.get(p.productId))) out.add(products.get(p.productId));
        }
        return out;
    }

    @Override
    public Purchase pay(ProductDetails details, String offerToken) {
        flows.add(details.getProductId());
        if (!pays || !("offer-" + details.getProductId()).equals(offerToken)) return null;
        try {
            String id = UUID.randomUUID().toString();
            String json = new JSONObject().put("orderId", "GPA." + id).put("packageName", "com.altavel.dating.bbw.wink")
                    .put("productId", details.getProductId()).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", "token-" + id).put("acknowledged", false).toString();
            Purchase purchase = new Purchase(json, forges ? "Zm9yZ2Vk" : Standins.backend().signPurchase(json));
            owned.put(purchase.getPurchaseToken(), purchase);
            return purchase;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public List<Purchase> owned(String productType) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase p : owned.values()) if (productType.equals(types.get(p.getProducts().get(0)))) out.add(p);
        return out;
    }

    @Override
    public boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }

    @Override
    public boolean acknowledge(String purchaseToken) {
        return owned.containsKey(purchaseToken);
    }
}
