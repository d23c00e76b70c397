/*
 * Reports a verify or consume outcome with error text or a token.
 */
package com.altavel.dating.bbw.wink.billing;

public interface PurchaseResultCallback {

    void onResult(boolean success, String message);
}
