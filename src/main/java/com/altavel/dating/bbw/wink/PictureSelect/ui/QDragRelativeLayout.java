/*
 * Turns a downward drag into a pull-to-close gesture. onInterceptTouchEvent records the down
 * position and claims the gesture once a move passes the touch slop, is more vertical than
 * horizontal, and the listener's canLoadMore() returns false. onTouchEvent then moves the layout
 * with the finger, and on release either calls the listener's refresh() or animates back to rest.
 * Both methods share the down position and the dragging flag.
 */
package com.altavel.dating.bbw.wink.PictureSelect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Follows a downward drag while the listener's content is scrolled to the top (canLoadMore() is
 * false). Released beyond a quarter of its height it calls refresh() to close; otherwise it slides
 * back.
 */
public class QDragRelativeLayout extends RelativeLayout {

    private LoadCallback listener;
    private final int touchSlop;
    /**
     * Raw screen coordinates are used because the layout itself moves while dragging, which would
     * shift view-relative positions.
     */
    private float downX;
    private float downY;
    private boolean dragging;

    public QDragRelativeLayout(Context context) {
        this(context, null);
    }

    public QDragRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDragCloseListener(LoadCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - downY;
                // With a slop of 24, a move of dy 30 and dx 10 starts a drag. A move of dy 30 and
                // dx 40 does not, and neither does any upward move.
                if (!dragging && listener != null && dy > touchSlop && dy > Math.abs(ev.getRawX() - downX)
                        && !listener.canLoadMore()) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return onInterceptTouchEvent(ev);
                }
                // Clamped at 0, so moving the finger back above the start point leaves the layout
                // at rest instead of lifting it.
                setTranslationY(Math.max(0, ev.getRawY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // On an 800 px tall layout, a release past 200 px calls refresh(), while a
                    // release at 150 px slides back over 200 ms. The listener is non-null here,
                    // because dragging is only set when one exists.
                    if (getTranslationY() > getHeight() / 4f) {
                        listener.refresh();
                    } else {
                        animate().translationY(0).setDuration(200).start();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
