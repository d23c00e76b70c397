/*
 * Runs chat database writes on one dedicated background thread and sends read markers to the
 * server from the calling thread. The constructor starts the HandlerThread and binds a Handler to
 * its looper, so work posted by deleteChat, archiveChat and saveMessage runs one task at a time in
 * posting order. Once stop() quits the looper, work posted later does not run.
 */
package com.altavel.dating.bbw.wink.chat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.tool.AppHelper;

public class ArchiveManager {

    private Context context;
    private HandlerThread thread;
    private Handler handler;
    public ArchiveManager(Context ctx) {
        context = ctx;
        thread = new HandlerThread("ArchiveManagerThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void deleteChat(final String friendId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BBWinkApp.getChatDatabase().markChatRead(friendId);
            }
        });
        // The server call passes null where archiveChat passes a message id. It runs on the
        // caller's thread right after posting, so it can go out before the database write has
        // finished.
        ChatIqHelper.markAsRead(ServerConnection.getInstance().getConnection(), friendId, null);
    }

    public void archiveChat(final String friendId, final long msgId) {
        // The id is sent as its decimal string, so 42 becomes "42", both for the database update
        // and for the server call.
        handler.post(() -> BBWinkApp.getChatDatabase().markMessageRead(Long.valueOf(msgId).toString(), 1));
        ChatIqHelper.markAsRead(ServerConnection.getInstance().getConnection(), friendId, Long.valueOf(msgId).toString());
    }

    public void stop() {
        thread.quit();
    }

    public void saveMessage(final ChatMessage message) {
        // Null messages and messages whose text AppHelper.isEmptyValue rejects are dropped without
        // posting anything.
        if(message != null && !AppHelper.isEmptyValue(message.getMessage())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BBWinkApp.getChatDatabase().insertMessage(message);
                }
            });
        }
    }
}
