/*
 * Wraps one non-null object in a single-element unmodifiable list.
 */
package com.altavel.dating.bbw.wink.billing;

import java.util.List;

public class ProductQueryHelper {

    public static List wrapInList(Object arg) {
        return ImmutableListHelper.toUnmodifiableList(new Object[]{arg});
    }
}
