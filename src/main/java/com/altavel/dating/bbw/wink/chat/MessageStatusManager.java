/*
 * Tracks outgoing messages that await a result, one timer per stanza id. scheduleTimeout starts a
 * 60-second timer on a three-thread scheduled pool and keeps its future by stanza id, and
 * cancelTask stops and forgets that timer. If the timer fires first, StatusCheckTask marks the
 * message SENDED_FAIL and posts a NamedMessage event. The single instance is created on the first
 * getInstance call.
 */
package com.altavel.dating.bbw.wink.chat;

import android.util.Log;

import com.altavel.dating.bbw.wink.data.NamedMessage;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Conversation;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MessageStatusManager {

    public Map<String, ScheduledFuture<?>> pendingTasks = new HashMap<>();
    public ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);

    public static MessageStatusManager instance;

    private MessageStatusManager() {

    }

    public static MessageStatusManager getInstance() {
        if(instance == null)
            instance = new MessageStatusManager();
        return instance;
    }

    public void cancelTask(String stanzaId) {
        ScheduledFuture<?> future = pendingTasks.get(stanzaId);
        if(future != null) {
            // cancel(true) also interrupts the check if it is already running. An unknown stanza
            // id leaves the map untouched.
            future.cancel(true);
            pendingTasks.remove(stanzaId);
        }
    }

    public void scheduleTimeout(String friendId, String stanzaId) {
        ScheduledFuture<?> future = scheduler.schedule(new StatusCheckTask(friendId, stanzaId), 60, TimeUnit.SECONDS);
        // A second call with the same stanza id replaces the stored future without cancelling the
        // earlier timer. Entries stay in the map after their timer fires, because only cancelTask
        // removes them.
        pendingTasks.put(stanzaId, future);
    }

    // Marks the message as failed once the timeout elapses without the task being cancelled.
    private static class StatusCheckTask implements Runnable {

        private String friendId;
        private String stanzaId;
        public StatusCheckTask(String id, String stanza) {
            friendId = id;
            stanzaId = stanza;
        }
        @Override
        public void run() {
            Log.i("MsgStatus", "Run message status task id=" + stanzaId);
            Conversation conversation = ConversationManager.getInstance().getConversation(friendId);
            for (ChatMessage message : conversation.getMessageList()) {
                // The search stops at the first message with this stanza id. If no message
                // matches, no status changes and no event is posted.
                if (message.getStanzaId().equals(stanzaId)) {
                    message.setStatus(ChatMessage.Status.SENDED_FAIL);
                    EventBus.getDefault().post(new NamedMessage(friendId, message));
                    break;
                }
            }
        }
    }
}
