package com.altavel.dating.bbw.wink.data;

/**
 * Asks the home screen to play its match/like animation.
 */
public class AnimationRequestEvent {
}
