/*
 * Builds and sends the app's custom XMPP stanzas over the shared ServerConnection, and turns
 * incoming chat messages into stored ChatMessage records. Each IQ sender writes its child element
 * once into an IQChildElementXmlStringBuilder and returns that same builder from an anonymous IQ
 * subclass, so the payload is fixed before sending. The friendship, history and unread senders do
 * nothing unless the connection exists and is authenticated. requestContactList queues its IQ when
 * there is no authenticated connection, and the stick helpers queue their message when the send
 * reports no connection. Received messages go through receiveMessage, which converts them with
 * toChatMessage, saves them, posts EventBus events and may show a notification.
 */
package com.altavel.dating.bbw.wink.chat;

import android.content.Intent;
import android.util.Log;

import com.altavel.dating.bbw.wink.ActionCallback;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Marker2;
import com.altavel.dating.bbw.wink.data.NewMessageEvent;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.presentation.activity.ChatActivity;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
public class ChatIqHelper {

    /**
     * Sends a set-type friend IQ in the urn:xmpp:friendship namespace whose action attribute is
     * the given action and whose user1 and user2 children hold the current user's id and the
     * target id. For example, action "delete" with userId "42" gives a friend element with
     * action="delete", user1 set to the current user's id and user2 set to 42. A null or
     * unauthenticated connection makes the call a no-op, and send errors are only logged.
     */
    public static void sendFriendAction(final String userId, final String action) {
        XMPPConnection conn = ServerConnection.getInstance().getConnection();

        if (conn != null && conn.isAuthenticated()) {
            final DefaultExtensionElement friend = new DefaultExtensionElement("friend", "urn:xmpp:friendship");
            final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(friend);
            builder.attribute("action", action);
            // Attributes must be added before rightAngleBracket closes the opening tag, and child
            // elements only after it; calling these in another order would produce malformed XML.
            builder.rightAngleBracket();
            builder.element("user1", UserProfileManager.getInstance().getUserInfo().getId()).element("user2", userId);

            // Ignores the builder Smack passes in and returns the prebuilt one, which already
            // carries the element name and namespace taken from the extension element.
            IQ iq = new IQ("friend") {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder iqChildElementBuilder) {
                    return builder;
                }
            };
            // Smack sends an IQ as type get unless told otherwise, so this request is marked as a
            // set.
            iq.setType(IQ.Type.set);

            try {
                Log.i("ChatKit", "Send delete friend IQ: " + iq.toXML());
                conn.sendStanza(iq);
            } catch (Exception e) {
                Log.e("ChatKit", "Send delete friend IQ failed: " + e.getMessage());
            }
        }
    }

    /**
     * Asks the archive to clear the history with one peer by sending a history IQ with with=to and
     * clear="1". It does nothing when the connection is missing or unauthenticated, or when the
     * peer id is empty according to AppHelper.isEmptyValue.
     */
    public static void sendClearHistory(XMPPConnection conn, String to) {
        if (conn != null && conn.isAuthenticated()) {
            if (!AppHelper.isEmptyValue(to)) {
                final DefaultExtensionElement history = new DefaultExtensionElement("history", "urn:xmpp:archive");
                final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(history);
                builder.attribute("with", to);
                builder.attribute("clear", "1");
                builder.rightAngleBracket();

                IQ iq = new IQ("history") {
                    @Override
                    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder iqChildElementBuilder) {
                        return builder;
                    }
                };

                try {
                    Log.i("ChatKit", "Send clear history IQ: " + iq.toXML());
                    conn.sendStanza(iq);
                } catch (Exception e) {
                    Log.e("ChatKit", "Send clear history IQ failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds "m" + sender + "-" + receiver + "-" + a random UUID. For example, "12" and "34" give
     * "m12-34-" followed by a 36-character UUID. Because of the UUID, two calls with the same pair
     * still return different ids.
     */
    public static String buildMessageId(String jidFrom, String jidTo) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("m")
                .append(jidFrom).append("-")
                .append(jidTo).append("-")
                .append(UUID.randomUUID().toString());

        return buffer.toString();
    }

    /**
     * Sends the "delete" friend action, with the same authenticated-connection precondition as
     * sendFriendAction.
     */
    public static void deleteFriend(final String friendUserId) {
        sendFriendAction(friendUserId, "delete");
    }

    /**
     * Fetches a user's profile over HTTP (GET base/intro with check_user_id), saves it as a Friend
     * and makes sure a conversation exists. Only then does it process the pending message, if any,
     * and run the callback. The work finishes asynchronously. On an HTTP error, or when the
     * response has no "user" object, nothing is saved, the message is not processed and the
     * callback never fires.
     */
    public static void loadFriendFromServer(final String friendUserId,
                                            final Message message,
                                            final boolean isLocked,
                                            final String matchTime,
                                            final ActionCallback callback) {
        // Send friend info request message through http call

        RequestParams params = new RequestParams();
        params.put("check_user_id", friendUserId);
        ApiClient.getInstance().request(null, 0, 0, "base/intro", "GET", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                JSONObject userJson = response.optJSONObject("user");
                if (userJson != null) {
                    // Create a new friend instance
                    Friend friend = new Friend();
                    ProfileHelper.populateFromJson(friend, userJson);

                    // Initialize a conversation instance
                    friend.setMatchTime(matchTime);
                    // A lock applies only to non-VIP users. For example, isLocked true for a VIP
                    // user stores false, while isLocked true for a non-VIP user stores true.
                    friend.setLocked(!UserProfileManager.getInstance().getUserInfo().isVip() && isLocked);
                    // The friend is persisted and its conversation created before receiveMessage
                    // runs, so the conversation lookup in ChatService.onNewMessage, which uses the
                    // same id, has a conversation to update.
                    BBWinkApp.getChatDatabase().saveFriend(friend);
                    ConversationManager.getInstance().getOrCreateConversation(friend);

                    if (message != null) {
                        // Process the message just received
                        ChatIqHelper.receiveMessage(friend.getId(), message);
                    }

                    if (callback != null) {
                        callback.onAction();
                    }
                }
            }

            @Override
            public void onError(JSONObject errorResponse) {
                // Do nothing
            }
        });

    }

    /**
     * Maps a Smack Message to a ChatMessage. Sender and receiver are JID localparts, the time
     * defaults to now and the status starts as UNREAD. Each extension may then override the type,
     * voice length, id or time. The same ext-info and messageid data is read either from a
     * DefaultExtensionElement's flat named values or from a StandardExtensionElement's child
     * elements.
     */
    public static ChatMessage toChatMessage(Message message) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setSender(jidToString(message.getFrom()));
        chatMessage.setReceiver(jidToString(message.getTo()));
        chatMessage.setMessage(message.getBody());
        // Uses the receipt time as a fallback; a delay stamp found among the extensions replaces
        // it, so delayed messages keep their original send time.
        chatMessage.setTime(DateUtils.format(new Date(), DateTimeUtils.dateTimeFormat));
        chatMessage.setStatus(ChatMessage.Status.UNREAD);

        List<ExtensionElement> extensions = message.getExtensions();
        // Extensions are applied in order, so when two of them set the same field, the later one
        // wins.
        for (int i = 0, size = extensions.size(); i < size; i++) {
            ExtensionElement extension = extensions.get(i);
            String elementName = extension.getElementName();

            if (extension instanceof DefaultExtensionElement) {
                DefaultExtensionElement e = (DefaultExtensionElement) extension;

                if (elementName.equals("ext-info")) {
                    // In this branch msg_type is required: Integer.parseInt throws
                    // NumberFormatException on a null or non-numeric value, and the exception
                    // propagates out of toChatMessage. voice_length is optional and is skipped
                    // when empty.
                    int msgType = Integer.parseInt(e.getValue("msg_type"));
                    chatMessage.setType(msgType);

                    String vl = e.getValue("voice_length");
                    if (!AppHelper.isEmptyValue(vl)) {
                        chatMessage.setVoiceLength(Integer.parseInt(vl));
                    }

                } else if (elementName.equals("messageid")) {
                    String id = e.getValue("value");
                    // The id must be numeric; for example, the value "1024" becomes id 1024, and
                    // any other text throws NumberFormatException.
                    chatMessage.setId(Long.parseLong(id));
                }
            } else if (extension instanceof StandardExtensionElement) {
                StandardExtensionElement e = (StandardExtensionElement) extension;

                if (elementName.equals("ext-info")) {
                    StandardExtensionElement type = e.getFirstElement("msg_type");
                    // Unlike the DefaultExtensionElement branch, a missing msg_type child is
                    // tolerated here and leaves the type unchanged.
                    if (type != null) {
                        chatMessage.setType(Integer.parseInt(type.getText()));
                    }

                    StandardExtensionElement voiceLength = e.getFirstElement("voice_length");
                    if (voiceLength != null) {
                        String vl = voiceLength.getText();
                        if (!AppHelper.isEmptyValue(vl)) {
                            chatMessage.setVoiceLength(Integer.parseInt(vl));
                        }
                    }
                } else if (elementName.equals("messageid")) {
                    StandardExtensionElement value = e.getFirstElement("value");
                    // Prefers a value child and otherwise falls back to the element's own text, so
                    // both a nested value of 7 and a plain messageid text of 7 yield id 7.
                    chatMessage.setId(Long.parseLong(value != null ? value.getText() : e.getText()));
                }
            } else if (extension instanceof DelayInformation) {
                // A DelayInformation stamp (delayed delivery) overrides the receipt time set
                // earlier.
                chatMessage.setTime(DateUtils.format(((DelayInformation) extension).getStamp(), DateTimeUtils.dateTimeFormat));
            }
        }

        return chatMessage;
    }

    /**
     * Returns the JID's localpart (the user id), or an empty string when the JID or its localpart is
     * null, so sender and receiver never hold null.
     */
    public static String jidToString(Jid iJid) {
        if (iJid == null) {
            return "";
        } else {
            Localpart localpart = iJid.getLocalpartOrNull();
            if (localpart != null) {
                return localpart.toString();
            } else return "";
        }
    }

    /**
     * Asks the archive for up to 100 messages exchanged with the peer. It returns true once
     * sendStanza returns without throwing, which does not mean a reply has arrived. It returns
     * false when the connection is missing or unauthenticated, or when the send throws. Replies
     * with this element name and namespace are parsed by the HistoryIqProvider that ChatService
     * registers.
     */
    public static boolean sendHistoryLoad(XMPPConnection conn, String to) {
        if (conn != null && conn.isAuthenticated()) {
            final DefaultExtensionElement history = new DefaultExtensionElement("history", "urn:xmpp:archive");
            final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(history);
            builder.attribute("with", to);
            builder.attribute("count", 100);
            builder.rightAngleBracket();

            IQ iq = new IQ("history") {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder iqChildElementBuilder) {
                    return builder;
                }
            };

            try {
                Log.i("ChatKit", "Send history load IQ: " + iq.toXML());
                conn.sendStanza(iq);
                return true;
            } catch (Exception e) {
                Log.e("ChatKit", "Send history load IQ failed: " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Sends a set-type unread IQ naming the sender whose messages were read. When messageId is
     * null, the messageid attribute is left out rather than sent empty. Failures are logged;
     * successes are not.
     */
    public static void markAsRead(XMPPConnection conn, String sender, String messageId) {
        if (conn != null && conn.isAuthenticated()) {
            final DefaultExtensionElement unread = new DefaultExtensionElement("unread", "urn:xmpp:archive");
            final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(unread);
            builder.attribute("sender", sender);
            if (messageId != null) {
                builder.attribute("messageid", messageId);
            }
            builder.rightAngleBracket();

            IQ iq = new IQ("unread") {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder iqChildElementBuilder) {
                    return builder;
                }
            };
            iq.setType(IQ.Type.set);

            try {
                conn.sendStanza(iq);
            } catch (Exception e) {
                Log.e("ChatKit", "Send message mark as read IQ failed: " + e.getMessage());
            }
        }
    }

    /**
     * Handles only chat-type messages and ignores every other type. The message is converted,
     * saved to chat history and announced through NewMessageEvent. A background notification
     * follows when the app is not in the foreground. The jid argument, not the message's sender,
     * is the key subscribers use to find the conversation.
     */
    public static void receiveMessage(final String jid, Message message) {
        if (message.getType() == Message.Type.chat) {
            ChatMessage msg = ChatIqHelper.toChatMessage(message);
            BBWinkApp.getChatHistory().saveMessage(msg);

            Log.i("ChatKit", "receive message:" + msg.getMessage() + " type: " + msg.getType() + " vl: " + msg.getVoiceLength());
            // ChatService.onNewMessage subscribes in POSTING mode, so it updates the conversation
            // on this thread before the Marker2 post below.
            EventBus.getDefault().post(new NewMessageEvent(msg.getId(), jid, msg.getMessage(), msg.getTime(), msg.getType(), msg.getVoiceLength()));

            // Notify that unread flag of unread layout in conversations page need refreshing
            EventBus.getDefault().post(new Marker2());

            if (!BBWinkApp.isForeground()) {
                // When the app is in the background, the notification opens HomeActivity rather
                // than the chat screen.
                Intent intent = new Intent(BBWinkApp.getAppContext(), HomeActivity.class);
                intent.putExtra("init_page", 2);
                BBWinkApp.getNotificationHelper().showMessageNotification("You got a new message.", intent);
            }
        }
    }

    /**
     * Requests one page of 15 contacts. With timepoint > 0 it sends timepoint and num; otherwise
     * it asks for the first page. For example, requestContactList(0) sends page="1" num="15",
     * while requestContactList(1700) sends timepoint="1700" num="15". The IQ is built before the
     * connection check so that it can be queued instead of lost.
     */
    public static void requestContactList(long timepoint) {
        // Construct the contact request IQ stanza
        final DefaultExtensionElement contact = new DefaultExtensionElement("contact", "urn:xmpp:friendship");
        final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(contact);
        Integer pageSize = 15;
        if (timepoint > 0) {
            builder.attribute("timepoint", Long.valueOf(timepoint).toString());
            builder.attribute("num", pageSize.toString());
        } else {
            builder.attribute("page", "1");
            builder.attribute("num", pageSize.toString());
        }
        builder.rightAngleBracket();

        // Construct the query IQ stanza
        IQ iq = new IQ("contact") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder iqChildElementBuilder) {
                return builder;
            }
        };

        // Send out the request from IQ stanza, or queue it while not authenticated
        AbstractXMPPConnection conn = ServerConnection.getInstance().getConnection();
        if (conn != null && conn.isAuthenticated()) {
            try {
                Log.i("ChatKit", "Send contact list IQ: " + iq.toXML());
                conn.sendStanza(iq);
            } catch (Exception e) {
                Log.e("ChatKit", "Send contact list IQ failed: " + e.getMessage());
            }
        } else {
            // Without an authenticated connection, the IQ is handed to ServerConnection's queue
            // instead of being dropped.
            ServerConnection.getInstance().enqueueStanza(iq);
        }
    }

    /**
     * Sends a normal-type message carrying a "top" property, whose text is the current epoch
     * milliseconds, and the sender's nickname, addressed to jidTo on the fixed domain. The send is
     * gated on the IM service's connected flag rather than on conn.isAuthenticated(). A
     * NotConnectedException queues the message; an invalid JID or an interrupt is only logged.
     */
    public static void stickTop(String jidTo) {
        XMPPTCPConnection conn = ServerConnection.getInstance().getConnection();

        if (BBWinkApp.getImService().isConnected()) {
            Message msg = new Message();
            msg.setType(Message.Type.normal);
            // escapeLocalpart escapes characters that are not allowed in a JID localpart, so
            // unusual user ids still form a valid sender address.
            msg.setFrom(XmppStringUtils.escapeLocalpart(UserProfileManager.getInstance().getUserInfo().getId()) + "@im.example");

            // Stamp property
            StandardExtensionElement stampElement = StandardExtensionElement.builder("top", "urn:xmpp:property").setText(Long.valueOf(System.currentTimeMillis()).toString()).build();
            msg.addExtension(stampElement);

            // Sender's nickname property
            StandardExtensionElement nicknameElement = StandardExtensionElement.builder("nickname", "urn:xmpp:property").setText(UserProfileManager.getInstance().getUserInfo().getNickname()).build();
            msg.addExtension(nicknameElement);

            // Send message
            try {
                // JidCreate.from throws XmppStringprepException for an invalid jidTo, so it sits
                // inside the try; in that case nothing is sent or queued.
                msg.setTo(JidCreate.from(jidTo + "@im.example"));
                conn.sendStanza(msg);
            } catch (XmppStringprepException | InterruptedException e) {
                Log.e("ChatKit", "Send stick top stanza failed: " + e.getMessage());
            } catch (SmackException.NotConnectedException e) {
                ServerConnection.getInstance().enqueueStanza(msg);
            }
        }
    }

    /**
     * Follows the same flow and error handling as stickTop; only the property element name "untop"
     * differs.
     */
    public static void unstickTop(String jidTo) {
        XMPPTCPConnection conn = ServerConnection.getInstance().getConnection();

        if (BBWinkApp.getImService().isConnected()) {
            Message msg = new Message();
            msg.setType(Message.Type.normal);
            msg.setFrom(XmppStringUtils.escapeLocalpart(UserProfileManager.getInstance().getUserInfo().getId()) + "@im.example");

            // Stamp property
            StandardExtensionElement stampElement = StandardExtensionElement.builder("untop", "urn:xmpp:property").setText(Long.valueOf(System.currentTimeMillis()).toString()).build();
            msg.addExtension(stampElement);

            // Sender's nickname property
            StandardExtensionElement nicknameElement = StandardExtensionElement.builder("nickname", "urn:xmpp:property").setText(UserProfileManager.getInstance().getUserInfo().getNickname()).build();
            msg.addExtension(nicknameElement);

            // Send message
            try {
                msg.setTo(JidCreate.from(jidTo + "@im.example"));
                conn.sendStanza(msg);
            } catch (XmppStringprepException | InterruptedException e) {
                Log.e("ChatKit", "Send stick top stanza failed: " + e.getMessage());
            } catch (SmackException.NotConnectedException e) {
                ServerConnection.getInstance().enqueueStanza(msg);
            }
        }

    }

    /**
     * Builds a Friend from the User with the match time set to now and launches ChatActivity with
     * it and option=true. The locked extra is added only when a conversation for this user already
     * exists; otherwise it is absent from the intent.
     */
    public static void openChat(BaseActivity activity, User user) {
        Friend friend = new Friend(user.getId(), user.getNickname(), user.getHeadImage(), user.getGender());
        friend.setMatchTime(DateUtils.format(new Date(), DateTimeUtils.dateTimeFormat));

        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("user", friend);
        intent.putExtra("option", true);

        // Add lock state info to intent
        if (ConversationManager.getInstance().hasConversation(user.getId())) {
            intent.putExtra("locked", ConversationManager.getInstance().getConversation(user.getId()).isLocked());
        }

        activity.launchIntent(intent);
    }

    /**
     * Sends the "unlock" friend action, with the same preconditions as sendFriendAction.
     */
    public static void unlockFriend(String friendUserId) {
        ChatIqHelper.sendFriendAction(friendUserId, "unlock");
    }

}
