package com.altavel.dating.bbw.wink.data;

/**
 * Posted when a conversation was pinned to the top.
 */
public class StickTopDoneEvent {
}
