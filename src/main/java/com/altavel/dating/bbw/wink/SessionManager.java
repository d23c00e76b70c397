/*
 * Owns the login session: it caches the saved email and password pair, starts the IM service when
 * VpnChecker permits requests, and tears a session down. Teardown clears the stored token and
 * predictions, resets conversation and profile caches, stops the IM service, then relaunches into
 * a fresh task at WelcomeActivity or a given activity. logout can notify the server first but does
 * not wait for its reply.
 */
package com.altavel.dating.bbw.wink;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.model.SessionToken;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.network.VpnChecker;
import com.altavel.dating.bbw.wink.presentation.activity.WelcomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.PreferenceStore;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class SessionManager {
    /**
     * The application context from BBWinkApp; since it is not an activity, every start through it
     * sets FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    private SessionToken sessionToken;

    public SessionManager(Context context) {
        this.context = context;
    }

    /**
     * Wipes each layer of session state; AuthTokenStore.clearToken also removes the stored profile
     * and match-play counters, and UserProfileManager empties its in-memory copies in place.
     */
    private void clearSessionData() {
        PreferenceStore.saveList("prediction", new LinkedList<>());
        AuthTokenStore.clearToken();
        ConversationManager.getInstance().resetLoaded();
        ConversationManager.getInstance().clear();
        UserProfileManager.getInstance().clearCachedData();

        Log.i("BBWinkApp", "Stopping IM service.");
        BBWinkApp.getImService().stop();
    }

    /**
     * NEW_TASK is required when starting from a non-activity context, and CLEAR_TASK finishes
     * every activity already in the task so Back cannot return to logged-in screens. A null target
     * falls back to WelcomeActivity.
     */
    private void restart(Class targetActivity) {
        clearSessionData();
        Class activityClass = targetActivity != null ? targetActivity : WelcomeActivity.class;
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Only navigates: unlike restart it clears no token or caches, then finishes the calling
     * activity.
     */
    public static void logoutToWelcome(BaseActivity activity) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.launchIntent(intent);
        activity.finish();
    }

    /**
     * Same teardown as restart, but always lands on WelcomeActivity with the boolean extra "vpn"
     * set to true.
     */
    public void openVpnWelcome() {
        clearSessionData();
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra("vpn", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Built lazily from the "auth_token" map that saveSessionToken writes, then cached; returns
     * null when nothing was saved.
     */
    public SessionToken getSessionToken() {
        if (sessionToken == null) {
            Map<String, Object> tokenValuesMap = BBWinkApp.getPreferenceStore().getMap("auth_token");
            if (!AppHelper.isEmptyValue(tokenValuesMap)) {
                sessionToken = new SessionToken((String) tokenValuesMap.get("email"),
                        (String) tokenValuesMap.get("password"));
            }
        }
        return sessionToken;
    }

    public void startImService() {
        boolean allowStartService = VpnChecker.getInstance().canRequest();

        // When VpnChecker refuses requests, neither the service start nor the profile refresh
        // runs.
        if (allowStartService) {
            Log.i("BBWinkApp", "Starting IM service.");
            BBWinkApp.getImService().start2();
            ProfileHelper.refreshUserProfile();
        }
    }

    /**
     * The context parameter shadows the field: it is only used to finish a BaseActivity on a
     * successful server reply, while restart uses the field. restart runs as soon as the request
     * is queued, so local state is gone before the server answers; an error reply does nothing.
     */
    public void logout(final Context context, boolean postServer, Class targetActivity) {
        if (postServer) {
            RequestParams params = new RequestParams();
            ApiClient.getInstance().postWithoutContext("base/log_out", params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess2(JSONObject response) {
                    if (context != null && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                }

                @Override
                public void onError(JSONObject response) {

                }
            });
        }

        restart(targetActivity);
    }

    /**
     * Updates the cache first, so getSessionToken returns the new pair without rereading
     * preferences.
     */
    public void saveSessionToken(String email, String password) {
        sessionToken = new SessionToken(email, password);
        Map<String, String> tokenMap = new HashMap<String, String>();
        tokenMap.put("email", email);
        tokenMap.put("password", password);
        BBWinkApp.getPreferenceStore().putMap("auth_token", tokenMap);
    }
}
