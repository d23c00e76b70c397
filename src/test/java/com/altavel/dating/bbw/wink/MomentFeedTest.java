/*
 * Three members post moments, two of them with coordinates, and Bob comments on Ann's moment. Ann
 * is then placed close to Bob's point and signed in. The test attaches MomentTabsFragment to
 * Home's content itself, follows Bob from the New list and narrows that list through the tab's
 * popup menu. It then checks the Followed tab, opens the replies inbox, answers Bob and clears the
 * inbox. texts, row and scrollTo scroll a list row by row, because only rows that are laid out
 * have view holders.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.fragment.MomentTabsFragment;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Standins;

/**
 * The moments feed. Nothing in the app starts MomentTabsFragment, so it is hosted here in Home's content as a
 * fragment of Home: New (follow an author), Nearby, Followed, then the replies inbox, a reply and clearing it.
 */
@RunWith(StandinRunner.class)
public class MomentFeedTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void browseFollowAndAnswerReplies() {
        String ann = Host.member("j29.ann@example.com", "secret29", 1, "Ann29");
        String bob = Host.member("j29.bob@example.com", "secret29", 2, "Bob29");
        String carol = Host.member("j29.carol@example.com", "secret29", 1, "Carol29");
        // Ann's moment id is kept for Bob's comment and for reading the comments at the end.
        String annMoment = Host.api(ann, "moment/post", "content", "Ann29 at the harbour").optString("moment_id");
        // lx and ly carry longitude then latitude, matching the order reversed in Host.locate
        // below. Bob's point lies near Ann's location; Carol's lies far from it.
        Host.api(bob, "moment/post", "content", "Bob29 on the bridge", "lx", "151.2100", "ly", "-33.8500");
        Host.api(carol, "moment/post", "content", "Carol29 by the river", "lx", "-0.1276", "ly", "51.5072");
        // Bob's comment is the single reply expected later in Ann's inbox.
        Host.api(bob, "comment/post", "moment_id", annMoment, "content", "Lovely view");
        Host.locate(-33.8688, 151.2093);

        HomeActivity home = Host.signIn("j29.ann@example.com", "secret29");
        MomentTabsFragment feed = new MomentTabsFragment();
        // commitNow attaches the fragment at once, so its view exists for the lookups that follow.
        home.getSupportFragmentManager().beginTransaction().add(R.id.home_content, feed).commitNow();
        Host.idle(200);
        RecyclerView newList = feed.requireView().findViewById(R.id.moment_frame).findViewById(R.id.moment_list);
        // Carol's distant moment appearing shows that the New list is not yet narrowed by
        // distance.
        Host.waitUntil("new moments", () -> texts(newList).contains("Carol29 by the river"));
        RecyclerView.ViewHolder bobRow = row(newList, "Bob29 on the bridge");
        bobRow.itemView.findViewById(R.id.follow_button).performClick();
        // The follow is checked at the backend: Ann's followed feed must hold exactly one moment,
        // Bob's.
        Host.waitUntil("followed", () -> followed(ann).length() == 1);

        TabLayout tabs = feed.requireView().findViewById(R.id.moment_toolbar_tabs);
        tabs.getTabAt(0).getCustomView().findViewById(R.id.moment_tab_label).performClick();
        // Tapping the first tab's label opens a popup; the type list is read from the
        // application's most recent popup window.
        ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popmenu_moment_type_list);
        // Item 3 is the choice that keeps only nearby moments, as the next two checks show:
        // Carol's moment leaves and Bob's stays.
        types.performItemClick(null, 3, 3);
        Host.waitUntil("nearby moments", () -> !texts(newList).contains("Carol29 by the river"));
        assertTrue(texts(newList).contains("Bob29 on the bridge"));

        tabs.getTabAt(1).select();
        Host.idle(200);
        // Both lists use the id moment_list, so the Followed list is reached as the second child
        // of moment_frame.
        RecyclerView followedList = ((ViewGroup) feed.requireView().findViewById(R.id.moment_frame)).getChildAt(1)
                .findViewById(R.id.moment_list);
        Host.waitUntil("followed moments", () -> texts(followedList).contains("Bob29 on the bridge"));
        // Ann follows only Bob, so his is the only moment.
        assertEquals(1, texts(followedList).size());

        Host.click(home, R.id.moment_comment_msg_link);
        Activity inbox = Host.next(home);
        Host.idle(200);
        RecyclerView replies = inbox.findViewById(R.id.comment_reply_list);
        Host.waitUntil("replies", () -> replies.getChildCount() == 1);
        Host.waitUntil("moment badge cleared", () -> {
            synchronized (Standins.backend()) {
                return Standins.backend().account("j29.ann@example.com").badge.get("moment") == 0;
            }
        });
        replies.getChildAt(0).findViewById(R.id.reply_button).performClick();
        Activity reply = Host.next(inbox);
        ((EditText) reply.findViewById(R.id.profile_edit_about_input)).setText("Thanks Bob");
        // The send menu item posts the reply; the reply screen finishing is taken as the sign that
        // sending is done.
        shadowOf(reply).clickMenuItem(R.id.action_send);
        Host.waitUntil("reply sent", reply::isFinishing);
        JSONObject sent = Host.api(ann, "comment/list", "moment_id", annMoment).optJSONArray("comments").optJSONObject(0);
        assertEquals("Thanks Bob", sent.optString("content"));
        // The reply is addressed to Bob, so at_user names him.
        assertEquals("Bob29", sent.optJSONObject("at_user").optString("nickname"));

        // Clearing must empty both the inbox list and the backend's message list.
        shadowOf(inbox).clickMenuItem(R.id.action_clear);
        Host.waitUntil("cleared", () -> replies.getAdapter().getItemCount() == 0);
        assertEquals(0, Host.api(ann, "moment/msg_list").optJSONArray("msg").length());
    }

    private static JSONArray followed(String token) {
        return Host.api(token, "moment/list", "type", "followed").optJSONArray("moments");
    }

    /** The texts of every row of a moment list, scrolled through as a user would. */
    private static List<String> texts(RecyclerView list) {
        // Each position is scrolled into view before it is read. A row whose holder is still null,
        // or that has no moment_content, is skipped, so the result can be shorter than the item
        // count.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = scrollTo(list, i);
            TextView text = h == null ? null : h.itemView.findViewById(R.id.moment_content);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, String text) {
        int at = texts(list).indexOf(text);
        // Fails with the missing text in the message.
        assertTrue(text + " not listed", at >= 0);
        return scrollTo(list, at);
    }

    private static RecyclerView.ViewHolder scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Lets the scroll lay the row out before its holder is looked up; without this the lookup
        // can come back null.
        Host.idle(0);
        return list.findViewHolderForAdapterPosition(position);
    }
}
