/*
 * Callbacks for a swipe with its action, an empty stack, a shown card and loaded cards.
 */
package com.altavel.dating.bbw.wink.presentation.view.card;

import com.altavel.dating.bbw.wink.model.User;

public interface SwipeListener {
    void onSwipe(User user, SwipeAction action);

    void onStackEmpty();

    void onCardShown();

    void onCardsLoaded();
}
