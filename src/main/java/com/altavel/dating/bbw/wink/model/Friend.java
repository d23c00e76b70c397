/*
 * Extends User with chat-list state for a matched contact: the last message, an unread count, a
 * lock flag, a match time and a top time. Every constructor starts with zero unread messages and
 * the locked flag set. Equality and hashing use only id and nickname, so two Friend objects with
 * the same pair match in sets and maps whatever their other state.
 */
package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.tool.AppHelper;

public class Friend extends User
{
    public static final String MATCH_TIME = "match_time";
    private ChatMessage lastMessage;
    private boolean isLocked;
    private String matchTime;
    private long topTime;
    private int unreadNumber;

    /**
     * The defaults leave the friend locked with no unread messages until the setters change them.
     */
    public Friend() {
        this.unreadNumber = 0;
        this.isLocked = true;
    }

    /**
     * Id and nickname are applied through setters after the default User constructor has run.
     */
    public Friend(String id, String nickname) {
        this.unreadNumber = 0;
        this.isLocked = true;
        setId(id);
        setNickname(nickname);
    }

    public Friend(String id, String nickname, String headImage, int gender) {
        super(id, nickname, headImage, gender);
        this.unreadNumber = 0;
        this.isLocked = true;
    }

    /**
     * Two friends are equal when both id and nickname match under AppHelper.objectsEqual; the lock
     * flag, unread count and last message are ignored.
     */
    public boolean equals(Object object) {
        if (object != null) {
            String id = this.getId();
            Friend info = (Friend) object;
            if (AppHelper.objectsEqual(id, info.getId()) && AppHelper.objectsEqual(this.getNickname(), info.getNickname())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public ChatMessage getLastMessage() {
        return this.lastMessage;
    }

    public String getMatchTime() {
        return this.matchTime;
    }

    public long getTopTime() {
        return this.topTime;
    }

    public int getUnreadNumber() {
        return this.unreadNumber;
    }

    /**
     * Adds the hash codes of id and nickname and counts a null one as 0, which keeps it consistent
     * with equals on the same two fields; with both null the result is 0.
     */
    public int hashCode() {
        String id = this.getId();
        int n = 0;
        if (id != null) {
            n = 0 + this.getId().hashCode();
        }
        if (this.getNickname() != null) {
            n += this.getNickname().hashCode();
        }
        return n;
    }

    public boolean isLocked() {
        return this.isLocked;
    }

    public void setLastMessage(ChatMessage chatMessage) {
        this.lastMessage = chatMessage;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public void setMatchTime(String matchTime) {
        this.matchTime = matchTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public void setUnreadNumber(int unreadNumber) {
        this.unreadNumber = unreadNumber;
    }
}
