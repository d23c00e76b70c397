package com.altavel.dating.bbw.wink.data;

/**
 * Posted when a new match was made.
 */
public class MatchEvent {
}
