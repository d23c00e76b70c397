package com.altavel.dating.bbw.wink.data;

/**
 * Posted when chat history for the open conversation arrived.
 */
public class HistoryReceivedEvent {
}
