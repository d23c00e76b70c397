/*
 * Lazily built singleton holding the signed-in user's profile and related per-user state: search
 * filters, blocked, passed and matched users, notification settings and the daily match-play
 * counter. Passed ids and friends live only in memory; the rest is read from and written to
 * BBWinkApp's preference store. Many methods read the userInfo field directly, so getUserInfo or
 * setUserInfo must run first; BBWinkApp.initUserData does this at start-up before loading filters
 * and blocked users.
 */
package com.altavel.dating.bbw.wink;

import com.altavel.dating.bbw.wink.model.Badge;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.model.NotificationSetting;
import com.altavel.dating.bbw.wink.model.SearchFilter;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
public class UserProfileManager {
    private static UserProfileManager instance;

    private UserInfo userInfo;
    private Badge badge;
    /**
     * Null until loadBlockedUsers runs, and blockUser uses it without a check.
     */
    private HashSet<String> blockedIds;
    private Map<String, SearchFilter> searchFilters = new HashMap<>();
    private NotificationSetting notificationSetting;
    private boolean tutorialShown = false;
    private HashSet<Friend> friends = new HashSet<>();
    /**
     * Memory only: cleared by clearCachedData and never written to preferences.
     */
    private HashSet<String> passedIds = new HashSet<>();
    private boolean notificationsEnabled = true;
    private boolean pickingMedia = false;

    public static UserProfileManager getInstance() {
        if (instance == null) {
            instance = new UserProfileManager();
        }
        return instance;
    }

    public void saveProfileCompletionDate() {
        BBWinkApp.getPreferenceStore().putLong("profile_completion", "date", System.currentTimeMillis());
    }

    public void saveSearchFilter(String filterType, SearchFilter searchFilter) {
        // The key joins filter type and user id, e.g. "search_preference-42", so each account
        // keeps its own filters both in memory and in preferences.
        String key = filterType + "-" + userInfo.getId();
        searchFilters.put(key, searchFilter);
        BBWinkApp.getPreferenceStore().putMap(key, searchFilter.toMap());
    }

    public void blockUser(String userId) {
        // HashSet.add returns false for an id already present, so a duplicate block writes
        // nothing; the entry under "blocked" is what loadBlockedUsers reads back.
        if (blockedIds.add(userId)) {
            BBWinkApp.getPreferenceStore().putString("blocked", userId, "true");
        }
    }

    public void markPassed(String userId) {
        passedIds.add(userId);
    }

    public void incrementMatchPlayCount() {
        // The key joins the user id and today's formatted date, so each day starts a new counter;
        // getRemainingMatchPlays and hasReachedPlayLimit read the same key.
        String currentDate = DateTimeUtils.isoDateFormat.format(new Date());
        int matchPlayCount = BBWinkApp.getPreferenceStore().getInt("match_play_limit", userInfo.getId() + currentDate);
        matchPlayCount++;
        BBWinkApp.getPreferenceStore().putInt("match_play_limit", userInfo.getId() + currentDate, matchPlayCount);
    }

    public void markMatchedUser(String userId) {
        BBWinkApp.getPreferenceStore().putInt("match_users", userId, 1);
    }

    public void clearCachedData() {
        // userInfo is emptied in place rather than set to null, so getUserInfo keeps returning
        // this object instead of reloading from preferences. Blocked ids and the boolean flags are
        // left untouched.
        userInfo.clear();
        if (badge != null) {
            badge.clear();
        }
        friends.clear();
        passedIds.clear();
        searchFilters.clear();
        if (notificationSetting != null) {
            notificationSetting.clear();
        }
    }

    /**
     * A fresh Badge is created on first use; nothing is loaded from preferences.
     */
    public Badge getBadge() {
        if (badge == null) {
            badge = new Badge();
        }
        return badge;
    }

    /**
     * Allowance is 100, plus 50 when the profile was completed today, minus today's count: 30
     * plays with completion today leaves 100 + 50 - 30 = 120. The result goes negative once the
     * count passes the allowance, and VIP status is not considered here.
     */
    public int getRemainingMatchPlays() {
        String currentDate = DateTimeUtils.isoDateFormat.format(new Date());
        int matchPlayCount = BBWinkApp.getPreferenceStore().getInt("match_play_limit", userInfo.getId() + currentDate);

        return 100 + (isProfileCompletedToday() ? 50 : 0) - matchPlayCount;
    }

    public HashSet<Friend> getFriends() {
        return friends;
    }

    /**
     * Built from the "notification_setting" map whenever AppHelper.isEmptyValue reports the cached
     * object empty, then reused.
     */
    public NotificationSetting getNotificationSetting() {
        if (AppHelper.isEmptyValue(notificationSetting)) {
            notificationSetting = new NotificationSetting();
            notificationSetting.initData(BBWinkApp.getPreferenceStore().getMap("notification_setting"));
        }
        return notificationSetting;
    }

