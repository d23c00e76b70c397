/*
 * Drives the chat connection lifecycle and keeps in-memory conversations in step with EventBus
 * events. start2 registers for events and posts connect() to a dedicated HandlerThread. connect
 * creates the connection if needed, attaches listeners and parsers, enables reconnection, opens
 * the connection and loads conversations. stop unregisters and posts disconnect() to the same
 * thread, so connect and disconnect run one after another in posting order. Incoming stanzas go to
 * MessageStanzaHandler and IqStanzaHandler, while the subscriber methods update message status,
 * unread counts and lock state. status and remainingCount are touched only through synchronized
 * methods.
 */
package com.altavel.dating.bbw.wink.chat;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.handler.IqStanzaHandler;
import com.altavel.dating.bbw.wink.chat.handler.MessageStanzaHandler;
import com.altavel.dating.bbw.wink.chat.provider.FriendListIqProvider;
import com.altavel.dating.bbw.wink.chat.provider.GenericExtensionProvider;
import com.altavel.dating.bbw.wink.chat.provider.HistoryIqProvider;
import com.altavel.dating.bbw.wink.chat.provider.LastMessageIqProvider;
import com.altavel.dating.bbw.wink.data.FlaggedText;
import com.altavel.dating.bbw.wink.data.MessageHolder;
import com.altavel.dating.bbw.wink.data.NamedMessage;
import com.altavel.dating.bbw.wink.data.NewMessageEvent;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Conversation;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class ChatService {

    /**
     * The listener instances are created once in init and reused, so each remove call targets the
     * same object that was added earlier.
     */
    private ChatConnectionListener connectionListener;
    private StanzaListener messageListener;
    private StanzaListener iqListener;

    /**
     * Type filters route Message stanzas and IQ stanzas to their separate handlers.
     */
    private StanzaTypeFilter messageFilter = new StanzaTypeFilter(Message.class);
    private StanzaTypeFilter iqFilter = new StanzaTypeFilter(IQ.class);

    /**
     * The backend thread runs connect, disconnect and contact requests off the caller's thread,
     * one at a time in posting order.
     */
    private HandlerThread backendThread;
    private Handler backendHandler;

    /**
     * Starts at 1 and is changed only through setStatus.
     */
    private int status = 1;
    private int remainingCount;

    /**
     * Calling getInstance() here creates the MessageStatusManager singleton together with the
     * service.
     */
    public ChatService() {
        init();

        MessageStatusManager.getInstance();
    }

    /**
     * Runs on an EventBus background thread. It finds the message in the receiver's conversation
     * by stanza id, marks it SENDED and stops at the first match. It assumes that conversation
     * exists and that every listed message has a non-null stanza id, since getStanzaId().equals is
     * called on each.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.ASYNC)
    public void onMessageResend(MessageHolder messageHolder) {
        Conversation c = ConversationManager.getInstance().getConversation(messageHolder.message.getReceiver());
        for (ChatMessage m : c.getMessageList()) {
            if (m.getStanzaId().equals(messageHolder.message.getStanzaId())) {
                m.setStatus(ChatMessage.Status.SENDED);
                break;
            }
        }
    }

    @Subscribe(priority = 2, threadMode = ThreadMode.ASYNC)
    public void onMessageSentFail(NamedMessage namedMessage) {
        // Stores the failure (is_read -1) before marking the in-memory copy as failed.
        BBWinkApp.getChatDatabase().markMessageRead(Long.valueOf(namedMessage.message.getId()).toString(), -1);

        // Change status of current local message
        Conversation c = ConversationManager.getInstance().getConversation(namedMessage.name);
        for (ChatMessage m : c.getMessageList()) {
            // Failed messages are matched by numeric id, while resends are matched by stanza id.
            if (m.getId() == namedMessage.message.getId()) {
                m.setStatus(ChatMessage.Status.SENDED_FAIL);
                break;
            }
        }
    }

    /**
     * Priority 3 in POSTING mode means this runs synchronously on the posting thread
     * (receiveMessage's thread) ahead of lower-priority POSTING subscribers. Events with an empty
     * user id are ignored. The sender is event.userId and the receiver is the current user.
     */
    @Subscribe(priority = 3, threadMode = ThreadMode.POSTING)
    public void onNewMessage(NewMessageEvent event) {
        if (!AppHelper.isEmptyValue(event.userId)) {
            ChatMessage msg = new ChatMessage(event.id, event.userId, UserProfileManager.getInstance().getUserInfo().getId(), event.message, event.time);

            msg.setType(event.type);
            msg.setVoiceLength(event.voiceLength);

            Log.i("ChatService", "receive message:" + msg.getMessage() + " type: " + msg.getType() + " vl: " + msg.getVoiceLength());

            Conversation conversation = ConversationManager.getInstance().getConversation(event.userId);

            /**
             *  为当前收到消息的联系人设置最后一条消息
             */
            conversation.getContact().setLastMessage(msg);

            /**
             *  如果消息 id 合法，加入当前会话
             */
            if (msg.getId() >= 0L) {
                conversation.addMessage(msg);
            }

            // The unread count grows whenever the conversation is not open, even if the message
            // was not added above. For example, a message with id -1 in a closed chat still sets
            // the last message and bumps the count.
            if (!conversation.isChating()) {
                conversation.addUnreadMessageNumber();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onVipPurchased(FlaggedText flaggedText) {
        // Only a true flag unlocks anything: in-memory contacts first, then the stored friends.
        if (flaggedText.flag) {
            // Unlock all currently locked contacts in memory
            ConversationManager.getInstance().unlockContacts();

            BBWinkApp.getChatDatabase().unlockAllFriends();
        }
    }

    /**
     * Runs on the backend thread right after openConnection. Local conversations are loaded first,
     * and the server is asked for the first contact page only when none were found locally.
     */
    private void loadConversations() {
        Log.i("ChatService", "Current conversations count: " + ConversationManager.getInstance().getConversations().size());

        // First, load from local conversation store
        ConversationManager.getInstance().loadConversations();

        Log.i("ChatService", "Current conversations count after load: " + ConversationManager.getInstance().getConversations().size());

        // Request the contact list from server only when nothing was loaded locally
        if (ConversationManager.getInstance().getConversations().size() == 0) {
            ChatIqHelper.requestContactList(0);
        }
    }

    private void enableReconnection() {
        Log.i("ChatService", "Enable IM reconnection");

        // Reconnection is bound to the current connection instance, with a random, increasing
        // delay between attempts.
        ReconnectionManager mgr = ReconnectionManager.getInstanceFor(ServerConnection.getInstance().getConnection());
        mgr.enableAutomaticReconnection();
        mgr.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);
    }

    private void startBackendThread() {
        backendThread = new HandlerThread("MessageServiceBackend");
        backendThread.start();

        // The handler is bound to the new thread's looper, so every posted runnable runs on that
        // thread in order.
        backendHandler = new Handler(backendThread.getLooper());
    }

    /**
     * Creates the connection when none exists and gives up, after logging, if creation throws.
     * When the connection is not both connected and authenticated, it wires listeners, parsers and
     * reconnection before opening the connection, so the first incoming stanzas are already
     * handled. If already connected, the call does nothing.
     */
    private void connect() {
        if (ServerConnection.getInstance().getConnection() == null) {
            try {
                ServerConnection.getInstance().createConnection();
            } catch (Exception e) {
                Log.e("ChatService", "Create connection failed", e);
                return;
            }
        }

        if (ServerConnection.getInstance().getConnection() != null && !isConnected()) {
            Log.i("ChatService", "Initializing IM connection...");

            // Removing before adding keeps a repeated connect from registering the same listener
            // twice.
            ServerConnection.getInstance().getConnection().removeConnectionListener(connectionListener);
            ServerConnection.getInstance().getConnection().addConnectionListener(connectionListener);

            removeStanzaListeners();
            addStanzaListeners();

            registerProviders();
            enableReconnection();

            ServerConnection.getInstance().openConnection();

            // Load conversations in background
            loadConversations();
        }
    }

    private void disconnect() {
        removeStanzaListeners();

        ServerConnection.getInstance().disconnect();
    }

    /**
     * Removes and then re-adds each provider, so repeated calls replace rather than stack them.
     * The history and contact IQ parsers match the element names and namespaces used by
     * ChatIqHelper's requests.
     */
    private void registerProviders() {
        ProviderManager.removeExtensionProvider("messageid", "urn:xmpp:property");
        ProviderManager.addExtensionProvider("messageid", "urn:xmpp:property", new GenericExtensionProvider());

        ProviderManager.removeIQProvider("lastmsg", "urn:xmpp:friendship");
        ProviderManager.addIQProvider("lastmsg", "urn:xmpp:friendship", new LastMessageIqProvider());

        ProviderManager.removeIQProvider("history", "urn:xmpp:archive");
        ProviderManager.addIQProvider("history", "urn:xmpp:archive", new HistoryIqProvider());

        ProviderManager.removeIQProvider("contact", "urn:xmpp:friendship");
        ProviderManager.addIQProvider("contact", "urn:xmpp:friendship", new FriendListIqProvider());
    }

    private void addStanzaListeners() {
        if (ServerConnection.getInstance().getConnection() != null) {
            Log.i("ChatService", "Register IM listeners");

            // Async listeners are called off the connection's reader thread, so the handlers' work
            // does not block stanza parsing.
            ServerConnection.getInstance().getConnection().addAsyncStanzaListener(messageListener, messageFilter);
            ServerConnection.getInstance().getConnection().addAsyncStanzaListener(iqListener, iqFilter);
        }
    }

    private void removeStanzaListeners() {
        if (ServerConnection.getInstance().getConnection() != null) {
            Log.i("ChatService", "Unregister IM listeners");

            ServerConnection.getInstance().getConnection().removeAsyncStanzaListener(messageListener);
            ServerConnection.getInstance().getConnection().removeAsyncStanzaListener(iqListener);
        }
    }

    /**
     * Size of the last contact page the server sent; more pages are asked for while it is above 0.
     */
    public synchronized int getRemainingCount() {
        return remainingCount;
    }

    /**
     * Stores the size of the last contact page reported by the server.
     */
    public synchronized void updateFriendCount(int count) {
        remainingCount = count;
    }

    public synchronized int getStatus() {
        return status;
    }

    /**
     * Safe to call repeatedly: the EventBus registration is checked first, and the listeners are
     * removed before being re-added.
     */
    public void attach() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Add listeners and register providers every time when service is attached again
        removeStanzaListeners();
        addStanzaListeners();
        registerProviders();
    }

    /**
     * Called by the constructor. The listener instances must exist before connect or attach
     * register them.
     */
    public void init() {
        connectionListener = new ChatConnectionListener(this);
        messageListener = new MessageStanzaHandler();
        iqListener = new IqStanzaHandler();

        startBackendThread();
    }

    public boolean isConnected() {
        XMPPTCPConnection conn = ServerConnection.getInstance().getConnection();
        // Requires both a live connection and completed authentication; a connected but
        // unauthenticated connection counts as not connected.
        return conn != null && conn.isConnected() && conn.isAuthenticated();
    }

    public void requestContacts(long pushTimepoint) {
        // Request contact list in message service backend thread
        backendHandler.post(() -> ChatIqHelper.requestContactList(pushTimepoint));
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    /**
     * Recreates the backend thread if it is missing or no longer alive, then posts connect() to it
     * so connecting never blocks the caller.
     */
    public void start2() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (backendThread == null || !backendThread.isAlive()) {
            startBackendThread();
        }

        Log.i("ChatService", "Current connection status " + ServerConnection.getInstance().getState());
        backendHandler.post(() -> connect());
    }

    /**
     * Unregisters first so no more events arrive, then disconnects in the background. The backend
     * thread keeps running, so a later start2 reuses it.
     */
    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Disconnect asynchronously in background
        backendHandler.post(() -> disconnect());
    }

}
