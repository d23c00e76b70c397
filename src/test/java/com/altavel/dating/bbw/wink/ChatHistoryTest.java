/*
 * Checks that a device with no local chat data rebuilds a conversation from the chat server. Two
 * messages are archived first: one from Bob and one from a second Alice connection. The app then
 * signs Alice in and shows the Chat tab. The test waits for Bob's row to show the newest message,
 * opens it, and waits for both messages on screen. Finally it reads them back from the chat
 * database and checks the history mark for Bob.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

import java.util.ArrayList;
import java.util.List;

/** Chat on a new device: the conversation comes from the contact IQ, its messages from the history IQ into the chat database. */
@RunWith(StandinRunner.class)
public class ChatHistoryTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void historyComesFromTheServer() {
        String aliceToken = Host.member("hist.alice@example.com", "secret12", 2, "Alice");
        String bobToken = Host.member("hist.bob@example.com", "secret12", 1, "Bob");
        String alice = Host.uid(aliceToken), bob = Host.uid(bobToken);
        // aliceElsewhere is an extra session for Alice, so the archive holds messages in both
        // directions before the app ever logs in.
        XMPPTCPConnection aliceElsewhere = Host.chat(aliceToken, "secret12"), bobChat = Host.chat(bobToken, "secret12");
        Host.say(bobChat, alice, "we met before");
        // Waiting for the first message to be archived before sending the second fixes their
        // order, so "on my old phone" is the last message.
        Host.waitUntil("archived", () -> Standins.chat().history(alice, bob).size() == 1);
        Host.say(aliceElsewhere, bob, "on my old phone");
        Host.waitUntil("archived", () -> Standins.chat().history(alice, bob).size() == 2);
        // Closing the other session leaves the app's login as Alice's only connection.
        aliceElsewhere.disconnect();

        HomeActivity home = Host.signIn("hist.alice@example.com", "secret12");
        Host.tab(home, 2);
        RecyclerView list = home.findViewById(R.id.contact_list);
        // The row can show "on my old phone" only if the contact reply carried the last message,
        // since nothing is stored locally yet.
        Host.waitUntil("Bob with the last message", () -> Host.row(list, R.id.contact_list_item_last_message, "on my old phone") != null);
        Host.row(list, R.id.contact_list_item_last_message, "on my old phone").findViewById(R.id.contact_list_item_main_fr).performClick();
        ListView messages = Host.next(home).findViewById(R.id.chat_message_list);
        // Header views are subtracted so that the count is messages only: 2 means both archived
        // messages were loaded.
        Host.waitUntil("the history shown", () -> messages.getAdapter().getCount() - messages.getHeaderViewsCount() == 2);
        List<String> stored = new ArrayList<>();
        for (ChatMessage m : BBWinkApp.getChatDatabase().getChatHistory(bob)) stored.add(m.getSender() + ": " + m.getMessage());
        // Sorting makes the comparison independent of the order the database returns rows in.
        stored.sort(null);
        assertEquals(List.of(alice + ": on my old phone", bob + ": we met before"), stored);
        // The history mark for Bob is expected to be the string "true" once his history has been
        // fetched.
        assertEquals("true", UserProfileManager.getInstance().getHistoryMark(bob));
    }
}
