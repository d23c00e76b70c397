/*
 * Refreshes the chat list in the background. On a worker thread it rebuilds conversations from the
 * profile's friend set, sends an online presence and stores any friend missing from the chat
 * database. On the main thread it then posts a Marker2 event so subscribers can react.
 */
package com.altavel.dating.bbw.wink.chat;

import android.os.AsyncTask;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Marker2;
import com.altavel.dating.bbw.wink.model.Friend;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ChatLoadTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
        ConversationManager.getInstance().refreshConversations(UserProfileManager.getInstance().getFriends());
        ServerConnection.getInstance().sendOnlinePresence();
        Set<Friend> friends = UserProfileManager.getInstance().getFriends();
        for(Friend friend : friends) {
            // Only friends with no stored record are inserted, and records that already exist are
            // left unchanged here.
            if(BBWinkApp.getChatDatabase().getFriend(friend.getId()) == null)
                BBWinkApp.getChatDatabase().saveFriend(friend);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        EventBus.getDefault().post(new Marker2());
    }
}
