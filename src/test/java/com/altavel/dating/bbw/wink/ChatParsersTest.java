/*
 * Feeds literal XML replies through Smack's PacketParserUtils into the app's contact and history
 * IQ providers and checks the parsed model objects. Before each test the current user's id is set
 * to "111". The history provider uses that id together with the reply's "with" attribute to fill
 * each message's receiver. The contact test also checks how the status, top and last_message
 * elements map onto Friend fields. A third test checks that non-numeric values in numeric fields
 * throw NumberFormatException.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.altavel.dating.bbw.wink.chat.iq.FriendListIq;
import com.altavel.dating.bbw.wink.chat.iq.HistoryIq;
import com.altavel.dating.bbw.wink.chat.provider.FriendListIqProvider;
import com.altavel.dating.bbw.wink.chat.provider.HistoryIqProvider;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.tool.DateUtils;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The chat server's contact and history replies as the app's IQ providers read them (XMPP.md §4.1, §4.2). */
@RunWith(StandinRunner.class)
public class ChatParsersTest {
    /**
     * A fixed millisecond time used for top and message times; T + 61000 gives the second history
     * message a later, distinct time.
     */
    private static final long T = 1714564800000L;

    @Before
    public void me() {
        // Must run before each parse, since the providers read this id when filling in senders and
        // receivers.
        UserProfileManager.getInstance().getUserInfo().setId("111");
    }

    private static FriendListIq contact(String friends) throws Exception {
        // getParserFor positions the parser at the root element, so the caller only supplies the
        // friend elements inside it.
        return new FriendListIqProvider().parse(PacketParserUtils.getParserFor("<contact xmlns='urn:xmpp:friendship'>" + friends + "</contact>"));
    }

    private static HistoryIq history(String messages) throws Exception {
        // The wrapper's with='222' names the other side of the conversation for every message
        // inside it.
        return new HistoryIqProvider().parse(PacketParserUtils.getParserFor("<history xmlns='urn:xmpp:archive' with='222'>" + messages + "</history>"));
    }

    @Test
    public void contactReplyGivesFriendsAndLastMessages() throws Exception {
        FriendListIq iq = contact("<friend><uid>222</uid><nickname>Bob</nickname><headimg>a8f3</headimg><status>0</status>"
                + "<vip>true</vip><top>" + T + "</top><date>2024-05-01 12:00:00</date><last_message><msgid>12</msgid>"
                + "<msgtype>3</msgtype><msgtime_new>" + T + "</msgtime_new><sender>222</sender><receiver>111</receiver>"
                + "<msgbody>v1</msgbody></last_message></friend><friend><uid>333</uid><status>1</status><top/></friend>");
        Friend bob = iq.getFriends().get(0), carol = iq.getFriends().get(1);
        // Status 0 parses as locked and status 1 as unlocked; an empty top element gives a top
        // time of 0, as Carol's line shows.
        assertEquals("222 Bob a8f3 true true " + T + " 2024-05-01 12:00:00", bob.getId() + " " + bob.getNickname() + " "
                + bob.getHeadImage() + " " + bob.isLocked() + " " + bob.isVip() + " " + bob.getTopTime() + " " + bob.getMatchTime());
        ChatMessage last = bob.getLastMessage();
        // A last message read from a contact reply gets status READED.
        assertEquals("12 3 222 111 v1 READED", last.getId() + " " + last.getType() + " " + last.getSender() + " "
                + last.getReceiver() + " " + last.getMessage() + " " + last.getStatus());
        // The time is kept as a string; parsing it back must give exactly T, so the millisecond
        // value survives the round trip.
        assertEquals(T, DateUtils.parseDate(last.getTime()).getTime());
        assertEquals("333 false 0", carol.getId() + " " + carol.isLocked() + " " + carol.getTopTime());
        // A friend with no last_message element gets a null last message, not an empty one.
        assertNull(carol.getLastMessage());
    }

    @Test
    public void historyReplyGivesBothSidesWithTheirTimes() throws Exception {
        HistoryIq iq = history("<message><id>5</id><sender>222</sender><type>1</type><time>" + T + "</time><body>hi</body></message>"
                + "<message><id>6</id><sender>111</sender><type>3</type><time>" + (T + 61000) + "</time><body>v2</body><voice>7</voice></message>");
        assertEquals("222", iq.getWith());
        ChatMessage in = iq.getMessages().get(0), out = iq.getMessages().get(1);
        // The receiver is derived from the sender: sender 222 gives receiver 111 (the current
        // user), and sender 111 gives 222 (the "with" side).
        assertEquals("5 222 111 1 hi", in.getId() + " " + in.getSender() + " " + in.getReceiver() + " " + in.getType() + " " + in.getMessage());
        assertEquals("6 111 222 3 v2 7", out.getId() + " " + out.getSender() + " " + out.getReceiver() + " " + out.getType() + " "
                + out.getMessage() + " " + out.getVoiceLength());
        assertEquals(T + 61000, DateUtils.parseDate(out.getTime()).getTime());
    }

    /** A malformed reply fails its parse, which makes Smack drop the connection (and the app reconnect). */
    @Test
    public void malformedRepliesFailTheParse() {
        // An empty status is not a number, so parsing it throws; the non-numeric msgid inside
        // last_message and the non-numeric history time fail the same way.
        assertThrows(NumberFormatException.class, () -> contact("<friend><uid>222</uid><status/></friend>"));
        assertThrows(NumberFormatException.class, () -> contact("<friend><uid>222</uid><status>1</status><last_message>"
                + "<msgid>x12</msgid></last_message></friend>"));
        assertThrows(NumberFormatException.class, () -> history("<message><id>5</id><time>yesterday</time></message>"));
    }
}
