/*
 * Builds a small group of members around one point, signs in a VIP there and drives every control
 * of the card filter, then checks which cards the next search returns. The static helpers touchAge
 * and pick are shared with other tests, and pick finds list rows either by label or by index. Each
 * filter change ends with Done, a pause and a wait on the card queue.
 */
package com.altavel.dating.bbw.wink;

import static com.altavel.dating.bbw.wink.NearbyCardsTest.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.LocActivity;
import com.altavel.dating.bbw.wink.presentation.activity.ParamSelectorActivity;
import com.altavel.dating.bbw.wink.presentation.view.card.CardQueueView;
import com.altavel.dating.bbw.wink.presentation.view.card.UserCardView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A VIP sets an age range, an ethnicity (ParamSelectorActivity), a city (LocActivity, country → state →
 * city from the bundled database) and Women in the filter; Done saves it and the next card search returns only who
 * fits. Reopened, the filter shows Women; Men then finds only men, and All both.
 */
@RunWith(StandinRunner.class)
public class SearchFilterTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    /** Taps the age slider where it shows {@code age}. */
    static void touchAge(View bar, int age) {
        // touchAge maps ages 18 to 99 linearly onto the track between two 10dp insets. With a
        // width of 1000px and density 1, thumb is 10 and age 40 lands at 10 + 980 × 22 / 81 ≈
        // 276.2. Age 18 gives x = 10 and age 99 gives x = 990.
        float thumb = 10 * bar.getResources().getDisplayMetrics().density;
        float x = thumb + (bar.getWidth() - 2 * thumb) * (age - 18) / 81f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x, 10 ms apart, make a tap rather than a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** Picks the list row that shows {@code name} (or the row at that index when name is a number). */
    static void pick(Activity activity, int listId, String name) {
        // The idle lets the list fill its adapter before any rows are read.
        Host.idle(10);
        ListView list = activity.findViewById(listId);
        // A name made only of digits is taken as the row index, and then the search loop never
        // runs; otherwise at stays -1 until a row matches.
        int at = name.matches("\\d+") ? Integer.parseInt(name) : -1;
        for (int i = 0; at < 0 && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // LocationNode rows are compared by their name field and other items by equals on the
            // item itself. The loop stops at the first match because at becomes non-negative.
            at = name.equals(item instanceof LocationNode ? ((LocationNode) item).name : item) ? i : -1;
        }
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        Host.idle(10);
    }

    @Test
    public void filterIsSavedAndSent() {
        // Each row holds a key, nickname, birthday, ethnicity value and city value. Only Ivy has
        // the same birthday, ethnicity and city as Max. Joy differs in city, Kim in birthday and
        // Liv in ethnicity, so one setting each is expected to filter them out.
        String[][] members = {{"ivy", "Ivy", "1975-06-01", "3", "48101"}, {"joy", "Joy", "1975-06-01", "3", "48019"},
                {"kim", "Kim", "1995-06-01", "3", "48101"}, {"liv", "Liv", "1975-06-01", "7", "48101"}};
        for (String[] m : members) {
            String token = near("j09." + m[0] + "@example.com", m[1], 64.14, -21.94);
            Host.api(token, "base/profile", "birthday", m[2], "ethnicity", m[3], "country", "230", "state", "3919", "city", m[4]);
        }
        String max = Host.member("j09.max@example.com", "secret12", 2, "Max");
        // lx takes the second coordinate and ly the first, which puts Max on the same point that
        // near() gave the others.
        Host.api(max, "base/update_gps", "lx", "-21.94", "ly", "64.14");
        Host.api(max, "base/profile", "birthday", "1975-06-01", "ethnicity", "3", "country", "230", "state", "3919", "city", "48101");
        Host.member("j09.me@example.com", "secret12", 2, "Ned");
        Host.vip("j09.me@example.com");
        // The device location is set next to the members' point before sign-in, so the first card
        // search already finds them.
        Host.locate(64.14, -21.95);
        HomeActivity home = Host.signIn("j09.me@example.com", "secret12");
        CardQueueView cards = home.findViewById(R.id.quick_match_card_view);
        Host.waitUntil("cards", () -> cards.getTopCard() != null);
        Host.settle();

        Host.click(home, R.id.quickmatch_toolbar_filter);
        View ages = home.findViewById(R.id.search_filter_age_seekbar);
        touchAge(ages, 40);
        touchAge(ages, 75);
        assertEquals("40-75", ((TextView) home.findViewById(R.id.search_filter_age_range_text)).getText().toString());

        Host.click(home, R.id.search_filter_ethnicity);
        Activity selector = Host.next(home);
        assertEquals(ParamSelectorActivity.class, selector.getClass());
        pick(selector, R.id.param_selector_list, "Hispanic / Latino");
        Host.returnResult(selector, home);
        assertEquals("Hispanic / Latino", ((TextView) home.findViewById(R.id.search_filter_ethnicity_text)).getText().toString());

        Host.click(home, R.id.choose_loc);
        Activity places = Host.next(home);
        assertEquals(LocActivity.class, places.getClass());
        pick(places, R.id.fragment_location_list, "United States");
        pick(places, R.id.fragment_location_list, "California");
        pick(places, R.id.fragment_location_list, "San Francisco");
        Host.returnResult(places, home);
        assertEquals("San Francisco - California - United States",
                ((TextView) home.findViewById(R.id.search_filter_location_text)).getText().toString());

        Host.click(home, R.id.search_filter_gender_female);
        Host.click(home, R.id.search_filter_done_button);
        Host.idle(300);
        Host.waitUntil("filtered cards", () -> cards.getTopCard() != null && cards.getVisibility() == View.VISIBLE);
        assertEquals("Ivy", cards.getTopCard().getContent().getNickname());
        // A single child in the queue means no other nearby member passed the filter.
        assertEquals(1, cards.getChildCount());
        Host.settle();

        Host.click(home, R.id.quickmatch_toolbar_filter);
        // The reopened filter marks the saved gender with white text on the female button.
        assertEquals(Color.WHITE, ((TextView) home.findViewById(R.id.search_filter_gender_female)).getCurrentTextColor());
        Host.click(home, R.id.search_filter_gender_male);
        Host.click(home, R.id.search_filter_done_button);
        Host.idle(300);
        Host.waitUntil("men only", () -> cards.getTopCard() != null && "Max".equals(cards.getTopCard().getContent().getNickname()));
        assertEquals(1, cards.getChildCount());
        Host.settle();

        Host.click(home, R.id.quickmatch_toolbar_filter);
        Host.click(home, R.id.search_filter_gender_all);
        Host.click(home, R.id.search_filter_done_button);
        Host.idle(300);
        Host.waitUntil("all genders", () -> cards.getChildCount() == 2 && cards.getVisibility() == View.VISIBLE);
        String shown = ((UserCardView) cards.getChildAt(0)).getContent().getNickname()
                + ((UserCardView) cards.getChildAt(1)).getContent().getNickname();
        // The order of the cards is not fixed, so both concatenations are accepted; the message
        // shows what was found.
        assertTrue(shown, shown.equals("IvyMax") || shown.equals("MaxIvy"));
    }
}
