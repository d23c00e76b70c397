/*
 * Wraps one non-null object in a single-element unmodifiable list; null throws.
 */
package com.altavel.dating.bbw.wink.billing;

import java.util.List;

public class PurchaseFlowHelper {

    public static List wrapInList(Object o) {
        return ImmutableListHelper.toUnmodifiableList(new Object[]{o});
    }
}
