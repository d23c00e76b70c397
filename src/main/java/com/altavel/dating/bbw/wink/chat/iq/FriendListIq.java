/*
 * Carries the friends parsed from a friend-list IQ reply. FriendListIqProvider fills it through
 * addFriend, and the stanza handler reads it with getFriends. Its child element builder returns
 * null.
 */
package com.altavel.dating.bbw.wink.chat.iq;

import com.altavel.dating.bbw.wink.model.Friend;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class FriendListIq extends IQ{
    /**
     * Created eagerly, so getFriends returns an empty list rather than null when no friend was
     * added.
     */
    private List<Friend> friends = new ArrayList<>();
    /**
     * Creates a new IQ with the specified root element name and namespace.
     */
    public FriendListIq(String rootElement, String namespace) {
        super(rootElement, namespace);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }

    public void addFriend(Friend friend){
        // Null friends are skipped, so the list holds only real entries.
        if (friend == null){
            return;
        }
        if (friends == null){
            friends = new ArrayList<>();
        }
        friends.add(friend);
    }

    public List<Friend> getFriends(){
        return friends;
    }
}
