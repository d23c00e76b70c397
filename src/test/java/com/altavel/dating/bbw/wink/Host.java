package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.SplashActivity;
import com.altavel.dating.bbw.wink.presentation.view.input.SmartTextInputLayout;
import com.altavel.dating.bbw.wink.tool.PasswordHasher;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Standins;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    /** A member signs in through Welcome and LoginActivity and lands on Home. */
    public static HomeActivity signIn(String email, String password) {
        Activity welcome = launch();
        click(welcome, R.id.welcome_agree_icon);
        click(welcome, R.id.welcome_sign_in);
        Activity login = next(welcome);
        ((SmartTextInputLayout) login.findViewById(R.id.login_email_layout)).setInputText(email);
        ((SmartTextInputLayout) login.findViewById(R.id.login_password_layout)).setInputText(password);
        click(login, R.id.login_button);
        waitUntil("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        return (HomeActivity) next(login);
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
