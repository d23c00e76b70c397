package com.altavel.dating.bbw.wink.chat;

import android.util.Log;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Marker2;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Conversation;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;

/**
 * Holds one in-memory conversation per peer id, keyed by the id string; the map is concurrent but
 * the loaded flag is a plain field.
 */
public class ConversationManager {
    private static ConversationManager instance;
    private ConcurrentHashMap<String, Conversation> conversations = new ConcurrentHashMap();
    private boolean loaded = false;

    /**
     * Returns whether the peer was present before removal; absent peers leave the map unchanged.
     */
    private boolean removeConversation(String peer) {
        if (!conversations.containsKey(peer)) {
            return false;
        } else {
            conversations.remove(peer);
            return true;
        }
    }

    private Conversation createConversation(String peer) {
        return new Conversation(peer);
    }

    /**
     * Lazily created without locking, so two threads calling this first at the same time can each
     * build an instance.
     */
    public static ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }

        return instance;
    }

    public void clear() {
        conversations.clear();
    }

    public Conversation newConversation(Friend friend) {
        return new Conversation(friend);
    }

    /**
     * The three flags act independently; the result reflects only the contact delete and stays
     * true when removeFromDb is false.
     */
    public boolean removeChat(String id, boolean removeFromMemory, boolean removeFromDb, boolean removeContact) {
        if (removeFromMemory) {
            removeConversation(id);
        }

        boolean done = true;
        if (removeFromDb) {
            // Messages are deleted before the contact, and only the contact delete decides the
            // return value.
            BBWinkApp.getChatDatabase().clearChatHistory(id);
            done = BBWinkApp.getChatDatabase().deleteFriend(id);
        }

        if (removeContact) {
            ChatIqHelper.deleteFriend(id);
        }
        return done;
    }

    Map<String, Conversation> getConversations() {
        return conversations;
    }

    /**
     * Builds a fresh list, so callers can change it without touching the map.
     */
    public List<Friend> getContacts() {
        List<Friend> list = new ArrayList();
        Iterator iterator = conversations.keySet().iterator();

        while (iterator.hasNext()) {
            String key = String.valueOf(iterator.next());
            // A key removed by another thread between keySet and get would make get return null
            // here.
            list.add(conversations.get(key).getContact());
        }

        return list;
    }

    /**
     * A null contact yields null; otherwise repeated calls with the same id return the same
     * Conversation.
     */
    public Conversation getOrCreateConversation(Friend contact) {
        if(contact == null)
            return null;

        // containsKey and put are separate steps, so concurrent callers for a new id can each
        // create one and the last put wins.
        if (conversations.containsKey(contact.getId())) {
            return (Conversation)conversations.get(contact.getId());
        } else {
            Conversation c = newConversation(contact);
            this.conversations.put(contact.getId(), c);
            return c;
        }
    }

    /**
     * Unlike hasConversation, this creates and stores an empty conversation for any unknown,
     * non-empty peer; it returns null only for an empty peer.
     */
    public Conversation getConversation(String peer) {
        if (AppHelper.isEmptyValue(peer)) {
            return null;
        } else if (conversations.containsKey(peer)) {
            return (Conversation)conversations.get(peer);
        } else {
            Conversation c = createConversation(peer);
            this.conversations.put(peer, c);
            return c;
        }
    }

    /**
     * Sums unread counts over every conversation; an empty map gives 0.
     */
    public int getUnreadCount() {
        int count = 0;

        Iterator conIterator = conversations.keySet().iterator();
        while (conIterator.hasNext()) {
            String key = String.valueOf(conIterator.next());
            count = count + conversations.get(key).getUnreadMessageNumber();
        }
        return count;
    }

    public boolean hasConversation(String peer) {
        return conversations.containsKey(peer);
    }

    /**
     * Runs once until resetLoaded; with no stored contacts, loaded stays false so the next call
     * tries again.
     */
    void loadConversations() {
        if(loaded)
            return;
        List<Friend> contacts = BBWinkApp.getChatDatabase().getAllFriends();
        if(contacts.size() > 0) {
            // Clears the map before rebuilding from storage, so conversations held only in memory
            // are dropped.
            conversations.clear();
            for (Friend friend : contacts) {
                Conversation conversation = new Conversation(friend);
                List<ChatMessage> chatMessages = BBWinkApp.getChatDatabase().getChatHistory(friend.getId());
                if(chatMessages.size() > 0) {
                    conversation.addAllMessages(chatMessages);
                    // Uses the last element as the contact's latest message, which assumes
                    // loadMessages returns messages oldest first.
                    conversation.getContact().setLastMessage(chatMessages.get(chatMessages.size() -1));
                }
                for (ChatMessage message : chatMessages) {
                    // A message counts as unread only when it is not READED and was not sent by
                    // the current user.
                    if(message.getStatus() != ChatMessage.Status.READED && !AppHelper.isCurrentUser(message.getSender())) {
                        conversation.addUnreadMessageNumber();
                    }
                }
                // Keeps the first conversation if the same friend id appears twice in the stored
                // contacts.
                if(!this.conversations.containsKey(friend.getId())) {
                    this.conversations.put(friend.getId(), conversation);
                }
            }
            EventBus.getDefault().post(new Marker2());
            loaded = true;
        }
    }

    /**
     * getConversation creates the conversation when missing, so pinning an unknown id adds it to
     * memory too.
     */
    public void pinConversation(String friendId) {
        Conversation conversation = getConversation(friendId);
        if(conversation != null) {
            long currentTimeMillis = System.currentTimeMillis();
            conversation.getContact().setTopTime(currentTimeMillis);
            BBWinkApp.getChatDatabase().setFriendTopTime(friendId, currentTimeMillis);
            EventBus.getDefault().post(new Marker2());
        }
    }

    public void unpinConversation(String friendId) {
        Conversation conversation = getConversation(friendId);
        if(conversation != null) {
            // A top time of 0 marks the conversation as not pinned, in memory and in storage
            // alike.
            conversation.getContact().setTopTime(0L);
            BBWinkApp.getChatDatabase().setFriendTopTime(friendId, 0L);
            EventBus.getDefault().post(new Marker2());
        }
    }

    /**
     * Adds missing friends and fills an empty last message from storage; it never removes or
     * replaces an existing conversation.
     */
    void refreshConversations(Set<Friend> contacts) {
        for (Friend friend : contacts) {
            if(!conversations.containsKey(friend.getId())) {
                conversations.put(friend.getId(), new Conversation(friend));
            }
            Conversation conversation = conversations.get(friend.getId());
            if(conversation.getContact() != null && AppHelper.isEmptyValue(conversation.getContact().getLastMessage())) {
                ChatMessage message = BBWinkApp.getChatDatabase().getLastMessage(friend.getId());
                if(message != null)
                    conversation.getContact().setLastMessage(message);
            }
        }
    }

    public void resetLoaded() {
        loaded = false;
    }

    /**
     * The status is written onto chatMessage and reported to the callback; a JID error returns
     * early without calling the callback.
     */
    public void sendMessage(ChatMessage chatMessage, String stanzaId, Map<String, String> ext, SendStatusCallback callback) {
        if (chatMessage == null) {
            return;
        }
        Message message = new Message();
        try {
            message.setFrom(XmppStringUtils.escapeLocalpart(UserProfileManager.getInstance().getUserInfo().getId()) + "@im.host.example");
            message.setTo(JidCreate.from(chatMessage.getReceiver() + "@im.host.example"));
            message.setType(Message.Type.chat);
            message.setBody(chatMessage.getMessage());
            message.setStanzaId(chatMessage.getStanzaId());
            message.setThread(stanzaId);
            // Every message carries msg_type; keys in ext are set afterwards, so an ext entry
            // named msg_type replaces it.
            DefaultExtensionElement extensionElement = new DefaultExtensionElement("ext-info", "");
            extensionElement.setValue("msg_type", Integer.valueOf(chatMessage.getType()).toString());
            if(ext != null && ext.size() > 0) {
                for(String key : ext.keySet()) {
                    extensionElement.setValue(key, ext.get(key));
                }
            }
            message.addExtension(extensionElement);

        } catch (XmppStringprepException e) {
            Log.e("Message", "From jid wrong", e);
            chatMessage.setStatus(ChatMessage.Status.SENDED_FAIL);
            return;
        }
        // getConnection may build a new connection but does not connect it, so the send can fail
        // here until it is ready; in that case a reconnect is requested.
        if (!BBWinkApp.getImService().isConnected()) {
            // sending failed
            chatMessage.setStatus(ChatMessage.Status.SENDED_FAIL);
            BBWinkApp.getImService().start2();
        } else {
            try {
                ServerConnection.getInstance().getConnection().sendStanza(message);
                chatMessage.setStatus(ChatMessage.Status.SENDED);
            } catch (Exception e) {
                Log.e("Message", "Send message failed", e);
                chatMessage.setStatus(ChatMessage.Status.SENDED_FAIL);
            }
        }
        if(callback != null)
            callback.onStatusChanged(chatMessage.getStatus());
    }

    public void unlockContacts() {
        for(Conversation conversation : conversations.values()) {
            if(conversation.getContact() != null)
                conversation.getContact().setLocked(false);
        }
    }

    public interface SendStatusCallback {
        public void onStatusChanged(ChatMessage.Status status);
    }
}
