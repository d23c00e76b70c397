/*
 * Application subclass that builds the app-wide services once in onCreate and exposes them through
 * static getters, so any code can reach them without a Context. It also listens to VpnChecker: on
 * connect it starts the chat service and on disconnect stops it, each only while an auth token is
 * stored. Foreground and connection state live in static flags with plain setters, the foreground
 * one written by BBWLifecycleObserver. Every getter returns null until onCreate has run.
 */
package com.altavel.dating.bbw.wink;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.libraries.places.api.Places;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.altavel.dating.bbw.wink.billing.BillingManager;
import com.altavel.dating.bbw.wink.cache.ChatDatabase;
import com.altavel.dating.bbw.wink.chat.ArchiveManager;
import com.altavel.dating.bbw.wink.chat.ChatService;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.o.LocationService;
import com.altavel.dating.bbw.wink.network.VpnChecker;
import com.altavel.dating.bbw.wink.notification.NotificationHelper;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.altavel.dating.bbw.wink.tool.PreferenceStore2;

public class BBWinkApp extends Application implements VpnChecker.SocketListener {
    private static Context appContext;
    private static BBWinkApp instance;
    private static PreferenceStore2 preferenceStore;
    private static LocationService locationService;
    private static ChatDatabase chatDatabase;
    private static NotificationHelper notificationHelper;
    private static ArchiveManager chatHistory;
    private static ChatService imService;
    private static SessionManager sessionManager;
    private static FirebaseAnalytics analytics;
    private static BillingManager vipManager;
    private static HttpProxyCacheServer proxyCache;
    private static ProfileQuestionQueue profileQuestions;
    private static DeviceIdProvider deviceIdProvider;
    private static ReviewManager reviewManager;
    private static boolean connected;
    private static boolean foreground;

    public static String lastStatus = "";
    public static String lastMessage = "";
    public static boolean showingWelcome = false;
    public static boolean loggingEnabled = true;

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static BillingManager getVipManager() {
        return vipManager;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ChatDatabase getChatDatabase() {
        return chatDatabase;
    }

    public static DeviceIdProvider getDeviceIdProvider() {
        return deviceIdProvider;
    }

    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static ChatService getImService() {
        return imService;
    }

    public static BBWinkApp getInstance() {
        return instance;
    }

    public static LocationService getLocationService() {
        return locationService;
    }

    public static ArchiveManager getChatHistory() {
        return chatHistory;
    }

    public static NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    public static ProfileQuestionQueue getProfileQuestions() {
        return profileQuestions;
    }

    public static HttpProxyCacheServer getProxyCache() {
        return proxyCache;
    }

    public static PreferenceStore2 getPreferenceStore() {
        return preferenceStore;
    }

    /**
     * Attaching to the process lifecycle makes the observer's callbacks fire for the whole app; it
     * runs late in onCreate, after the preference store exists, because onForeground reads the
     * token through it.
     */
    private void registerLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new BBWLifecycleObserver());
    }

    private void initReviewManager() {
        reviewManager = ReviewManagerFactory.create(appContext);
    }

    /**
     * Warms UserProfileManager's caches in a needed order: loadSearchPreferences builds filter
     * keys from the user id that getUserInfo loads, and loadBlockedUsers creates the blocked-id
     * set that blockUser relies on.
     */
    private void initUserData() {
        UserProfileManager.getInstance().getUserInfo();
        UserProfileManager.getInstance().getBadge();
        UserProfileManager.getInstance().loadSearchPreferences();
        UserProfileManager.getInstance().getNotificationSetting();
        UserProfileManager.getInstance().loadBlockedUsers();
    }

    public static boolean isForeground() {
        return foreground;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setForeground(boolean foregroundValue) {
        foreground = foregroundValue;
    }

    public static void setConnected(boolean connectedValue) {
        connected = connectedValue;
    }

    /**
     * Called by VpnChecker after onCreate registers this object; start2 is skipped while logged
     * out, so the chat service only runs for a session.
     */
    @Override
    public void onConnected() {
        if (!AppHelper.isEmptyValue(AuthTokenStore.getToken())) {
            Log.i("BBWinkApp", "Starting message service.");
            imService.start2();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Mirror of onConnected; stop is likewise skipped when no token is stored.
     */
    @Override
    public void onDisconnected() {
        if (!AppHelper.isEmptyValue(AuthTokenStore.getToken())) {
            Log.i("BBWinkApp", "Stopping message service.");
            imService.stop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();

        sessionManager = new SessionManager(appContext);
        preferenceStore = new PreferenceStore2(appContext);
        locationService = new LocationService(appContext);
        // Created before this object registers with VpnChecker, since onConnected and
        // onDisconnected call it with no null check.
        imService = new ChatService();
        chatHistory = new ArchiveManager(appContext);
        notificationHelper = new NotificationHelper(appContext);
        VpnChecker.init(appContext);
        // From here on, connection changes reach onConnected and onDisconnected for the life of
        // the process.
        VpnChecker.getInstance().addListener(this);

        LogUtils.init(appContext);

        chatDatabase = new ChatDatabase(appContext);
        chatDatabase.openOrCreate();

        proxyCache = createProxyCache(appContext);
        profileQuestions = new ProfileQuestionQueue();
        deviceIdProvider = new DeviceIdProvider(appContext);
        vipManager = new BillingManager(appContext);

        // The check skips setup when the Places SDK is already initialized in this process.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
        }

        FirebaseApp.initializeApp(this);
        analytics = FirebaseAnalytics.getInstance(this);
        ImageLoaderHelper.init2(appContext);
        // Runs after the preference store is built because UserProfileManager reads profile,
        // filter and blocked-user data from it.
        initUserData();
        registerLifecycleObserver();
        initReviewManager();
    }

    /**
     * Android calls onTerminate only in emulated process environments, so this cleanup does not
     * run when a process is killed on a device.
     */
    @Override
    public void onTerminate() {
        chatHistory.stop();
        imService.stop();
        super.onTerminate();
    }

    /**
     * Builds the media caching proxy from the videocache library, capped at 100 * 1024 * 1024 =
     * 104,857,600 bytes (100 MiB) on disk.
     */
    public HttpProxyCacheServer createProxyCache(Context context) {
        return new HttpProxyCacheServer.Builder(context)
                .maxCacheSize(100 * 1024 * 1024)
                .build();
    }
}
