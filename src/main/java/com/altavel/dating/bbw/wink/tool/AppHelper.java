/*
 * Static helpers used across the app's screens. They launch activities with shared intent extras
 * and request codes, post small server actions such as badge, block, follow, like, flirt and
 * location through ApiClient, build and store outgoing chat messages, and format numbers,
 * distances, heights and versions. The "should show" checks and the "mark" methods share one rule:
 * a preference key is stored as 1 once its screen or prompt has been handled, and any other stored
 * value means it should still show. Server-backed methods act only inside their success callbacks.
 * They update local state in UserProfileManager or ConversationManager first, then post EventBus
 * events so other screens refresh, and only then run the caller's callback.
 */
package com.altavel.dating.bbw.wink.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.ActionCallback;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.JsonCallback;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.data.Marker2;
import com.altavel.dating.bbw.wink.data.Tag;
import com.altavel.dating.bbw.wink.data.TitleHolder;
import com.altavel.dating.bbw.wink.data.TokenHolder;
import com.altavel.dating.bbw.wink.data.Vacant;
import com.altavel.dating.bbw.wink.dialog.PermissionDialog;
import com.altavel.dating.bbw.wink.image.ImagePicker;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Conversation;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.ImagePagerActivity;
import com.altavel.dating.bbw.wink.presentation.activity.ReportActivity;
import com.altavel.dating.bbw.wink.presentation.activity.UserPanelActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VerifyActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.AppUpgradeDialog;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.dialog.RatingDialog;
import com.linchaolong.android.imagepicker.cropper.CropImage;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder; every member is static and works on application-wide singletons reached
 * through BBWinkApp, UserProfileManager, ConversationManager and ApiClient.
 */
public class AppHelper {
    /**
     * The "#0" pattern prints no decimal places, so formatDistance outputs whole numbers only.
     */
    private static DecimalFormat distanceFormat = new DecimalFormat("#0");

    /**
     * Pairs with markNewVersionUpdateShown, which stores 1 under the same key and name; only that
     * exact stored value hides the update notice.
     */
    public static boolean shouldShowVersionUpdate() {
        return BBWinkApp.getPreferenceStore().getInt("new_version_update", "value") != 1;
    }

    /**
     * Null-tolerant equality: two nulls are equal, a null first argument with a non-null second is
     * unequal, and otherwise a.equals(b) decides.
     */
    public static boolean objectsEqual(Object a, Object b) {
        if (a == null && b == null) {
            return true;
        } else if (a != null) {
            return a.equals(b);
        } else {
            return false;
        }
    }

    /**
     * Gives false when no profile is loaded yet, and also when uid is null, because equals(null)
     * is false.
     */
    public static boolean isCurrentUser(String uid) {
        return UserProfileManager.getInstance().getUserInfo() != null && UserProfileManager.getInstance().getUserInfo().getId().equals(uid);
    }

    /**
     * Either flag is enough: isSupport exactly "1", or role "support" in any letter case, such as
     * "SUPPORT".
     */
    public static boolean isSupportAccount(String isSupport, String role) {
        return "1".equals(isSupport) || "support".equalsIgnoreCase(role);
    }

    /**
     * Writes the value 1 that shouldShowToMap checks for.
     */
    public static void markToMapShown() {
        BBWinkApp.getPreferenceStore().putInt("to_map", "value", 1);
    }

    public static void markNewVersionUpdateShown() {
        BBWinkApp.getPreferenceStore().putInt("new_version_update", "value", 1);
    }

    /**
     * Writes the value 1 that shouldShowFirstUsage checks for.
     */
    public static void markFirstUsageDone() {
        BBWinkApp.getPreferenceStore().putInt("first_usage", "value", 1);
    }

    /**
     * Sends the same extras as openUserPanel, built from a UserInfo instead of a User; both use
     * request code 4001, so the caller's result handling cannot tell which one started the panel.
     */
    @SuppressLint("RestrictedApi")
    public static void openUserInfoPanel(BaseActivity activity, UserInfo userInfo, int transition) {
        Intent intent = new Intent(activity, UserPanelActivity.class);
        intent.putExtra("uid", userInfo.getId());
        intent.putExtra("type", transition);
        intent.putExtra("nickname", userInfo.getNickname());
        intent.putExtra("headimg", userInfo.getHeadImage());
        activity.launchIntentForResult(intent, 4001, 1);
    }

