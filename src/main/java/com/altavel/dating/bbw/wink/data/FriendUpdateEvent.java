package com.altavel.dating.bbw.wink.data;

/**
 * Posted when a friend entry changed; the home screen recounts the chat badge.
 */
public class FriendUpdateEvent {
}
