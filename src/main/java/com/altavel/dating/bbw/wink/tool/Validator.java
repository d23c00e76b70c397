package com.altavel.dating.bbw.wink.tool;

import java.util.regex.Pattern;

/**
 * Nickname checks: letters, digits, spaces and _ . - are allowed.
 */
public class Validator {
    /**
     * \p{L} and \p{N} accept letters and digits of any script, so "José_2" passes and "ann@x"
     * fails. The * also lets the empty string match.
     */
    private static final Pattern ALLOWED = Pattern.compile("[\\p{L}\\p{N} _.\\-]*");

    public static boolean hasInvalidChars(String text) {
        return text == null || !ALLOWED.matcher(text).matches();
    }

    public static boolean isBlankOrInvalid(String text) {
        // Catches null, empty and spaces-only text such as "   ", which the pattern alone would
        // accept.
        return text == null || text.trim().isEmpty() || hasInvalidChars(text);
    }
}