    /**
     * Loaded once from the "profile" preference map through ProfileHelper; later calls return the
     * cached object.
     */
    public UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = new UserInfo();
            Map<String, Object> userValue = BBWinkApp.getPreferenceStore().getMap("profile");
            ProfileHelper.populateFromMap(userInfo, userValue);
        }
        return userInfo;
    }

    /**
     * Filters are cached per key after the first load. For non-VIP users the cached filter is
     * stripped on every call, with clearManForNoVip when gender is not 1 and clearForNoVip when it
     * is; for VIP users a distance of 0 is replaced with 100.
     */
    public SearchFilter getSearchFilter(String filterType) {
        String key = filterType + "-" + userInfo.getId();
        if (!searchFilters.containsKey(key)) {
            SearchFilter searchFilter = new SearchFilter();
            searchFilter.initData(BBWinkApp.getPreferenceStore().getMap(key));
            searchFilters.put(key, searchFilter);
        }
        SearchFilter searchFilter = searchFilters.get(key);
        if (!userInfo.isVip() && searchFilter != null) {
            if (UserProfileManager.getInstance().getUserInfo().getGender() != 1) {
                searchFilter.clearManForNoVip();
            }
            else {
                searchFilter.clearForNoVip();
            }
        }
        else if (searchFilter != null && searchFilter.getDistance() == 0) {
            searchFilter.setDistance(100);
        }
        return searchFilter;
    }

    public void loadSearchPreferences() {
        getSearchFilter("search_preference");
        getSearchFilter("filter_preference");
    }

    /**
     * addAll merges rather than replaces, so a second call keeps earlier ids; only the keys of the
     * "blocked" map are used, whatever their values.
     */
    public void loadBlockedUsers() {
        if (blockedIds == null) {
            blockedIds = new HashSet<>();
        }

        Map<String, ?> blockedMap = BBWinkApp.getPreferenceStore().getMap("blocked");
        blockedIds.addAll(blockedMap.keySet());
    }

    /**
     * markMatchedUser stores 1, so any other stored value counts as not matched.
     */
    public boolean isMatchedUser(String userId) {
        return BBWinkApp.getPreferenceStore().getInt("match_users", userId) == 1;
    }

    public boolean isPassed(String userId) {
        return passedIds.contains(userId);
    }

    /**
     * VIP users never reach the limit. Otherwise, with a count of 100 and no completion today, 100
     * >= 100 holds and play is blocked, while a completion today raises the bar to 150.
     */
    public boolean hasReachedPlayLimit() {
        String currentDate = DateTimeUtils.isoDateFormat.format(new Date());
        int matchPlayCount = BBWinkApp.getPreferenceStore().getInt("match_play_limit", userInfo.getId() + currentDate);

        // Completing the profile today grants 50 extra plays
        return !userInfo.isVip() && matchPlayCount >= 100 +
                (isProfileCompletedToday() ? 50 : 0);
    }

    public String getHistoryMark(String userId) {
        return BBWinkApp.getPreferenceStore().getString("history_mark", userId);
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * Compares today's formatted date with the string saved by saveProfileDoneTime, so a
     * completion recorded on an earlier day fails the match.
     */
    public boolean isProfileCompletedToday() {
        String doneTime = BBWinkApp.getPreferenceStore().getString("profile_completion", "done_time");
        String currentDate = DateTimeUtils.isoDateFormat.format(new Date());
        return currentDate.equals(doneTime);
    }

    /**
     * Reads the millisecond timestamp from saveProfileCompletionDate, a separate entry from
     * done_time, and lets DateTimeUtils.isSameDay compare it with now.
     */
    public boolean isProfileCompletionRecent() {
        long millis = BBWinkApp.getPreferenceStore().getLong("profile_completion", "date");
        return DateTimeUtils.isSameDay(new Date(), new Date(millis));
    }

    public void unmarkPassed(String userId) {
        passedIds.remove(userId);
    }

    /**
     * Replaces the cached profile and persists it through ProfileHelper.saveProfile.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        ProfileHelper.saveProfile(userInfo);
    }

    public void setTutorialShown(boolean tutorialShown) {
        this.tutorialShown = tutorialShown;
    }

    /**
     * Set while the user is away in the camera or gallery to pick a chat photo.
     */
    public void setPickingMedia(boolean pickingMedia) {
        this.pickingMedia = pickingMedia;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public void saveProfileDoneTime() {
        String currentDate = DateTimeUtils.isoDateFormat.format(new Date());
        BBWinkApp.getPreferenceStore().putString("profile_completion", "done_time", currentDate);
    }
}
