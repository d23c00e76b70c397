package com.altavel.dating.bbw.wink.data;

/**
 * Posted when the VIP status of the current user was (re)checked.
 */
public class VipStatusEvent {
}
