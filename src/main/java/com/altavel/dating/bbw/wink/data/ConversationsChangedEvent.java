package com.altavel.dating.bbw.wink.data;

/**
 * Posted when the loaded conversation list changed.
 */
public class ConversationsChangedEvent {
}
