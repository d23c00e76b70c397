/*
 * Creates three members, boosts one and signs in as a fourth, then works through the Select tab:
 * ordering, pull-to-refresh, the gender filter, opening a profile and the boost purchase screen.
 * Boosts are written straight into the account records of the Standins backend. Rows are read
 * through GalleryTest.name, which the name helper wraps.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.BuyBoostActivity;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.UserPanelActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;
import standin.backend.BackendServer;

/**
 * Select lists boosted members first (with the boost mark), a pull refreshes it, the gender filter narrows
 * it, a tap opens the profile and the boost button opens BuyBoostActivity.
 */
@RunWith(StandinRunner.class)
public class SelectTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    static void boost(String email, long days) {
        BackendServer server = Standins.backend();
        // boostUntil is in seconds, so 300 days adds 300 × 86400 = 25,920,000 to the current epoch
        // second. The write holds the server's monitor, so it cannot interleave with other code
        // that locks the same object.
        synchronized (server) {
            server.account(email).boostUntil = System.currentTimeMillis() / 1000 + days * 86400;
        }
    }

    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // findViewByPosition returns only rows that are laid out, so the list is scrolled and
        // given time to lay out first.
        Host.idle(10);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String name(RecyclerView list, int position) {
        return GalleryTest.name(list, position, R.id.quick_search_result_profile_info);
    }

    @Test
    public void boostedFirstRefreshGenderProfileAndBoost() {
        Host.member("j11.mia@example.com", "secret12", 1, "Mia");
        Host.member("j11.nia@example.com", "secret12", 1, "Nia");
        Host.member("j11.oto@example.com", "secret12", 2, "Oto");
        boost("j11.mia@example.com", 300);
        Host.member("j11.me@example.com", "secret12", 2, "Pat");
        HomeActivity home = Host.signIn("j11.me@example.com", "secret12");
        Host.tab(home, 1);
        Host.idle(200);
        View select = home.currentFragment().getView();
        RecyclerView list = select.findViewById(R.id.select_list);
        // The test waits for more than three rows instead of an exact count, because the backend
        // lives outside each class's sandbox and may also list other accounts. Names are checked
        // by prefix because a row's text holds more than the nickname.
        Host.waitUntil("members", () -> list.getAdapter().getItemCount() > 3);
        assertTrue(name(list, 0).startsWith("Mia"));
        assertEquals(View.VISIBLE, item(list, 0).findViewById(R.id.quick_search_boost_icon).getVisibility());

        boost("j11.nia@example.com", 400);
        list.scrollToPosition(0);
        Host.idle(10);
        Host.pull(select.findViewById(R.id.select_layout), 400);
        // Nia's boost now ends later than Mia's, and after the pull she is expected at the top.
        Host.waitUntil("refresh", () -> name(list, 0).startsWith("Nia"));

        select.findViewById(R.id.quickmatch_toolbar_filter).performClick();
        Host.click(home, R.id.select_gender_male);
        Host.click(home, R.id.select_gender_filter_done);
        Host.waitUntil("men", () -> list.getAdapter().getItemCount() > 0 && name(list, 0) != null);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // After filtering, each row must be someone other than Mia and Nia, the two members
            // created with 1 as the third argument.
            assertTrue(!name(list, i).startsWith("Mia") && !name(list, i).startsWith("Nia"));
        }

        item(list, 0).findViewById(R.id.quick_search_result_avatar).performClick();
        Intent profile = Host.startedIntent(home);
        assertEquals(UserPanelActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getStringExtra("nickname"), name(list, 0).startsWith(profile.getStringExtra("nickname")));
        select.findViewById(R.id.select_boost_btn).performClick();
        assertEquals(BuyBoostActivity.class.getName(), Host.startedIntent(home).getComponent().getClassName());
    }
}
