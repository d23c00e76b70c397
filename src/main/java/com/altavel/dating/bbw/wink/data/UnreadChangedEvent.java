package com.altavel.dating.bbw.wink.data;

/**
 * Posted when the unread count of a conversation changed.
 */
public class UnreadChangedEvent {
}
