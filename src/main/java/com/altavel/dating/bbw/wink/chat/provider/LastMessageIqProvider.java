/*
 * Parses a last-message reply into a LastMessageIq, one ChatMessage per last_message element. The
 * receiver is worked out from the sender, the userid element and the current user's id. Because
 * sender and userid may arrive in either order, each end tag checks what the other has already
 * recorded in the sender and user locals, which are cleared when a last_message closes. Parsing
 * stops at the lastmsg end tag at the starting depth.
 */
package com.altavel.dating.bbw.wink.chat.provider;

import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.iq.LastMessageIq;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LastMessageIqProvider extends IQProvider<LastMessageIq> {

    public LastMessageIqProvider() {
        super();
    }

    @Override
    public LastMessageIq parse(XmlPullParser parser, int initialDepth )
            throws XmlPullParserException, IOException {
        LastMessageIq lastMessageIq = new LastMessageIq( parser.getName(),parser.getNamespace());
        ChatMessage message = null;
        boolean done = false;
        // Sender of the current last_message, kept so that a later userid tag can compare against
        // it.
        String sender = "";
        String text = "";
        // userid of the current last_message, kept so that a later sender tag can use it as the
        // receiver.
        String user = "";
        while (!done) {
            int eventType = parser.next();
            switch(eventType) {
                case XmlPullParser.START_TAG:
                    switch(parser.getName()) {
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
                        case "sender":
                            message.setSender(text);
                            // If the sender is someone else, the current user is the receiver. If
                            // it is the current user, the receiver is the userid seen earlier, if
                            // any; otherwise the userid case sets it later.
                            if (!text.equals(UserProfileManager.getInstance().getUserInfo().getId())){
                                message.setReceiver(UserProfileManager.getInstance().getUserInfo().getId());
                            }else{
                                if (!AppHelper.isEmptyValue(user)){
                                    message.setReceiver(user);
                                }
                            }
                            sender = text;
                            break;
                        case "userid":
                            // userid becomes the receiver only once a sender is known and differs
                            // from it; e.g. own id 7, sender 7, then userid 42 gives receiver 42.
                            // If userid comes first, it is kept in user for the sender case.
                            if (!AppHelper.isEmptyValue(sender) && !sender.equals(text)){
                                message.setReceiver(text);
                            }
                            user = text;
                            break;
                        case "id":
                            message.setId(Long.parseLong(text));
                            break;
                        case "time":
                            // Time text is stored unchanged, without the conversion the other
                            // providers apply.
                            message.setTime(text);
                            break;
                        case "message":
                            // Here the message element is the body text. A ChatMessage is created
                            // only for last_message.
                            message.setMessage(text);
                            break;
                        case "last_message":
                            lastMessageIq.addMessage(message);
                            sender = "";
                            user = "";
                            break;
                        case "lastmsg":
                            // Only the lastmsg end tag at the starting depth ends the loop.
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

        return lastMessageIq;
    }
}
