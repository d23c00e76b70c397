/*
 * Parses a history reply into a HistoryIq, taking the peer id from the with attribute and building
 * one ChatMessage per message element. Leaf values are applied at their end tags from the latest
 * text, and each message joins the IQ when its message tag closes. The receiver is not read from
 * the XML; it is derived from the sender and the current user's id. Parsing ends at the history
 * end tag at the starting depth.
 */
package com.altavel.dating.bbw.wink.chat.provider;

import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.iq.HistoryIq;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.tool.DateUtils;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryIqProvider extends IQProvider<HistoryIq> {

    public HistoryIqProvider() {
        super();
    }

    @Override
    public HistoryIq parse(XmlPullParser parser, int initialDepth )
            throws XmlPullParserException, IOException {
        HistoryIq iq = new HistoryIq( parser.getName(),parser.getNamespace());
        ChatMessage message = null;
        boolean done = false;
        String text = "";
        // Read before the loop, while the parser still sits on the root start tag; attributes are
        // only available at a start tag.
        String with = parser.getAttributeValue(null,"with");
        iq.setWith(with);
        while (!done) {
            int eventType = parser.next();
            switch(eventType) {
                case XmlPullParser.START_TAG:
                    switch(parser.getName()) {
                        case "message":
                            message = new ChatMessage();
                            break;
                    }
                    break;

                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    switch(parser.getName()) {
                        case "body":
                            message.setMessage(text);
                            break;
                        case "voice":
                            // voice is parsed as an integer length, so non-numeric text throws
                            // NumberFormatException out of parse.
                            message.setVoiceLength(Integer.parseInt(text));
                            break;
                        case "id":
                            message.setId(Long.parseLong(text));
                            break;
                        case "type":
                            message.setType(Integer.parseInt(text));
                            break;
                        case "time":
                            // Time text goes through DateUtils.parseTime, whereas the friend-list
                            // provider formats a numeric time instead.
                            message.setTime(DateUtils.parseTime(text));
                            break;
                        case "sender":
                            message.setSender(text);
                            // If the current user sent the message, the receiver is the peer;
                            // otherwise it is the current user. With with=42 and own id 7, sender
                            // 7 gives receiver 42 and sender 42 gives receiver 7.
                            String receiver = text.equals(UserProfileManager.getInstance().getUserInfo().getId()) ? with :
                                    UserProfileManager.getInstance().getUserInfo().getId();
                            message.setReceiver(receiver);
                            break;
                        case "message":
                            iq.addMessage(message);
                            break;
                        case "history":
                            // Only the history end tag at the starting depth ends the loop.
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

        return iq;
    }
}
