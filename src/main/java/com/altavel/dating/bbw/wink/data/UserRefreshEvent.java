package com.altavel.dating.bbw.wink.data;

/**
 * Posted after the current user's profile was refreshed from the server.
 */
public class UserRefreshEvent {
}