    /**
     * Wraps the single URL in a one-item list because ImagePagerActivity reads "images" as a list,
     * so a gallery and a lone preview share one path.
     */
    public static void openImagePreview(BaseActivity activity, String imageUrl) {
        ArrayList<String> images = new ArrayList<>();
        images.add(imageUrl);
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        intent.putExtra("images", images);
        intent.putExtra("type", 7);
        intent.putExtra("outAnim", 10);
        activity.launchIntentWithTransition(intent, 7);
    }

    /**
     * Opens the pager at the given start index and passes outAnim under the "type" key and
     * withGesture under "manageMode"; results return under request code 4002.
     */
    @SuppressLint("RestrictedApi")
    public static void openImageGallery(BaseActivity activity, String uid,
        int index, ArrayList<? extends View> thumbViews, ArrayList<String> images, int outAnim, boolean withGesture) {
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("images", images);
        intent.putExtra("start_index", index);
        intent.putExtra("type", outAnim);
        intent.putExtra("manageMode", withGesture);
        // Pairs each thumbnail with the transition name "photo#" plus its list position, so the
        // view at position 2 is tagged "photo#2"; this only lines up if thumbViews and images
        // share the same order.
        ArrayList<Pair<View, String>> viewArrayList = new ArrayList<>();
        for (int i = 0; i < thumbViews.size(); i++) {
            View view = thumbViews.get(i);
            viewArrayList.add(Pair.create(view, "photo#" + i));
        }
        // API 16 and later start with a shared-element scene transition from the thumbnails; older
        // devices fall back to the activity's own launch helper with transition 9 and the same
        // request code.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            activity.startActivityForResult(intent, 4002,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                            viewArrayList.toArray(new Pair[]{})).toBundle());
        } else {
            activity.launchIntentForResult(intent, 4002, 9);
        }
    }

    /**
     * The reported user's id travels as the "uid" extra; no result is expected back.
     */
    public static void openReport(BaseActivity activity, String uid) {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("uid", uid);
        activity.launchIntentWithTransition(intent, 2);
    }

    @SuppressLint("RestrictedApi")
    public static void openUserPanel(BaseActivity activity, User user, int transition) {
        Intent intent = new Intent(activity, UserPanelActivity.class);
        intent.putExtra("uid", user.getId());
        intent.putExtra("type", transition);
        intent.putExtra("nickname", user.getNickname());
        intent.putExtra("headimg", user.getHeadImage());
        activity.launchIntentForResult(intent, 4001, 2);
    }

    /**
     * Asks the server to reset the badge counter of the given type to 0. The context parameter is
     * not used.
     */
    public static void clearBadge(Context context, final int type, final ActionCallback runnable) {
        RequestParams params = new RequestParams();
        params.put("action", 2);
        params.put("type", type);
        params.put("value", 0);
        ApiClient.getInstance().postWithoutContext("base/badge", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                // The local badge is zeroed before the Vacant event goes out, so subscribers that
                // reread the badge see the new value.
                UserProfileManager.getInstance().getBadge().setValue(type, 0);
                EventBus.getDefault().post(new Vacant());
                if (runnable != null) {
                    runnable.onAction();
                }
            }

            @Override
            public void onError(JSONObject data) {
            }
        });
    }

    /**
     * Builds a chat message to the friend, sends it through ConversationManager and records it in
     * the conversation, the chat history and the UI events. A caller-supplied extra map is
     * modified in place, because the "unlock" key is added to it.
     */
    public static void sendChatMessage(Friend user, String content, int messageType, Map<String, String> extra, int sendToServer) {
        // Null, "" and the literal "null" all count as empty, so nothing is created or sent for
        // them.
        if (isEmptyValue(content)) {
            return;
        }
        // This random UUID is passed to ConversationManager.sendMessage as its own id, separate
        // from the message id and stanza id set below.
        String id = UUID.randomUUID().toString();
        Conversation conversation;
        // Reuses an existing conversation when there is one, so getOrCreateConversation runs only
        // for a first contact.
        if (ConversationManager.getInstance().hasConversation(user.getId())) {
            conversation = ConversationManager.getInstance().getConversation(user.getId());
        } else {
            conversation = ConversationManager.getInstance().getOrCreateConversation(user);
        }
        if (content.length() > 0) {
            // The send time is the device's current local time, formatted with the "yyyy-MM-dd
            // HH:mm:ss" pattern.
            String nowStr = DateUtils.format(new Date(), DateTimeUtils.dateTimeFormat);
            ChatMessage message = new ChatMessage(0, UserProfileManager.getInstance().getUserInfo().getId(), user.getId(), content, nowStr);
            message.setType(messageType);
            // The id is the current epoch time in whole seconds, made negative; for example
            // 1,700,000,000,123 ms becomes -1,700,000,000.
            message.setId(System.currentTimeMillis() / 1000 * -1);
            message.setStanzaId(ChatIqHelper.buildMessageId(UserProfileManager.getInstance().getUserInfo().getId(), user.getId()));
            // Guarantees a map for the "unlock" flag below.
            if (extra == null) {
                extra = new HashMap<>();
            }
            // Records whether the sender is VIP at send time: "1" for VIP, "0" otherwise.
            extra.put("unlock", UserProfileManager.getInstance().getUserInfo().isVip() ? "1": "0");
            // The value must be a decimal integer string; anything else makes Integer.parseInt
            // throw and the message is never sent.
            if (extra.containsKey("voice_length")) {
                message.setVoiceLength(Integer.parseInt(extra.get("voice_length")));
            }
            // Message types 4, 5 and 6 set deal status 1, 2 and 3. Any other type leaves the deal
            // status at its default.
            switch (messageType) {
                case 4:
                    message.setDeal_status(1);
                    break;
                case 5:
                    message.setDeal_status(2);
                    // With sendToServer equal to 1, a type 5 or 6 message also rewrites the stored
                    // type 4 messages with this user to the same status. This is the only place
                    // sendToServer is read; the message itself is sent either way.
                    if (sendToServer == 1) {
                        BBWinkApp.getChatDatabase().updateMessageDealStatusByType(user.getId(), String.valueOf(4), 2);
                    }
                    break;
                case 6:
                    message.setDeal_status(3);
                    if (sendToServer == 1) {
                        BBWinkApp.getChatDatabase().updateMessageDealStatusByType(user.getId(), String.valueOf(4), 3);
                    }
                    break;
            }
            // The order is send first, then add to the in-memory conversation, then persist to
            // chat history, then notify, so list screens refreshed by the events find the message
            // already stored.
            ConversationManager.getInstance().sendMessage(message, id, extra, null);
            conversation.addMessage(message);
            BBWinkApp.getChatHistory().saveMessage(message);
            if (!BBWinkApp.getChatDatabase().hasFriend(user.getId())) {
                message.getStatus();
            }
            // Tag and Marker2 are posted so screens listening for them can refresh.
            EventBus.getDefault().post(new Tag());
            EventBus.getDefault().post(new Marker2());
        }
    }

    public static void showOptionsDialog(List<String> products, String name) {
        Dialog dialog = new PermissionDialog(products, name);
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Posts a TokenHolder event carrying the id only when more than 24 hours (86,400,000 ms) have
     * passed since showRatingDialog last stored its timestamp.
     */
    public static void showRatingPrompt(String id) {
        // The "flags"/"show_rating" timestamp is written only by showRatingDialog, so the throttle
        // restarts only when a rating dialog is actually shown.
        if (System.currentTimeMillis() - BBWinkApp.getPreferenceStore().getLong("flags", "show_rating") > 24 * 3600L * 1000) {
            EventBus.getDefault().post(new TokenHolder(id));
        }
    }

    /**
     * Shows the rating dialog and stamps the time that showRatingPrompt compares against.
     */
    public static void showRatingDialog(Context context, String from_id) {
        // For the one hard-coded user id, neither the dialog nor the timestamp is produced.
        if (!"2240788".equals(UserProfileManager.getInstance().getUserInfo().getId())) {
            RatingDialog rateDialog = new RatingDialog(context);
            rateDialog.showDialog(from_id);
            BBWinkApp.getPreferenceStore().putLong("flags", "show_rating", System.currentTimeMillis());
        }
    }

    /**
     * The context must be a BaseActivity, because the verify screen is launched through a cast.
     * Users who cannot verify get a tip dialog instead.
     */
    public static void openVerifyPage(Context context) {
        if (!UserProfileManager.getInstance().getUserInfo().canDoVerify()) {
            Dialogs.showIconTip(context, R.drawable.icon_verified, R.string.verify_mark);
        } else {
            ((BaseActivity)context).launchActivityWithTransition(context, VerifyActivity.class, 1);
        }
    }

    /**
     * VIP users get a tip dialog; others open the VIP screen, which needs the context to be a
     * BaseActivity.
     */
    public static void openVipPage(Context context) {
        if (UserProfileManager.getInstance().getUserInfo().isVip()) {
            Dialogs.showIconTip(context, R.drawable.vip_active, R.string.vip_mark);
        } else {
            ((BaseActivity)context).launchActivityWithTransition(context, VipActivity.class, 2);
        }
    }

    /**
     * Number of bytes the string takes in UTF-8; for example "é" counts as 2, and null or ""
     * counts as 0.
     */
    public static int getUtf8ByteLength(String s) {
        return getByteLength(s, "utf-8");
    }

    public static int getByteLength(String s, String charset) {
        int result = 0;
        // Null and empty strings return 0 without encoding.
        if (s != null && s.length() != 0) {
            try {
                result = s.getBytes(charset).length;
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name is logged and yields 0, the same as an empty string.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends the last known position to the server without a callback, so the outcome is not
     * checked.
     */
    public static void uploadLocation() {
        Location location = BBWinkApp.getLocationService().currentLocation();
        // Does nothing when the location service has no fix yet.
        if (location != null) {
            RequestParams params = new RequestParams();
            // Longitude goes in "lx" and latitude in "ly".
            params.put("lx", location.getLongitude());
            params.put("ly", location.getLatitude());
            ApiClient.getInstance().postWithoutContext("base/update_gps", params, null);
        }
    }

    /**
     * Starts the image cropper from an activity, or from a fragment when activity is null; at
     * least one of them must be non-null.
     */
    public static void cropImage(Activity activity, Fragment fragment, Uri source, ImagePicker.Callback callback) {
        CropImage.ActivityBuilder builder = CropImage.activity(source);
        // isEmptyValue acts as a plain null check here, letting the callback adjust the crop
        // options before launch.
        if (!isEmptyValue(callback)) {
            callback.configure(builder);
        }
        try {
            // The activity takes precedence; the fragment route hands results to the fragment and
            // uses its host activity to launch.
            if (activity != null) {
                builder.start(activity);
            } else {
                builder.start(fragment.getActivity(), fragment);
            }
        } catch (Exception e) {
            // Any failure to start the crop screen becomes a toast instead of a crash.
            ToastUtils.show(R.string.upload_image_inaccessible);
        }
    }

    /**
     * Unblocks the user on the server; on success it shows a toast naming them and closes the
     * calling activity.
     */
    public static void unblockUser(final BaseActivity activity, final String uid, final String nickname) {
        RequestParams params = new RequestParams();
        params.put("block_user_id", uid);
        ApiClient.getInstance().postWithoutContext("base/unblock", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                ToastUtils.show(activity.getResources().getString(R.string.unblock_user_success, nickname));
                activity.finishActivity();
            }

            @Override
            public void onError(JSONObject data) {

            }
        });
    }

    /**
     * Blocks the user on the server; on success it updates local block state, posts TitleHolder
     * with the uid, and deletes any chat with them.
     */
    public static void blockUser(final Context context, final String uid, final String nickname) {
        RequestParams params = new RequestParams();
        params.put("block_user_id", uid);
        ApiClient.getInstance().postWithoutContext("base/block", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                ToastUtils.show(context.getResources().getString(R.string.block_user_success, nickname));
                UserProfileManager.getInstance().blockUser(uid);
                EventBus.getDefault().post(new TitleHolder(uid));
                // Marker2 is posted only when a conversation was actually removed.
                if (ConversationManager.getInstance().hasConversation(uid)) {
                    ConversationManager.getInstance().removeChat(uid, true, true, true);
                    EventBus.getDefault().post(new Marker2());
                }
            }

            @Override
            public void onError(JSONObject data) {

            }
        });
    }

    /**
     * Fetches the latest version info and, when it is newer than the installed version, shows the
     * upgrade dialog.
     */
    public static void checkNewVersion(Context context) {
        RequestParams params = new RequestParams();
        params.put("client", 3);
        ApiClient.getInstance().postWithoutContext("settings/get_version", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                // Any successful reply also marks the app as connected, even if no upgrade is
                // found.
                BBWinkApp.setConnected(true);
                JSONObject version = data.optJSONObject("version");
                // A missing or empty "version" object means there is nothing to compare.
                if (!isEmptyValue(version)) {
                    String current = AppHelper.getAppVersionName(context);
                    String log = version.optString("content");
                    String url = version.optString("url");
                    String newVersion = version.optString("version");
                    String minVersion = version.optString("min_version");
                    if (VersionUtils.isNewerVersion(newVersion, current)) {
                        // The last argument is true when min_version is also newer than the
                        // installed version, so the dialog knows the running build is below the
                        // minimum.
                        AppUpgradeDialog.show(context, newVersion, url, log,
                                VersionUtils.isNewerVersion(minVersion, current));
                    }
                }
            }

            @Override
            public void onError(JSONObject data) {
                // Failure only logs a warning; no dialog or retry follows.
                Log.w("BBWinkApp", "Check new version failed.");
            }
        });
    }

    /**
     * Runs the callback only when notifications are disabled and DateUtils.isWithinDays(7) holds,
     * then records the time under "flags"/"show_notification_tip". The callback must be non-null
     * in that case.
     */
    public static void showNotificationTip(ActionCallback callback) {
        if (!BBWinkApp.getNotificationHelper().areNotificationsEnabled2() && DateUtils.isWithinDays(7)) {
            callback.onAction();
            BBWinkApp.getPreferenceStore().putLong("flags", "show_notification_tip", System.currentTimeMillis());
        }
    }

    /**
     * Inches left over after whole feet, rounded: 170 cm is 66.93 inches, 66.93 % 12 is 6.93,
     * which rounds to 7. It is used with cmToFeet, which gives 5 for 170 cm.
     */
    public static int cmToInchesRemainder(int cm) {
        return (int)Math.round(cm / 2.54 % 12);
    }

    /**
     * Uses the application context, so it works without an activity at hand.
     */
    public static int dpToPx(float dp) {
        return convertDpToPx(BBWinkApp.getAppContext(), dp);
    }

    public static int convertDpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int)(dp * scale + 0.5f);
    }

    /**
     * Sends a "like" action for the user; the callback runs only on success, with the raw
     * response, and must be non-null.
     */
    public static void likeUser(final User user, final JsonCallback callback) {
        RequestParams params = new RequestParams();
        params.put("option", "like");
        params.put("uid", user.getId());
        ApiClient.getInstance().postWithoutContext("search/action", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                callback.onResult(data);
            }

            @Override
            public void onError(JSONObject data) {

            }
        });
    }

    /**
     * Same request as likeUser, for a UserInfo instead of a User.
     */
    public static void likeUserInfo(final UserInfo user, final JsonCallback callback) {
        RequestParams params = new RequestParams();
        params.put("option", "like");
        params.put("uid", user.getId());
        ApiClient.getInstance().postWithoutContext("search/action", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                callback.onResult(data);
            }

            @Override
            public void onError(JSONObject data) {

            }
        });
    }

    /**
     * Treats as empty: null, "" and the literal string "null", any number equal to 0, Boolean
     * false, and empty collections, maps, object arrays, JSONArrays and JSONObjects. Every other
     * value, including a string of spaces, is not empty.
     */
    public static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof String
                && (value.equals("") || value.equals("null"))) {
            return true;
        } else if (value instanceof Number && ((Number) value).doubleValue() == 0) {
            // For example, Integer 0, 0.0 and -0.0 all count as empty here.
            return true;
        } else if (value instanceof Boolean && ((Boolean) value) == false) {
            return true;
        } else if (value instanceof Collection && ((Collection) value).isEmpty()) {
            return true;
        } else if (value instanceof Map && ((Map) value).isEmpty()) {
            return true;
        } else if (value instanceof Object[] && ((Object[]) value).length == 0) {
            return true;
        } else if (value instanceof JSONArray && ((JSONArray) value).length() == 0) {
            return true;
        } else if (value instanceof JSONObject && ((JSONObject) value).length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Sends a flirt to the user through the context-aware request; the callback is optional and
     * runs only on success.
     */
    public static void sendFlirt(Context context, final String userId, final ActionCallback callback) {
        RequestParams params = new RequestParams();
        params.put("to", userId);
        ApiClient.getInstance().postWithContext(context, "link/flirt", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                if (callback != null) {
                    callback.onAction();
                }
            }

            @Override
            public void onError(JSONObject data) {

            }
        });
    }

    /**
     * Follows the user when follow is true ("add") and unfollows otherwise ("delete").
     */
    public static void setFollowState(Context context, final String userId, final boolean follow, final ActionCallback callback) {
        RequestParams params = new RequestParams();
        params.put("to", userId);
        params.put("type", follow ? "add" : "delete");
        ApiClient.getInstance().postWithContext(context, "follow/action", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                // The local passed mark mirrors the follow state, set on follow and cleared on
                // unfollow, and only after the server accepts the change.
                if (follow) {
                    UserProfileManager.getInstance().markPassed(userId);
                } else {
                    UserProfileManager.getInstance().unmarkPassed(userId);
                }
                if (callback != null) {
                    callback.onAction();
                }
            }

            @Override
            public void onError(JSONObject data) {
                Log.e("Common", "Follow user failed:" + userId);
            }
        });
    }

    /**
     * Distances below 0 or above 200 produce an empty string. Values in range are clamped up to at
     * least 1 and printed without decimals, so 0.3 gives "1", 12.6 gives "13" and 200 gives "200".
     */
    public static String formatDistance(double distance) {
        if (distance < 0 || distance > 200) {
            return "";
        } else {
            return distanceFormat.format(Math.max(1, distance));
        }
    }

    /**
     * Caps the display at "99+": 100 and above show "99+", while 99 shows "99".
     */
    public static String formatBadgeCount(int count) {
        return count >= 100 ? "99+" : Integer.valueOf(count).toString();
    }

    /**
     * Returns the installed versionName, or "" when it is null, empty or cannot be read.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // A null or empty versionName is turned into "" so callers never get null.
            if (versionName != null && versionName.length() > 0)
            {
                return versionName;
            }
            return "";
        }
        catch (Exception e)
        {
            Log.e("VersionInfo", "Exception", e);
        }
        // Reached only after an exception, when versionName still holds its initial "".
        return versionName;
    }

    /**
     * Unboxes with 0 standing in for null.
     */
    public static long longOrZero(Long value) {
        return value != null ? value.longValue() : 0;
    }

    public static int intOrZero(Integer value) {
        return value != null ? value.intValue() : 0;
    }

    /**
     * Opens the system notification settings for this app in a new task. Android O and later take
     * the package under the android.provider.extra.APP_PACKAGE key; older versions use
     * "app_package" and "app_uid" extras.
     */
    public static void openNotificationSettings(Activity activity) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens the given settings action for this app. Android O and later pass the app as a
     * "package:" data URI; older versions pass "app_package" and "app_uid" extras.
     */
    public static void openAppSettings(Activity activity, String action) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(action);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        } else {
            intent.setAction(action);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens the given store address, or the app's default store page when market is empty, in any
     * app that can view it.
     */
    public static void openAppStore(Context context, String market) {
        if (AppHelper.isEmptyValue(market)) {
            market = "https://play.google.com/store/apps/details?id=com.altavel.dating.bbw.wink";
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(market));
            context.startActivity(intent);
        } catch (Exception e) {
            // No app can handle the address, so a toast is shown instead.
            ToastUtils.show("Can not find any app market!");
        }
    }

    public static boolean isValidEmail(String email) {
        return AppHelper.getUtf8ByteLength(email) > 6 && email.matches("^[\\w\\-\\.]+@[\\w\\-\\.]+(\\.\\w+)+$");
    }

    /**
     * Only a stored 1, written by markFirstUsageDone, hides the first-usage flow.
     */
    public static boolean shouldShowFirstUsage() {
        return BBWinkApp.getPreferenceStore().getInt("first_usage", "value") != 1;
    }

    public static boolean shouldShowToMap() {
        return BBWinkApp.getPreferenceStore().getInt("to_map", "value") != 1;
    }

    /**
     * Whole feet, truncated: 170 cm is 66.93 inches, and 66.93 / 12 = 5.58, which becomes 5.
     */
    public static int cmToFeet(int cm) {
        return (int)(cm / 2.54 / 12);
    }

    /**
     * Inverse of the feet and inches split, truncated: 5 ft 7 in is 67 inches times 2.54 = 170.18,
     * which becomes 170.
     */
    public static int feetInchesToCm(int feet, int inches) {
        return (int)((12 * feet + inches) * 2.54);
    }
}
