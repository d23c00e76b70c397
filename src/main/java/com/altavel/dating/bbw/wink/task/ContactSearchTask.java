package com.altavel.dating.bbw.wink.task;

import android.os.AsyncTask;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.data.FriendList;
import com.altavel.dating.bbw.wink.model.Friend;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Finds the chat contacts whose nickname contains the keyword and posts them as a FriendList.
 */
public class ContactSearchTask extends AsyncTask<String, Void, List<Friend>> {
    @Override
    protected List<Friend> doInBackground(String... keywords) {
        return BBWinkApp.getChatDatabase().searchFriends(keywords[0]);
    }

    @Override
    protected void onPostExecute(List<Friend> friends) {
        EventBus.getDefault().post(new FriendList(friends));
    }
}
