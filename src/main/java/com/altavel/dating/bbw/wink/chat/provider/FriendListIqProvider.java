/*
 * Parses a friend-list reply into a FriendListIq with a pull loop that builds one Friend per
 * friend element and one ChatMessage per last_message element. Leaf values come from the most
 * recent text event and are applied when the matching end tag arrives. The current friend and
 * message are kept in locals: the message is attached to the friend when last_message closes, and
 * the friend is added to the IQ when friend closes. Parsing ends at the contact end tag at the
 * starting depth.
 */
package com.altavel.dating.bbw.wink.chat.provider;

import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.iq.FriendListIq;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FriendListIqProvider extends IQProvider<FriendListIq> {

    public FriendListIqProvider() {
        super();
    }

    @Override
    public FriendListIq parse(XmlPullParser parser, int initialDepth )
            throws XmlPullParserException, IOException {
        // The name and namespace come from the parser's current position, the root start tag on
        // which the provider was invoked.
        FriendListIq friendListIq = new FriendListIq( parser.getName(),parser.getNamespace());
        Friend friend = null;
        ChatMessage message = null;
        boolean done = false;
        // Holds the text of the latest text event until the next end tag.
        String text = "";
        while (!done) {
            int eventType = parser.next();
            switch(eventType) {
                case XmlPullParser.START_TAG:
                    switch(parser.getName()) {
                        case "friend":
                            friend = new Friend();
                            break;
                        case "last_message":
                            message = new ChatMessage();
                            break;
                    }
                    break;

                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    switch(parser.getName()) {
                        case "uid":
                            friend.setId(text);
                            break;
                        case "top":
                            // A top time is set only for non-empty text, which is parsed as a
                            // long.
                            if (!AppHelper.isEmptyValue(text)){
                                friend.setTopTime(Long.parseLong(text));
                            }
                            break;
                        case "status":
                            // For a VIP current user every friend is unlocked. Otherwise a status
                            // of 0 marks the friend locked and any other integer leaves it
                            // unlocked, e.g. status 1 gives unlocked.
                            friend.setLocked(UserProfileManager.getInstance().getUserInfo().isVip()
                                    ? false : Integer.parseInt(text) == 0);
                            break;
                        case "vip":
                            // Boolean.parseBoolean is true only for "true", ignoring case, so vip
                            // maps to 1 for that and to 0 for anything else, including null.
                            friend.setVipStatus(Boolean.parseBoolean(text) ? 1 : 0);
                            break;
                        case "nickname":
                            friend.setNickname(text);
                            break;
                        case "headimg":
                            friend.setHeadImage(text);
                            break;
                        case "date":
                            friend.setMatchTime(text);
                            break;
                        case "last_message":
                            // Last messages from the list are stored as read, as the handlers do
                            // for fetched messages.
                            message.setStatus(ChatMessage.Status.READED);
                            friend.setLastMessage(message);
                            break;
                        case "msgid":
                            // These message fields are written to the ChatMessage created at the
                            // most recent last_message start tag.
                            message.setId(Long.parseLong(text));
                            break;
                        case "msgtype":
                            message.setType(Integer.parseInt(text));
                            break;
                        case "msgtime_new":
                            // msgtime_new holds a numeric value that DateUtils.formatTime turns
                            // into the stored time text.
                            message.setTime(DateUtils.formatTime(Long.parseLong(text)));
                            break;
                        case "sender":
                            message.setSender(text);
                            break;
                        case "receiver":
                            message.setReceiver(text);
                            break;
                        case "msgbody":
                            message.setMessage(text);
                            break;
                        case "friend":
                            // A friend joins the IQ only at its closing tag, after all its fields
                            // and its last message are set.
                            friendListIq.addFriend(friend);
                            break;
                        case "contact":
                            // Only a contact end tag at the starting depth ends the loop; a nested
                            // contact closing deeper does not.
                            if (parser.getDepth() == initialDepth) {
                                done = true;
                            }
                            break;
                    }
                    // getText() is null at an end tag, so the collected text is cleared
                    text = parser.getText();
                    break;
            }
        }

        return friendListIq;
    }
}
