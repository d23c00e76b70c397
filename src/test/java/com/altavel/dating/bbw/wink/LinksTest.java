/*
 * Seeds the backend with one VIP and four other members whose visit, flirt and like reach the VIP,
 * then signs the VIP in and walks the Links tabs. After each tab it waits for the matching backend
 * counter to reach zero. list waits for a tab's list to show an expected first row, and badge
 * reads a counter; MatchListTest reuses badge.
 */
package com.altavel.dating.bbw.wink;

import static com.altavel.dating.bbw.wink.GalleryTest.shown;
import static com.altavel.dating.bbw.wink.NearbyCardsTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.fragment.LikerListFragment;
import com.altavel.dating.bbw.wink.fragment.TrackListFragment;
import com.altavel.dating.bbw.wink.presentation.activity.ChatActivity;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * For a VIP, Links shows who visited, liked ("Liked me") and flirted, and "My likes", clearing each badge (and
 * Home's Links badge); a like back on "Liked me" matches and leads to chat.
 */
@RunWith(StandinRunner.class)
public class LinksTest {
    @After
    public void tearDown() {
        // JUnit runs this after every test, even a failed one, so the next test does not start
        // with this one's screens still open.
        Host.closeAll();
    }

    /** The list of the track tab shown under {@code parent}, once it holds {@code name} first. */
    static RecyclerView list(Fragment parent, String name) {
        // Gives the selected tab time to attach its child fragment before shown looks it up.
        Host.idle(200);
        RecyclerView list = shown(parent.getChildFragmentManager(), TrackListFragment.class).getView().findViewById(R.id.record_list);
        // A list that is empty or still shows older rows is not returned; for example, list(links,
        // "Sia") returns only once Sia, the visitor, is the first row.
        Host.waitUntil(name, () -> list.getAdapter().getItemCount() > 0
                && GalleryTest.name(list, 0, R.id.track_item_profile_info).startsWith(name));
        return list;
    }

    /** The member's unread counter at the backend. */
    static int badge(String token, String counter) {
        // optInt yields 0 when the counter key is absent from the badge object, so a missing
        // counter reads as cleared.
        return Host.api(token, "base/refresh").optJSONObject("user").optJSONObject("badge").optInt(counter);
    }

    @Test
    public void visitorsLikesFlirtsAndLikeBack() {
        String me = Host.member("j15.me@example.com", "secret12", 2, "Vic");
        Host.vip("j15.me@example.com");
        String myUid = uid("j15.me@example.com");
        // Sia's intro, Tia's flirt and Uma's like, each aimed at Vic's uid, are what the three
        // counters checked below should count.
        Host.api(Host.member("j15.sia@example.com", "secret12", 1, "Sia"), "base/intro", "check_user_id", myUid);
        Host.api(Host.member("j15.tia@example.com", "secret12", 1, "Tia"), "link/flirt", "to", myUid);
        Host.api(Host.member("j15.uma@example.com", "secret12", 1, "Uma"), "search/action", "option", "like", "uid", myUid);
        Host.member("j15.vea@example.com", "secret12", 1, "Vea");
        // Vic likes Vea, but Vea never likes back, so Vea should appear only on "My likes".
        Host.api(me, "search/action", "option", "like", "uid", uid("j15.vea@example.com"));

        // Checking the counters before sign-in shows that their later drop to zero comes from
        // opening the tabs.
        assertTrue(badge(me, "viewedme") > 0 && badge(me, "likeme") > 0 && badge(me, "flirt") > 0);
        HomeActivity home = Host.signIn("j15.me@example.com", "secret12");
        Host.idle(2000);
        TabLayout homeTabs = home.findViewById(R.id.home_foot_tabs);
        // Tab 3 of Home's footer is Links; its indicator should be visible now and gone once all
        // three counters are cleared.
        View linksBadge = homeTabs.getTabAt(3).getCustomView().findViewById(R.id.home_foot_tab_icon_indicator);
        assertEquals(View.VISIBLE, linksBadge.getVisibility());
        homeTabs.getTabAt(3).select();
        Fragment links = home.currentFragment();
        list(links, "Sia");
        // The visitors tab is the one shown on opening Links, and viewing it should zero viewedme.
        Host.waitUntil("visitor badge", () -> badge(me, "viewedme") == 0);

        TabLayout linkTabs = links.getView().findViewById(R.id.links_tabs);
        linkTabs.getTabAt(1).select();
        Host.idle(200);
        LikerListFragment likes = shown(links.getChildFragmentManager(), LikerListFragment.class);
        RecyclerView likedMe = list(likes, "Uma");
        Host.waitUntil("like badge", () -> badge(me, "likeme") == 0);
        // Uma already liked Vic, so liking her back completes a match and brings up the match
        // dialog.
        SelectTest.item(likedMe, 0).findViewById(R.id.track_item_action).performClick();
        Host.waitUntil("match dialog", () -> home.findViewById(R.id.match_success_send_message) != null);
        home.findViewById(R.id.match_success_send_message).performClick();
        assertEquals(ChatActivity.class.getName(), Host.startedIntent(home).getComponent().getClassName());
        assertEquals(uid("j15.uma@example.com"), Host.api(me, "base/play_history", "type", "1")
                .optJSONArray("items").optJSONObject(0).optString("uid"));

        ((TabLayout) likes.getView().findViewById(R.id.connections_tabs)).getTabAt(1).select();
        // Uma, liked back just now, is expected above Vea, who was liked during setup.
        RecyclerView mine = list(likes, "Uma");
        assertTrue(GalleryTest.name(mine, 1, R.id.track_item_profile_info).startsWith("Vea"));

        linkTabs.getTabAt(2).select();
        list(links, "Tia");
        Host.waitUntil("flirt badge", () -> badge(me, "flirt") == 0);
        Host.waitUntil("Home's Links badge", () -> linksBadge.getVisibility() == View.GONE);
        // Vic is a VIP, so the flirt tab keeps its no-VIP tip hidden.
        assertEquals(View.GONE, shown(links.getChildFragmentManager(), TrackListFragment.class).getView()
                .findViewById(R.id.track_list_no_vip_tip).getVisibility());
    }
}
