package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.altavel.dating.bbw.wink.model.SearchFilter;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.view.card.CardQueueView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The location prompt, refused and then allowed from the settings, then the nearby cards after the first-use guide: a like by the card's heart that matches
 * (match dialog, Home's buzz), a flirt from the dialog, a pass by swipe that brings the card a load-more found, a
 * pass by the card's X, and the empty state once the server has no one left. A saved age filter keeps the stack to this test's members.
 */
@RunWith(StandinRunner.class)
public class NearbyCardsTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    static String near(String email, String nickname, double lat, double lng) {
        String token = Host.member(email, "secret12", 1, nickname);
        Host.api(token, "base/update_gps", "lx", String.valueOf(lng), "ly", String.valueOf(lat));
        return token;
    }

    /** One of this test's members: near, and born in 1940, so that a saved filter of 85 to 99 keeps to them. */
    private static String elder(String email, String nickname, double lat, double lng) {
        String token = near(email, nickname, lat, lng);
        Host.api(token, "base/profile", "birthday", "1940-01-01");
        return token;
    }

    /** Saves the member's card filter as these ages, which keeps out the members of other tests on the shared backend. */
    static void keepToAges(String email, int minAge, int maxAge) {
        SearchFilter filter = new SearchFilter();
        filter.setMinAge(minAge);
        filter.setMaxAge(maxAge);
        BBWinkApp.getPreferenceStore().putMap("search_preference-" + uid(email), filter.toMap());
    }

    static String uid(String email) {
        return Standins.backend().account(email).uid;
    }

    /** A horizontal drag across the card stack by dx pixels. */
    static void drag(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
        Host.idle(400);
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle(400);
    }

    @Test
    public void likeMatchesAndFlirtsThenSwipePasses() {
        Host.member("j07.me@example.com", "secret12", 2, "Jay");
        keepToAges("j07.me@example.com", 85, 99);
        String ann = elder("j07.ann@example.com", "Ann", 61.2180, -149.9000);
        elder("j07.bea@example.com", "Bea", 61.2200, -149.9000);
        Host.api(ann, "search/action", "option", "like", "uid", uid("j07.me@example.com"));
        Host.fix(61.2181, -149.9003);

        HomeActivity home = Host.signIn("j07.me@example.com", "secret12");
        // loopj shares one HttpContext between its threads, so two requests at once may fail ("Connection has been
        // shut down"); a swipe sends its action and a load-more together, so here they go one at a time, in order.
        ApiClient.getInstance().getAsyncClient().setThreadPool(
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()));
        Host.allowPermissions(home);
        Host.click(home, R.id.alert_dialog_ok);
        // Refused at first, also silently as after "don't ask again": the screen offers the settings, and from there
        // the prompt comes back.
        Host.refusePermissions(home);
        Host.waitUntil("the way to the settings", () -> home.findViewById(R.id.quick_match_try_again) != null);
        Host.click(home, R.id.quick_match_try_again);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Host.startedIntent(home).getAction());
        Host.back(home);
        Host.click(home, R.id.alert_dialog_ok);
        Host.allowPermissions(home);
        CardQueueView cards = home.findViewById(R.id.quick_match_card_view);
        Host.waitUntil("cards", () -> cards.getTopCard() != null && cards.getVisibility() == View.VISIBLE);
        assertEquals("Ann", cards.getTopCard().getContent().getNickname());
        Host.idle(400);
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_guide).getVisibility());

        cards.getTopCard().getLikeButton().performClick();
        Host.waitUntil("match dialog", () -> home.findViewById(R.id.match_success_flirt) != null);
        assertEquals(300, shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        home.findViewById(R.id.match_success_flirt).performClick();
        Host.waitUntil("flirt", () -> Host.api(ann, "link/flirt_list", "type", "fav").optJSONArray("items").length() == 1);

        // A load-more asked before Cat joins is answered first, or it rightly finds no one new once Bea is gone.
        Host.settle();
        elder("j07.cat@example.com", "Cat", 61.2190, -149.9000);
        assertEquals("Bea", cards.getTopCard().getContent().getNickname());
        drag(cards, -cards.getWidth() / 2f);
        Host.waitUntil("a card from the load-more", () -> cards.getTopCard() != null && "Cat".equals(cards.getTopCard().getContent().getNickname()));
        cards.getTopCard().getUnLikeButton().performClick();
        Host.waitUntil("no one left", () -> home.findViewById(R.id.quick_match_try_again) != null);
        JSONArray matches = Host.api(AuthTokenStore.getToken(), "base/play_history", "type", "1").optJSONArray("items");
        assertEquals(uid("j07.ann@example.com"), matches.optJSONObject(0).optString("uid"));
        JSONArray likes = Host.api(AuthTokenStore.getToken(), "base/play_history", "type", "2").optJSONArray("items");
        assertEquals(1, likes.length());
        assertTrue(Host.api(AuthTokenStore.getToken(), "search/play", "type", "1", "lx", "-149.9003", "ly", "61.2181")
                .optJSONArray("match").toString().indexOf("Bea") < 0);
    }}
