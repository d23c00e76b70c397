package com.altavel.dating.bbw.wink.data;

/**
 * Posted when the user taps a locked chat message.
 */
public class LockedMessageClickEvent {
}
