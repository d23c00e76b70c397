package com.altavel.dating.bbw.wink.data;

/**
 * Posted when a chat deal (gift/unlock) was done, so the chat refreshes on return.
 */
public class DealEvent {
}
