package com.altavel.dating.bbw.wink.data;

/**
 * Tells the chat list that a conversation changed and should be redrawn.
 */
public class ChatListRefreshEvent {
}
