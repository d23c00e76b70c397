/*
 * Turns parsed history, last-message and friend-list IQ replies into local state: rows in the chat
 * database, in-memory conversations and EventBus events. For history and last-message results,
 * each message is marked READED before it is inserted. History messages are also added to the
 * peer's conversation, and a Hollow event is posted when that conversation reports isChating().
 * Friend-list results create, fetch or update each friend's contact, store each friend's last
 * message, and post Marker2 when the list is not empty. Any other stanza matches no branch and is
 * ignored.
 */
package com.altavel.dating.bbw.wink.chat.handler;

import android.util.Log;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.chat.ChatLoadTask;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.chat.iq.FriendListIq;
import com.altavel.dating.bbw.wink.chat.iq.HistoryIq;
import com.altavel.dating.bbw.wink.chat.iq.LastMessageIq;
import com.altavel.dating.bbw.wink.data.Hollow;
import com.altavel.dating.bbw.wink.data.Marker2;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Conversation;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Implements Smack's StanzaListener. Each branch checks the concrete IQ class before casting, so
 * one listener instance can serve all three reply kinds.
 */
public class IqStanzaHandler implements StanzaListener {
    @Override
    public void processStanza(Stanza packet) {
        if(packet instanceof HistoryIq){
            HistoryIq iq = (HistoryIq) packet;
            if (iq.getType() == IQ.Type.result){
                // The flag is written before the empty check. A result with no messages still sets
                // history_mark to "true" for this peer.
                BBWinkApp.getPreferenceStore().putString("history_mark",iq.getWith(),"true");
                List<ChatMessage> messages = iq.getMessages();
                // The list is null, not empty, when the provider added no message, because
                // HistoryIq creates it lazily.
                if (AppHelper.isEmptyValue(messages)){
                    return;
                }

                for (ChatMessage message : messages){
                    message.setStatus(ChatMessage.Status.READED);
                    BBWinkApp.getChatDatabase().insertMessage(message);
                }
                // The in-memory conversation is updated only after every message has been inserted
                // into the database.
                Conversation conversation = ConversationManager.getInstance().getConversation(iq.getWith());
                conversation.addAllMessages(messages);
                if (conversation.isChating()){
                    EventBus.getDefault().post(new Hollow());
                }
            }
        }else if (packet instanceof LastMessageIq){
            LastMessageIq iq = (LastMessageIq) packet;
            // Messages are stored only for result stanzas, but the ChatLoadTask below starts for
            // error replies as well.
            if (iq.getType() == IQ.Type.result){
                List<ChatMessage> messages = iq.getMessages();
                if (!AppHelper.isEmptyValue(messages)){
                    for (ChatMessage message : messages){
                        message.setStatus(ChatMessage.Status.READED);
                        BBWinkApp.getChatDatabase().insertMessage(message);
                    }
                }
            }
            // Runs for every LastMessageIq whatever its type, so the friend data task starts even
            // when the query did not return a result.
            Log.i("IQHandler","Execute refresh friend data task after process last message IQ");
            new ChatLoadTask().execute();
        }else if (packet instanceof FriendListIq){
            Log.i("IQHandler","Recv Friend response IQ packet: " + packet.toXML());
            FriendListIq friendListIq = ((FriendListIq) packet);
            if (friendListIq.getType() == IQ.Type.result){
                // The friend count is taken from the raw list size before any friend is processed.
                BBWinkApp.getImService().updateFriendCount(friendListIq.getFriends().size());
                for (Friend friend : friendListIq.getFriends()){
                    if (!ConversationManager.getInstance().hasConversation(friend.getId())){
                        // A friend with no conversation yet is fetched from the server when its
                        // nickname or head image is missing. Otherwise it is saved and given a
                        // conversation directly from the list data.
                        if(AppHelper.isEmptyValue(friend.getNickname()) || AppHelper.isEmptyValue(friend.getHeadImage())){
                            // The lambda looks up this friend's conversation and, when it has a
                            // contact, copies the last message from this list onto it. The null
                            // checks cover a lookup that finds nothing.
                            ChatIqHelper.loadFriendFromServer(friend.getId(), null,
                                    friend.isLocked(), friend.getMatchTime(), () -> {
                                        Conversation conversation = ConversationManager.getInstance().getConversation(friend.getId());
                                        if (conversation != null && conversation.getContact() != null){
                                            conversation.getContact().setLastMessage(friend.getLastMessage());
                                        }
                                    });

                        }else {
                            BBWinkApp.getChatDatabase().saveFriend(friend);
                            ConversationManager.getInstance().getOrCreateConversation(friend);
                        }
                    }else {
                        Conversation conversation = ConversationManager.getInstance().getConversation(friend.getId());
                        if (conversation != null && conversation.getContact() != null){
                            UserInfo user = conversation.getContact();
                            // The contact is rewritten when the nickname differs, or when a
                            // non-empty head image differs. An empty head image alone never
                            // triggers this. When the nickname changed, though, the head image is
                            // overwritten too, even with an empty value.
                            if (!AppHelper.objectsEqual(friend.getNickname(), user.getNickname())
                                    || (!AppHelper.isEmptyValue(friend.getHeadImage()) && !AppHelper.objectsEqual(friend.getHeadImage(), user.getHeadImage()))){
                                user.setNickname(friend.getNickname());
                                user.setHeadImage(friend.getHeadImage());
                                BBWinkApp.getChatDatabase().updateFriend(friend);
                            }
                        }
                    }
                    // Runs for every friend whichever branch was taken, including friends whose
                    // profile is still being loaded.
                    BBWinkApp.getChatDatabase().insertMessage(friend.getLastMessage());
                }
            }
            // Checked outside the result test, so a non-empty list posts Marker2 whatever the IQ
            // type.
            if (((FriendListIq) packet).getFriends().size() > 0){
                EventBus.getDefault().post(new Marker2());
            }
        }
    }
}
