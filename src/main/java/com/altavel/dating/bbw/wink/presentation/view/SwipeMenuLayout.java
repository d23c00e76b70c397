/*
 * Lays out the first child at its measured width and lines up the other visible children past its
 * right edge, then brings them into view by scrolling the whole group horizontally. onLayout
 * records the total menu width, and the touch handlers use it as the scroll limit.
 * onInterceptTouchEvent claims a gesture once it moves past the touch slop, and onTouchEvent then
 * follows the finger within 0..menuWidth. On release or cancel, a 200 ms animator settles the row
 * fully open or fully closed.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row whose first child is the content and whose other children are menu buttons laid out
 * to its right; dragging the row to the left reveals the menu, and it snaps open or closed on
 * release.
 */
public class SwipeMenuLayout extends ViewGroup {

    private final int touchSlop;
    private boolean swipeEnable = true;
    /**
     * Sum of the widths of the visible menu children. It is set in onLayout and bounds the
     * horizontal scroll.
     */
    private int menuWidth;
    /**
     * Finger x at the latest ACTION_DOWN. Only the slop test in onInterceptTouchEvent reads it.
     */
    private float downX;
    /**
     * Finger x at the previous event. Each ACTION_MOVE scrolls by the difference from it.
     */
    private float lastX;
    /**
     * Kept so a new smooth scroll can cancel one still running. Otherwise two animators would
     * fight over scrollX.
     */
    private ValueAnimator scrollAnimator;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        if (!swipeEnable) {
            // Jumps closed without animation, so a disabled row never stays open.
            scrollTo(0, 0);
        }
    }

    public void smoothClose() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        // Starts from the current scroll, so a close halfway through a drag continues from where
        // the row is.
        scrollAnimator = ValueAnimator.ofInt(getScrollX(), x).setDuration(200);
        scrollAnimator.addUpdateListener(animation -> scrollTo((Integer) animation.getAnimatedValue(), 0));
        scrollAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        // The content sets the row's size. The menu buttons only add width off-screen.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int height = content.getMeasuredHeight();
        for (int i = 1; i < getChildCount(); i++) {
            // Each menu child picks its own width, with no limit, and gets exactly the content's
            // height.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(content.getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        int left = content.getMeasuredWidth();
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            // GONE buttons take no space, so they neither show nor count toward menuWidth.
            if (menu.getVisibility() != GONE) {
                menu.layout(left, 0, left + menu.getMeasuredWidth(), menu.getMeasuredHeight());
                left += menu.getMeasuredWidth();
            }
        }
        // For example, a content width of 1080 with buttons of 150 and 200 ends left at 1430, so
        // menuWidth is 350.
        menuWidth = left - content.getMeasuredWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnable) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Any move past the slop counts, including a mostly vertical one with a little
                // horizontal drift.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    // Stops the parent list from taking the gesture once the row has claimed it.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Starting from the claiming event, so the slop distance already covered does
                    // not make the row jump.
                    lastX = ev.getX();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnable) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left opens the row. With scrollX 40, lastX 300 and the finger
                // now at 280, x is 40 + 20 = 60.
                int x = (int) (getScrollX() + lastX - ev.getX());
                // Clamped so the row neither scrolls right of closed nor shows more than the menu.
                scrollTo(Math.max(0, Math.min(x, menuWidth)), 0);
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps past the half-way point. With menuWidth 350, a release at 200 opens to
                // 350, and at 150 it closes to 0.
                smoothScrollTo(getScrollX() > menuWidth / 2 ? menuWidth : 0);
                return true;
            default:
                return true;
        }
    }
}
