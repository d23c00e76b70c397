/*
 * Copies the array into a list, throwing NullPointerException at the first null element, and
 * returns an unmodifiable view of that copy.
 */
package com.altavel.dating.bbw.wink.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ImmutableListHelper {

    public static List toUnmodifiableList(Object args[]) {
        ArrayList<Object> argsList = new ArrayList<>(args.length);
        for (Object arg : args) {
            argsList.add(Objects.requireNonNull(arg));
        }
        return Collections.unmodifiableList(argsList);
    }

}
