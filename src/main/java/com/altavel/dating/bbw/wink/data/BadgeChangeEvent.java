package com.altavel.dating.bbw.wink.data;

/**
 * Tells the home screen that the badge counts changed.
 */
public class BadgeChangeEvent {
}
