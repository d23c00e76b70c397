/*
 * Checks the Chat tab's list against three sources: its rows, the local chat database and the chat
 * server. Alice is matched with Bob and Carol through mutual likes, and both send to her from
 * their own connections. The test checks each row's last message and unread badge through shown().
 * It then runs search, read all, clear and delete in order. After each action it checks the rows,
 * the database and the server. A listener on Carol's connection records the delete notice the app
 * sends her.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Standins;

import java.util.concurrent.atomic.AtomicBoolean;

/** The Chat tab's conversations, their last messages and unread counts; search, read all, clear, delete. */
@RunWith(StandinRunner.class)
public class ChatListTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void manageConversations() {
        String aliceToken = Host.member("j17.alice@example.com", "secret12", 2, "Alice");
        String bobToken = Host.member("j17.bob@example.com", "secret12", 1, "Bob");
        String carolToken = Host.member("j17.carol@example.com", "secret12", 1, "Carol");
        String alice = Host.uid(aliceToken), bob = Host.uid(bobToken), carol = Host.uid(carolToken);
        // Each pair likes in both directions, which makes the match that puts both of them in
        // Alice's chat list.
        for (String other : new String[] {bobToken, carolToken}) {
            Host.api(aliceToken, "search/action", "uid", Host.uid(other), "option", "like");
            Host.api(other, "search/action", "uid", alice, "option", "like");
        }
        XMPPTCPConnection bobChat = Host.chat(bobToken, "secret12"), carolChat = Host.chat(carolToken, "secret12");
        AtomicBoolean deleted = new AtomicBoolean();
        // The filter accepts only NORMAL-type messages carrying a "delete" element in the
        // urn:xmpp:property namespace; the flag is checked after Carol's conversation is deleted.
        carolChat.addAsyncStanzaListener(s -> deleted.set(true),
                s -> MessageTypeFilter.NORMAL.accept(s) && s.hasExtension("delete", "urn:xmpp:property"));

        HomeActivity home = Host.signIn("j17.alice@example.com", "secret12");
        Host.tab(home, 2);
        RecyclerView list = home.findViewById(R.id.contact_list);
        // Messages are sent only once both rows exist, so they update existing conversations.
        Host.waitUntil("both matches listed", () -> row(list, "Bob") != null && row(list, "Carol") != null);
        Host.say(bobChat, alice, "b1");
        // The test waits for "b1 1" before sending b2, so the count has reached 1 before the
        // second message; "b2 2" then shows both were counted.
        Host.waitUntil("Bob's first", () -> "b1 1".equals(shown(list, "Bob")));
        Host.say(bobChat, alice, "b2");
        Host.say(carolChat, alice, "c1");
        Host.waitUntil("last messages and unread counts", () -> "b2 2".equals(shown(list, "Bob")) && "c1 1".equals(shown(list, "Carol")));

        Host.click(home, R.id.search_ed);
        EditText search = home.findViewById(R.id.contact_search_input);
        search.setText("Car");
        // The search runs on the IME search action, not on each keystroke, so the text is set
        // first and the action is fired after it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = home.findViewById(R.id.contact_search_result);
        Host.waitUntil("search result", () -> found.getChildCount() == 1);
        assertEquals("Carol", ((TextView) found.getChildAt(0).findViewById(R.id.contact_search_item_nick)).getText().toString());
        // Cancelling the search returns to the contact list used by the rest of the test.
        home.findViewById(R.id.contact_search_cancel_btn).performClick();

        Host.click(home, R.id.read_all);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // idle(0) runs the main-looper work queued by the dialog's OK, so the rows are updated
        // before the asserts.
        Host.idle(0);
        // Without a count suffix, shown() found the unread badge hidden, so read all cleared both
        // badges on screen.
        assertEquals("b2", shown(list, "Bob"));
        assertEquals("c1", shown(list, "Carol"));
        // An empty unread list for each sender means the read marks also reached the server, not
        // only the local rows.
        Host.waitUntil("read at the server",
                () -> Standins.chat().unread(bob, alice).isEmpty() && Standins.chat().unread(carol, alice).isEmpty());

        row(list, "Bob").findViewById(R.id.contact_list_item_clear_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Host.idle(0);
        // Clearing keeps Bob's row but empties its last message, his local history and the server
        // archive between him and Alice.
        assertEquals("", shown(list, "Bob"));
        assertTrue(BBWinkApp.getChatDatabase().getChatHistory(bob).isEmpty());
        Host.waitUntil("history cleared at the server", () -> Standins.chat().history(alice, bob).isEmpty());

        row(list, "Carol").findViewById(R.id.contact_list_item_delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Host.idle(0);
        // Unlike clearing, deleting removes Carol's row and her friend record, and sends her the
        // notice the listener above waits for.
        assertNull(row(list, "Carol"));
        assertFalse(BBWinkApp.getChatDatabase().hasFriend(carol));
        Host.waitUntil("Carol told of the delete", deleted::get);
    }

    private static View row(RecyclerView list, String nickname) {
        // Matches a row by the text in its nickname view; Host.row returns null when no row
        // matches.
        return Host.row(list, R.id.contact_list_item_nickname, nickname);
    }

    /** The row's last message, and its unread count when one shows. */
    private static String shown(RecyclerView list, String nickname) {
        View row = row(list, nickname);
        // Returning null for a missing row lets the waitUntil conditions compare with "b1
        // 1".equals(...) without a null check.
        if (row == null) return null;
        TextView unread = row.findViewById(R.id.contact_list_item_unread_num);
        String last = ((TextView) row.findViewById(R.id.contact_list_item_last_message)).getText().toString();
        // With the badge visible, Bob's row yields "b2 2"; with it hidden, only "b2".
        return unread.getVisibility() == View.VISIBLE ? last + " " + unread.getText() : last;
    }
}
