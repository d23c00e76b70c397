/*
 * Builds two mutual likes for one member, Qia's first and Ria's second, then opens the match list
 * from Home's heart. It checks the list order, that both the backend counter and the app's own
 * badge reach zero, and what a tap on a row and a tap on its action button start.
 */
package com.altavel.dating.bbw.wink;

import static com.altavel.dating.bbw.wink.NearbyCardsTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.ChatActivity;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.MatchListActivity;
import com.altavel.dating.bbw.wink.presentation.activity.UserPanelActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The heart on Home opens my matches, newest first, clears the match badge; a tap opens the profile, the action a chat. */
@RunWith(StandinRunner.class)
public class MatchListTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void matchesListedBadgeClearedProfileAndChat() {
        String me = Host.member("j14.me@example.com", "secret12", 2, "Sam");
        // Each pair of likes, hers and then Sam's, makes one match; the loop order makes Ria's
        // match the newer one.
        for (String name : new String[] {"Qia", "Ria"}) {
            String her = Host.member("j14." + name + "@example.com", "secret12", 1, name);
            Host.api(her, "search/action", "option", "like", "uid", uid("j14.me@example.com"));
            Host.api(me, "search/action", "option", "like", "uid", uid("j14." + name + "@example.com"));
        }
        // Two matches, so the counter reads 2 before the list is opened.
        assertEquals(2, LinksTest.badge(me, "match"));
        HomeActivity home = Host.signIn("j14.me@example.com", "secret12");
        Host.click(home, R.id.quickmatch_toolbar_like);
        Activity matches = Host.next(home);
        assertEquals(MatchListActivity.class, matches.getClass());
        RecyclerView list = matches.findViewById(R.id.record_list);
        Host.waitUntil("matches", () -> list.getAdapter().getItemCount() == 2);
        assertTrue(GalleryTest.name(list, 0, R.id.track_item_profile_info).startsWith("Ria"));
        assertTrue(GalleryTest.name(list, 1, R.id.track_item_profile_info).startsWith("Qia"));
        Host.waitUntil("badge", () -> LinksTest.badge(me, "match") == 0);
        // The app's in-memory badge in UserProfileManager must be reset too, not only the backend
        // counter.
        assertEquals(0, UserProfileManager.getInstance().getBadge().getNewMatchCount());

        SelectTest.item(list, 0).performClick();
        Intent profile = Host.startedIntent(matches);
        assertEquals(UserPanelActivity.class.getName(), profile.getComponent().getClassName());
        // Row 0 is Ria, so the profile intent must carry her uid in its "uid" extra.
        assertEquals(uid("j14.ria@example.com"), profile.getStringExtra("uid"));
        // The row's action button, unlike the row itself, opens a chat.
        SelectTest.item(list, 0).findViewById(R.id.track_item_action).performClick();
        assertEquals(ChatActivity.class.getName(), Host.startedIntent(matches).getComponent().getClassName());
    }
}
