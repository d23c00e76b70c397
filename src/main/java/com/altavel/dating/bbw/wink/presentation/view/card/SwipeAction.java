/*
 * Names the two outcomes a swipe can report: like or dislike.
 */
package com.altavel.dating.bbw.wink.presentation.view.card;

public enum SwipeAction {
    LIKE, DISLIKE
}
