/*
 * Copies one user's fresh profile fields onto the matching conversation contact and writes that
 * contact to the chat database. It then posts Marker2 on the main thread.
 */
package com.altavel.dating.bbw.wink.chat;

import android.os.AsyncTask;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.data.Marker2;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.model.UserInfo;

import org.greenrobot.eventbus.EventBus;

public class ContactUpdateTask extends AsyncTask<UserInfo, Void, Void> {

    @Override
    protected Void doInBackground(UserInfo... users) {
        // The update runs only for exactly one non-null user whose id is already in the database.
        // In every other case nothing changes, but Marker2 is still posted afterwards.
        if(users.length == 1 && users[0] != null && BBWinkApp.getChatDatabase().hasFriend(users[0].getId())) {
            // The Friend comes from the in-memory conversation, so the cached contact is edited in
            // place and the same object is then passed to updateFriend.
            Friend friend = ConversationManager.getInstance().getConversation(users[0].getId()).getContact();
            friend.setNickname(users[0].getNickname());
            friend.setHeadImage(users[0].getHeadImage());
            friend.setVipStatus(users[0].getVipStatus());
            friend.setVerifyStatus(users[0].getVerifyStatus());
            friend.setDeal_status(users[0].getDeal_status());
            friend.setGender(users[0].getGender());
            friend.setIsMatch(users[0].getIs_match());
            friend.setAvailable(users[0].getAvailable());

            BBWinkApp.getChatDatabase().updateFriend(friend);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        EventBus.getDefault().post(new Marker2());
    }
}
