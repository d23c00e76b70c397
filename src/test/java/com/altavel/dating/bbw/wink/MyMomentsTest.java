/*
 * Exercises the owner's side of a moment from My moments. Setup goes through the API before
 * sign-in: Ann's moment gets one like and one comment from Bob, so the screen starts with both.
 * The test then works the UI and checks each step against the server: like and unlike counted
 * through MomentLikeTest.likes, and a reply, a follow, a comment deletion and the moment's
 * deletion read back through the comments helper or the API. The comments helper returns the
 * moment's comments newest first, which is the order the index checks rely on.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.view.EmojiKeyboard;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** My moment from Me → My moments: like and unlike, reply to a comment, follow a liker, delete a comment and the moment. */
@RunWith(StandinRunner.class)
public class MyMomentsTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void useMyMoment() {
        String ann = Host.member("j28.ann@example.com", "secret28", 1, "Ann28");
        String bob = Host.member("j28.bob@example.com", "secret28", 2, "Bob28");
        // The backend uid is needed later to list Ann's moments through the API.
        String annId = Standins.backend().account("j28.ann@example.com").uid;
        // Every later call and check refers to this moment_id, taken from the post response.
        String momentId = Host.api(ann, "moment/post", "content", "Picnic today").optString("moment_id");
        Host.api(bob, "moment/like", "moment_id", momentId);
        Host.api(bob, "comment/post", "moment_id", momentId, "content", "Looks fun");

        HomeActivity home = Host.signIn("j28.ann@example.com", "secret28");
        Host.tab(home, 4);
        Host.click(home, R.id.account_my_moments_frame);
        Activity mine = Host.next(home);
        Host.idle(200);
        RecyclerView moments = mine.findViewById(R.id.moment_list);
        // Waits for the row to be bound with its like action, since that view is clicked right
        // after.
        Host.waitUntil("my moment", () -> moments.getChildCount() == 1
                && moments.getChildAt(0).findViewById(R.id.moment_like_action) != null);
        // The same row is used for both taps, so the second tap undoes the first.
        View row = moments.getChildAt(0);
        row.findViewById(R.id.moment_like_action).performClick();
        Host.idle(500);
        // Bob's like plus Ann's gives 2; the second tap brings it back to 1.
        Host.waitUntil("liked", () -> MomentLikeTest.likes(ann, momentId) == 2);
        row.findViewById(R.id.moment_like_action).performClick();
        Host.waitUntil("unliked", () -> MomentLikeTest.likes(ann, momentId) == 1);

        row.findViewById(R.id.moment_comment_action).performClick();
        Activity detail = Host.next(mine);
        RecyclerView comments = detail.findViewById(R.id.moment_comment_list);
        // Only Bob's comment exists at this point.
        Host.waitUntil("comments", () -> comments.getChildCount() == 1);
        // The reply link on Bob's comment sets whom the text typed into the emoji bar's input
        // answers.
        comments.getChildAt(0).findViewById(R.id.moment_comment_reply_link).performClick();
        ((EmojiKeyboard) detail.findViewById(R.id.moment_comment_emoji_bar)).getEtChat().append("Come along!");
        Host.click(detail, R.id.message_send_button);
        Host.waitUntil("reply", () -> comments(ann, momentId).length() == 2);
        // The reply is newest, at index 0, and its at_user is Bob, which shows the reply link took
        // effect.
        assertEquals("Bob28", comments(ann, momentId).optJSONObject(0).optJSONObject("at_user").optString("nickname"));
        assertEquals("Come along!", comments(ann, momentId).optJSONObject(0).optString("content"));

        Host.click(detail, R.id.moment_comment_tab_likes);
        RecyclerView likers = detail.findViewById(R.id.moment_liker_list);
        // Ann has unliked, so Bob is the only liker.
        Host.waitUntil("likers", () -> likers.getChildCount() == 1);
        likers.getChildAt(0).findViewById(R.id.moment_liker_follow_button).performClick();
        Host.waitUntil("followed", () -> Host.api(ann, "moment/like_list", "moment_id", momentId)
                .optJSONArray("items").optJSONObject(0).optInt("is_followed") == 1);

        Host.click(detail, R.id.moment_comment_tab_comments);
        // In the UI, position 1 is Bob's original comment, below the reply; scrolling and idling
        // let its holder bind before the long click.
        comments.scrollToPosition(1);
        Host.idle(1000);
        comments.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Host.click(detail, R.id.delete_options_delete);
        Host.waitUntil("comment deleted", () -> comments(ann, momentId).length() == 1);
        // Only the reply remains, which shows Bob's comment was the one deleted.
        assertEquals("Come along!", comments(ann, momentId).optJSONObject(0).optString("content"));

        // Deleting from the menu needs the confirm dialog; on success the detail screen finishes.
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        Host.click(detail, R.id.alert_dialog_ok);
        Host.waitUntil("moment deleted", detail::isFinishing);
        Host.returnResult(detail, mine);
        assertEquals(0, Host.api(ann, "moment/user", "query_uid", annId).optJSONArray("moments").length());
        // The result handed back to My moments empties its adapter as well as the server list.
        assertEquals(0, moments.getAdapter().getItemCount());
    }

    /**
     * Reads the moment's comments from the server with the given token, newest first.
     */
    static JSONArray comments(String token, String momentId) {
        return Host.api(token, "comment/list", "moment_id", momentId).optJSONArray("comments");
    }
}
