/*
 * One-method callback with no arguments or result, usable as a lambda.
 */
package com.altavel.dating.bbw.wink;

public interface ActionCallback {
    void onAction();
}
