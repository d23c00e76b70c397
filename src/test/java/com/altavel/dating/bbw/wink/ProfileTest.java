/*
 * Walks through another member's profile opened from the top Nearby card: a like that completes a
 * match, a kiss, a chat, and a downward swipe that closes the panel. Bob is placed at the same
 * coordinates as Ann's device and has already liked her, so he is her top card and her like is
 * mutual.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.ChatActivity;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.view.card.CardQueueView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** Someone's profile from a Nearby card: like (mutual: the match dialog), kiss, chat, swipe down to close. */
@RunWith(StandinRunner.class)
public class ProfileTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void profileFromCard() {
        String bob = Host.member("j12.bob@example.com", "secret12", 2, "Bobby");
        Host.member("j12.ann@example.com", "secret12", 1, "Annie");
        // The server takes longitude as lx and latitude as ly, while Host.locate takes latitude
        // first; both name the same point.
        Host.api(bob, "base/update_gps", "lx", "-71.0101", "ly", "42.3601");
        Host.api(bob, "search/action", "option", "like", "uid", Standins.backend().account("j12.ann@example.com").uid);
        Host.locate(42.3601, -71.0101);

        HomeActivity home = Host.signIn("j12.ann@example.com", "secret12");
        CardQueueView cards = home.findViewById(R.id.quick_match_card_view);
        Host.waitUntil("cards", () -> cards.getTopCard() != null);
        cards.getTopCard().findViewById(R.id.card_info_frame).performClick();
        Activity panel = Host.next(home);
        TextView age = panel.findViewById(R.id.user_details_age);
        Host.waitUntil("profile", () -> age.getText().length() > 0);
        assertEquals("Bobby", ((TextView) panel.findViewById(R.id.user_details_nickname)).getText().toString());

        Host.click(panel, R.id.user_details_like_btn);
        // Because Bob liked Ann beforehand, her like is a match and the match dialog names him.
        Host.waitUntil("match dialog", () -> panel.findViewById(R.id.quickmatch_success_tip) != null);
        assertTrue(((TextView) panel.findViewById(R.id.quickmatch_success_tip)).getText().toString().contains("Bobby"));

        Host.click(panel, R.id.user_details_kiss_btn);
        // The kiss is checked on the server by Ann's nickname appearing in Bob's flirt list.
        Host.waitUntil("kiss", () -> Host.api(bob, "link/flirt_list").toString().contains("Annie"));

        Host.click(panel, R.id.user_details_chat_btn);
        assertEquals(ChatActivity.class.getName(), Host.startedIntent(panel).getComponent().getClassName());

        View drag = panel.findViewById(R.id.drag_layout);
        long t = SystemClock.uptimeMillis();
        // A drag from y 100 down to y 500, 400 pixels in all, must finish the panel.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 500},
                {MotionEvent.ACTION_UP, 500}}) {
            drag.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        assertTrue(panel.isFinishing());
    }
}
