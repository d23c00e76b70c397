/*
 * Checks reply threading on a moment's comment page. Ann posts a moment and Bob comments on it
 * through the API. Ann then opens the page by moment id and waits for Bob's comment and the
 * author's delete menu item. She replies through the comment's reply link and then sends a plain
 * comment. The comments read back from the server show which of the two carries "at_user".
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.BlogCommentActivity;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.view.EmojiKeyboard;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Reply threading on a moment's page opened by id, which gives its author the delete menu: "@nick:" is taken off and sent as "at", and only the one comment is a reply. */
@RunWith(StandinRunner.class)
public class CommentReplyTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void replyThenPlainComment() {
        String ann = Host.member("reply.ann@example.com", "secretrp", 1, "ReplyAnn");
        String bob = Host.member("reply.bob@example.com", "secretrp", 2, "ReplyBob");
        // The id taken from the post reply is the one the page is opened with below.
        String momentId = Host.api(ann, "moment/post", "content", "Beach day").optString("moment_id");
        Host.api(bob, "comment/post", "moment_id", momentId, "content", "Which beach?");
        HomeActivity home = Host.signIn("reply.ann@example.com", "secretrp");
        BlogCommentActivity page = Host.start(BlogCommentActivity.class,
                new Intent(home, BlogCommentActivity.class).putExtra("moment_id", momentId));
        RecyclerView comments = page.findViewById(R.id.moment_comment_list);
        // One child means Bob's comment has been loaded and drawn.
        Host.waitUntil("comments", () -> comments.getChildCount() == 1);
        Toolbar toolbar = page.findViewById(R.id.main_toolbar);
        // The delete item appears only once the page knows the signed-in user is the author, so it
        // also shows the page has finished loading.
        Host.waitUntil("the author's menu", () -> toolbar.getMenu().findItem(R.id.action_delete) != null);
        EmojiKeyboard keyboard = page.findViewById(R.id.moment_comment_emoji_bar);

        comments.getChildAt(0).findViewById(R.id.moment_comment_reply_link).performClick();
        Host.idle(300);
        // The reply link fills the input with "@" plus the nickname and ": ", which the next check
        // expects to be stripped.
        assertEquals("@ReplyBob: ", keyboard.getEtChat().getText().toString());
        // append keeps the prefix in the input, so the sent text still begins with "@ReplyBob: ".
        keyboard.getEtChat().append("The north one");
        Host.click(page, R.id.message_send_button);
        Host.waitUntil("reply", () -> newest(ann, momentId).optString("content").equals("The north one"));
        // With the prefix stripped from the content, the reply target travels only in at_user.
        assertEquals("ReplyBob", newest(ann, momentId).optJSONObject("at_user").optString("nickname"));
        assertEquals("ReplyBob:", replyName(comments));

        // This append starts from an empty input, so the input must have been cleared after the
        // first send; otherwise the content check below would fail.
        keyboard.getEtChat().append("Bring a towel");
        Host.click(page, R.id.message_send_button);
        Host.waitUntil("comment", () -> newest(ann, momentId).optString("content").equals("Bring a towel"));
        // No at_user on the second comment shows the reply target was used for one send only.
        assertFalse(newest(ann, momentId).has("at_user"));
        // The newest comment sits at index 0, and its reply name view is GONE because it has no
        // reply target.
        assertEquals(View.GONE, comments.getChildAt(0).findViewById(R.id.moment_comment_reply_name).getVisibility());
    }

    private static String replyName(RecyclerView comments) {
        // The pause lets the list redraw after the send before its top row is read.
        Host.idle(1000);
        return ((TextView) comments.getChildAt(0).findViewById(R.id.moment_comment_reply_name)).getText().toString();
    }

    private static JSONObject newest(String token, String momentId) {
        // Index 0 of the server's comment list is treated as the most recent comment.
        return MyMomentsTest.comments(token, momentId).optJSONObject(0);
    }
}
