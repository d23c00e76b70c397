/*
 * Receives the list from a product query that returned OK.
 */
package com.altavel.dating.bbw.wink.billing;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface ProductsLoadedCallback {

    void onProductsLoaded(List<ProductDetails> details);
}
