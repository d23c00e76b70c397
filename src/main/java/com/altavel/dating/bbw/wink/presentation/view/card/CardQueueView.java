package com.altavel.dating.bbw.wink.presentation.view.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.altavel.dating.bbw.wink.ActionCallback;
import com.altavel.dating.bbw.wink.data.CardHolder;
import com.altavel.dating.bbw.wink.data.Nil;
import com.altavel.dating.bbw.wink.fragment.QuickMatchFragment2;
import com.altavel.dating.bbw.wink.model.User;

import org.greenrobot.eventbus.EventBus;

/**
 * The swipe deck: up to three cards from the CardStack, the top one last. The top card follows a
 * horizontal drag; let go beyond a quarter of the width it flies out (right = LIKE, left =
 * DISLIKE), otherwise it springs back. swipeCard does the same from the buttons. A tap that no
 * child takes posts the touched screen region (photo paging). When the queue runs dry more users
 * are asked for with a Nil event; the stack is empty only once that answers no one.
 */
public class CardQueueView extends FrameLayout {

    private static final int VISIBLE_CARDS = 3;

    private final int touchSlop;
    private final TouchRegionDetector regionDetector;
    private CardStack cardStack;
    private SwipeListener listener;
    private QuickMatchFragment2 parentFragment;
    private float downX;
    private boolean dragging;
    private boolean swiping;
    private boolean moreRequested;

    public CardQueueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        regionDetector = new TouchRegionDetector(context);
    }

    public void setAdapter(CardStack cardStack) {
        this.cardStack = cardStack;
    }

    public void setCardEventListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setParentFragment(QuickMatchFragment2 fragment) {
        this.parentFragment = fragment;
    }

    public UserCardView getTopCard() {
        return getChildCount() == 0 ? null : (UserCardView) getChildAt(getChildCount() - 1);
    }

    public void reloadCards() {
        removeAllViews();
        moreRequested = false;
        for (int i = 0; i < VISIBLE_CARDS; i++) {
            addNextCard();
        }
        listener.onCardsLoaded();
    }

    public void fadeInCards(ActionCallback onShown) {
        setAlpha(0f);
        animate().alpha(1f).setDuration(300).withEndAction(onShown::onAction).start();
    }

    /**
     * Throws the top card out to the right (LIKE) or left (DISLIKE), animated or at once.
     */
    public void swipeCard(SwipeAction action, boolean animate) {
        UserCardView top = getTopCard();
        if (top == null || swiping) {
            return;
        }
        parentFragment.playHeartAnimation(action);
        parentFragment.animateActionIcon(action);
        flyOut(top, action, animate);
    }

    private void addNextCard() {
        View card = cardStack.nextCard();
        if (card == null) {
            if (!moreRequested) {
                moreRequested = true;
                EventBus.getDefault().post(new Nil());
            }
            return;
        }
        moreRequested = false;
        addView(card, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A load-more has answered: its users fill the empty places under the shown cards; with none
     * shown, the stack is empty.
     */
    public void onMoreLoaded() {
        moreRequested = false;
        while (getChildCount() < VISIBLE_CARDS && cardStack.size() > getChildCount()) {
            addNextCard();
        }
        reportStack();
    }

    /**
     * Shows the top card, or the empty state once no card is left and no load-more is still out.
     */
    private void reportStack() {
        if (getChildCount() > 0) {
            listener.onCardShown();
        } else if (!moreRequested) {
            listener.onStackEmpty();
        }
    }

    private void flyOut(UserCardView card, SwipeAction action, boolean animate) {
        swiping = true;
        float targetX = (action == SwipeAction.LIKE ? 1.5f : -1.5f) * getWidth();
        card.animate().translationX(targetX).rotation(action == SwipeAction.LIKE ? 20 : -20)
                .setDuration(animate ? 300 : 0).withEndAction(() -> onCardGone(card, action)).start();
    }

    private void onCardGone(UserCardView card, SwipeAction action) {
        User user = card.getContent();
        removeView(card);
        cardStack.removeShown(user);
        swiping = false;
        listener.onSwipe(user, action);
        addNextCard();
        reportStack();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !dragging
                && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging && !swiping && getTopCard() != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        UserCardView top = getTopCard();
        if (top == null || swiping) {
            return false;
        }
        float dx = ev.getX() - downX;
        SwipeAction action = dx > 0 ? SwipeAction.LIKE : SwipeAction.DISLIKE;
        float threshold = getWidth() / 4f;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    top.setTranslationX(dx);
                    top.setRotation(20 * dx / getWidth());
                    parentFragment.moveActionIcon(action, Math.min(1f, Math.abs(dx) / threshold));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    EventBus.getDefault().post(new CardHolder(regionDetector.getTouchRegion(ev.getRawX(), ev.getRawY())));
                } else if (Math.abs(dx) > threshold) {
                    swipeCard(action, true);
                } else {
                    springBack(top);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                springBack(top);
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void springBack(UserCardView card) {
        parentFragment.hideActionIcon();
        card.animate().translationX(0).rotation(0).setDuration(200).start();
    }
}
