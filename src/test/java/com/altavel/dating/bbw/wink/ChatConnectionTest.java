/*
 * Checks that the app's chat connection recovers from a drop and replays requests made while it
 * was down. Alice signs in and the test waits for ServerConnection to report AUTHENTICATED. It
 * then drops her on the chat server and waits for DISCONNECTED. While she is disconnected it makes
 * her and Bob match and asks for the contact list. It then waits for that answer and for a message
 * Bob sends on the new connection.
 */
package com.altavel.dating.bbw.wink;

import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.chat.ServerConnection;
import com.altavel.dating.bbw.wink.model.ChatMessage;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** The chat connection: after a dropped connection the app reconnects and logs in again, then sends what it queued meanwhile. */
@RunWith(StandinRunner.class)
public class ChatConnectionTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void droppedConnectionComesBackAndFlushesTheQueue() {
        String aliceToken = Host.member("conn.alice@example.com", "secret12", 2, "Alice");
        String bobToken = Host.member("conn.bob@example.com", "secret12", 1, "Bob");
        String alice = Host.uid(aliceToken), bob = Host.uid(bobToken);
        XMPPTCPConnection bobChat = Host.chat(bobToken, "secret12");
        Host.signIn("conn.alice@example.com", "secret12");
        // The drop is made only after login has finished, so it hits an authenticated connection
        // rather than one still being set up.
        Host.waitUntil("chat login", () -> state() == ServerConnection.ConnectionState.AUTHENTICATED);

        Standins.chat().drop(alice);
        Host.waitUntil("the drop noticed", () -> state() == ServerConnection.ConnectionState.DISCONNECTED);
        // The mutual likes happen while Alice is offline, so Bob can only reach her conversation
        // list through the contact request made next.
        Host.api(aliceToken, "search/action", "uid", bob, "option", "like");
        Host.api(bobToken, "search/action", "uid", alice, "option", "like");
        // This request is made while the state is DISCONNECTED, so it can only be answered after
        // it is sent again on the new login.
        ChatIqHelper.requestContactList(0);

        // hasConversation(bob) turns true only once the queued contact request has gone out and
        // its reply has been parsed.
        Host.waitUntil("the queued contact list answered after the new login",
                () -> ConversationManager.getInstance().hasConversation(bob));
        // Bob's message goes from his own connection, which proves that incoming messages also
        // reach Alice on the rebuilt connection, not only her outgoing ones.
        Host.say(bobChat, alice, "still there?");
        Host.waitUntil("a message on the new connection", () -> {
            ChatMessage last = ConversationManager.getInstance().getConversation(bob).getContact().getLastMessage();
            return last != null && "still there?".equals(last.getMessage());
        });
    }

    /**
     * Reads the singleton's current state; the waitUntil conditions poll it repeatedly.
     */
    private static ServerConnection.ConnectionState state() {
        return ServerConnection.getInstance().getState();
    }
}
