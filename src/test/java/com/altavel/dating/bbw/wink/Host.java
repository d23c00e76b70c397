package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.SplashActivity;
import com.altavel.dating.bbw.wink.presentation.view.input.SmartTextInputLayout;
import com.altavel.dating.bbw.wink.tool.PasswordHasher;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import standin.Standins;
import standin.backend.BackendServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * What the Android host does in the job tests: starts the launcher, starts the activities the app asks for, and
 * runs the main looper while the app waits on its servers. {@link #closeAll()} ends every activity it started.
 */
public final class Host {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** The launcher's start: SplashActivity from MAIN/LAUNCHER, then the screen it routes to after its delay. */
    public static Activity launch() {
        Activity splash = start(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        idle(2000);
        return next(splash);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    /** The next screen that {@code from} asked the host to start (runtime permission prompts aside), or null. */
    public static Intent startedIntent(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Starts the screen that {@code from} asked for. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent intent = startedIntent(from);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        try {
            return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and its clock) for ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until none of the app's requests is in flight and their answers have run, so none arrives late. */
    public static void settle() {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) ApiClient.getInstance().getAsyncClient().getThreadPool();
        waitUntil("the app's requests answered", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        idle(0);
    }

    /** Runs the main looper until the condition holds, while the app's requests are answered off it. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the link span of a TextView that covers the given words. */
    public static void tapLink(TextView view, String words) {
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(words);
        ClickableSpan[] spans = text.getSpans(at, at + words.length(), ClickableSpan.class);
        if (spans.length == 0) fail("no link on " + words);
        spans[0].onClick(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a backend path as the app does (form POST, X-TOKEN when given) and returns the JSON answer. */
    public static JSONObject api(String token, String path, String... keyValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(Standins.backend().baseUrl() + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (token != null) c.setRequestProperty("X-TOKEN", token);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Another member, signed up at the backend as the app signs up (hashed password); returns its token. */
    public static String member(String email, String password, int gender, String nickname) {
        JSONObject r = api(null, "base/sign_up", "email", email, "password", PasswordHasher.hash(password),
                "nickname", nickname, "gender", String.valueOf(gender), "birthday", "1990-05-01");
        assertTrue(r.toString(), r.has("token"));
        return r.optString("token");
    }

    /** The member's user id (the chat login's localpart), as base/refresh gives it. */
    public static String uid(String token) {
        return api(token, "base/refresh").optJSONObject("user").optString("uid");
    }

    /** Another member's chat client, logged in to the chat stand-in as the app logs in (Smack, hashed password). */
    public static org.jivesoftware.smack.tcp.XMPPTCPConnection chat(String token, String password) {
        try {
            org.jivesoftware.smack.tcp.XMPPTCPConnection c = new org.jivesoftware.smack.tcp.XMPPTCPConnection(
                    org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration.builder()
                            .setXmppDomain("im.host.example").setHost("127.0.0.1").setPort(Standins.chat().port())
                            .setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.required)
                            .setResource("other").build());
            c.connect().login(uid(token), PasswordHasher.hash(password));
            return c;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The other member sends a text chat message to uid, built as the app builds it (ConversationManager.sendMessage). */
    public static void say(org.jivesoftware.smack.tcp.XMPPTCPConnection from, String uid, String body) {
        try {
            org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(
                    org.jxmpp.jid.impl.JidCreate.from(uid + "@im.host.example"), org.jivesoftware.smack.packet.Message.Type.chat);
            m.setBody(body);
            org.jivesoftware.smack.packet.DefaultExtensionElement ext =
                    new org.jivesoftware.smack.packet.DefaultExtensionElement("ext-info", "");
            ext.setValue("msg_type", "1");
            ext.setValue("unlock", "1");
            m.addExtension(ext);
            from.sendStanza(m);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The laid-out row of a RecyclerView whose TextView textId starts with text, or null. */
    public static View row(androidx.recyclerview.widget.RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().startsWith(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** A member signs in through Welcome and LoginActivity and lands on Home. */
    public static HomeActivity signIn(String email, String password) {
        Activity welcome = launch();
        click(welcome, R.id.welcome_agree_icon);
        click(welcome, R.id.welcome_sign_in);
        Activity login = next(welcome);
        ((SmartTextInputLayout) login.findViewById(R.id.login_email_layout)).setInputText(email);
        ((SmartTextInputLayout) login.findViewById(R.id.login_password_layout)).setInputText(password);
        click(login, R.id.login_button);
        return (HomeActivity) awaitNext(login, "sign-in");
    }

    /** A finger drag down (dy > 0: pull to refresh) or up (dy < 0: pull to load more) across a view. */
    public static void pull(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 8, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The member holds a paid VIP subscription at the backend for a day. */
    public static void vip(String email) {
        BackendServer server = Standins.backend();
        synchronized (server) {
            server.account(email).vipUntil = System.currentTimeMillis() / 1000 + 86400;
        }
    }

    /** The device has a location fix at (latitude, longitude) and the app holds the location permission. */
    public static void locate(double latitude, double longitude) {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fix(latitude, longitude);
    }

    /** The device's GPS has a fix at (latitude, longitude). */
    public static void fix(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Taps Home's bottom tab at index (0 quick match, 1 select, 2 chat, 3 links, 4 me). */
    public static void tab(HomeActivity home, int index) {
        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(index).select();
        idle(0);
    }

    /** The host answers what {@code from} started for a result (a system picker, say) with resultCode and data. */
    public static void answer(Activity from, Intent started, int resultCode, Intent data) {
        shadowOf(from).receiveResult(started, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** {@code child} has finished: the host hands its result to {@code parent}, which started it for a result. */
    public static void returnResult(Activity child, Activity parent) {
        answer(parent, child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Runs the looper until {@code from} asks for another screen (permission prompts aside), then starts it. */
    public static Activity awaitNext(Activity from, String what) {
        waitUntil(what, () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            if (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                shadowOf(from).getNextStartedActivity();
                return false;
            }
            return i != null;
        });
        return next(from);
    }

    /** The user has allowed these runtime permissions. */
    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The message of the app's alert (Dialogs) over the activity, or null when none shows. */
    public static String alert(Activity activity) {
        TextView tip = activity.findViewById(R.id.alert_dialog_tip);
        return tip == null ? null : tip.getText().toString();
    }

    /** The laid-out row of a list that shows the text (in any TextView), once it is there; the app's clock runs meanwhile. */
    public static View row(androidx.recyclerview.widget.RecyclerView list, String text) {
        View[] row = new View[1];
        waitUntil("a row showing " + text, () -> {
            idle(20);
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                if (shows(list.getChildAt(i), text)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (!(v instanceof android.view.ViewGroup)) return false;
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The screens over {@code activity} have finished: the host brings it back to the front (pause, resume). */
    public static void back(Activity activity) {
        for (ActivityController<?> c : started) {
            if (c.get() == activity) c.pause().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user opens an intent (a notification's): a running single-task/top screen of its class gets onNewIntent, else it starts. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            for (ActivityController<?> c : started) {
                if (c.get().getClass() == cls && !c.get().isFinishing() && mode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE) {
                    ((ActivityController<Activity>) c).newIntent(intent);
                    return c.get();
                }
            }
            return start(cls, intent);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user allows what the activity's pending runtime permission request asks for, answered as the host answers. */
    public static void allowPermissions(Activity activity) {
        String[] names = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(names);
        answerPermissions(activity, names, PackageManager.PERMISSION_GRANTED);
    }

    /** The user refuses that request; after "don't ask again" the host gives the same answer without asking. */
    public static void refusePermissions(Activity activity) {
        answerPermissions(activity, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                PackageManager.PERMISSION_DENIED);
    }

    private static void answerPermissions(Activity activity, String[] names, int result) {
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(names),
                Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the app
            }
        }
        started.clear();
    }

    private Host() {
    }
}
