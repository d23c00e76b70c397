package com.altavel.dating.bbw.wink;

import static com.altavel.dating.bbw.wink.NearbyCardsTest.drag;
import static com.altavel.dating.bbw.wink.NearbyCardsTest.keepToAges;
import static com.altavel.dating.bbw.wink.NearbyCardsTest.near;
import static com.altavel.dating.bbw.wink.NearbyCardsTest.tap;
import static com.altavel.dating.bbw.wink.NearbyCardsTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.altavel.dating.bbw.wink.data.TextHolder;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;
import com.altavel.dating.bbw.wink.presentation.view.card.CardQueueView;
import com.altavel.dating.bbw.wink.tool.DateTimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;

/**
 * The rules of the nearby cards: a drag within a quarter of the width springs back, beyond it right likes (Home's daily
 * like animation) and left passes; for a non-VIP the countdown at 10 likes left and the daily like limit (passes
 * stay free, also after a like from the profile screen was held back); an empty stack shows the no-result screen. A saved age filter keeps the stack to this test's members.
 */
@RunWith(StandinRunner.class)
public class CardRulesTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    private static String top(CardQueueView cards) {
        return cards.getTopCard() == null ? null : cards.getTopCard().getContent().getNickname();
    }

    @Test
    public void swipeThresholdsLimitAndEmptyStack() {
        Host.member("j07r.me@example.com", "secret12", 2, "Rex");
        String[] names = {"Fay", "Gia", "Hal"};
        for (int i = 0; i < 3; i++) {
            String token = near("j07r." + names[i] + "@example.com", names[i], -41.29, 174.78 + i / 100.0);
            Host.api(token, "base/profile", "birthday", "1950-01-01");
        }
        keepToAges("j07r.me@example.com", 70, 84);
        String me = uid("j07r.me@example.com");
        Host.locate(-41.29, 174.77);

        HomeActivity home = Host.signIn("j07r.me@example.com", "secret12");
        CardQueueView cards = home.findViewById(R.id.quick_match_card_view);
        Host.waitUntil("cards", () -> "Fay".equals(top(cards)));

        drag(cards, cards.getWidth() / 5f);
        assertEquals("Fay", top(cards));
        assertEquals(0, cards.getTopCard().getTranslationX(), 0.1);

        String playKey = me + DateTimeUtils.isoDateFormat.format(new Date());
        BBWinkApp.getPreferenceStore().putInt("match_play_limit", playKey, 89);
        drag(cards, cards.getWidth() / 3f);
        Host.waitUntil("like", () -> Host.api(AuthTokenStore.getToken(), "base/play_history", "type", "2")
                .optJSONArray("items").length() == 1);
        assertEquals("10 likes left", ((TextView) home.findViewById(R.id.quick_match_like_countdown)).getText().toString());
        assertEquals(DateTimeUtils.isoDateFormat.format(new Date()),
                BBWinkApp.getPreferenceStore().getString("flags", "animation_day"));

        BBWinkApp.getPreferenceStore().putInt("match_play_limit", playKey, 100);
        tap(home.findViewById(R.id.quick_match_like));
        assertEquals(VipActivity.class.getName(), Host.startedIntent(home).getComponent().getClassName());
        assertEquals("Gia", top(cards));
        // a like from the top card's profile screen is held back by the limit the same way
        EventBus.getDefault().post(new TextHolder("like"));
        Host.idle(900);
        assertEquals("Gia", top(cards));

        drag(cards, -cards.getWidth() / 3f);
        tap(home.findViewById(R.id.quick_match_pass));
        Host.waitUntil("no result", () -> home.findViewById(R.id.match_play_no_result_title) != null);
        assertNull(top(cards));
        JSONArray liked = Host.api(AuthTokenStore.getToken(), "base/play_history", "type", "2").optJSONArray("items");
        assertEquals(uid("j07r.fay@example.com"), liked.optJSONObject(0).optString("uid"));
        // the pass after the held-back like reached the server, so Gia is not offered again
        Host.settle();
        assertFalse(Host.api(AuthTokenStore.getToken(), "search/play", "type", "1").toString()
                .contains(uid("j07r.gia@example.com")));
        assertNotNull(home.findViewById(R.id.quick_match_try_again));
    }
}
