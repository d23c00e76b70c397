package com.altavel.dating.bbw.wink.data;

/**
 * Posted when a conversation was marked unread.
 */
public class MarkUnreadEvent {
}
