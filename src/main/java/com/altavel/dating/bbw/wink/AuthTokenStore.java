/*
 * Caches the auth token in a static field backed by the preference store's "profile" group,
 * reading it lazily on first use and writing through on save. Clearing drops the whole "profile"
 * and "match_play_limit" groups, not just the token.
 */
package com.altavel.dating.bbw.wink;

import com.altavel.dating.bbw.wink.tool.AppHelper;

public class AuthTokenStore {
    private static String token;

    public static void clearToken() {
        token = null;
        BBWinkApp.getPreferenceStore().remove("profile");
        BBWinkApp.getPreferenceStore().remove("match_play_limit");
    }

    public static String getToken() {
        // The store check covers calls made before BBWinkApp.onCreate has built it; the token then
        // stays empty.
        if (AppHelper.isEmptyValue(token) && BBWinkApp.getPreferenceStore() != null) {
            token = BBWinkApp.getPreferenceStore().getString("profile", "token");
        }
        return token;
    }

    public static void saveToken(String authToken) {
        token = authToken;
        BBWinkApp.getPreferenceStore().putString("profile", "token", token);
    }
}
