// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh:SmartRefreshLayout, served by no registry): holds a
// content view and the RefreshHeader / RefreshFooter views declared among its children. Pulling the content down
// past the header (or up past the footer, at the end of the content) starts a refresh (or a load-more), as does
// autoRefresh(); the listeners are called, and finishRefresh / finishLoadMore close the header or footer again.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.util.SmartUtil;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout, RefreshKernel {
    private static final float DRAG_RATE = 0.5f;
    private static final float MAX_DRAG_RATE = 2.5f;

    private final int touchSlop;
    private View content;
    private RefreshHeader header;
    private RefreshFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private RefreshState state = RefreshState.None;
    private boolean noMoreData;
    private boolean initialized;
    /** The content's offset: above 0 the header shows, below 0 the footer. */
    private int spinner;
    private boolean dragging;
    private boolean pullingDown;
    private float downY;
    private float lastY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RefreshHeader) {
                header = (RefreshHeader) child;
            } else if (child instanceof RefreshFooter) {
                footer = (RefreshFooter) child;
            } else {
                content = child;
            }
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int h = child.getLayoutParams().height;
            child.measure(width, child == content ? MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
                    : h >= 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        if (content != null) {
            content.layout(0, spinner, w, h + spinner);
        }
        if (header != null) {
            header.getView().layout(0, spinner - headerHeight(), w, spinner);
        }
        if (footer != null) {
            footer.getView().layout(0, h + spinner, w, h + spinner + footerHeight());
        }
        if (!initialized) {
            initialized = true;
            if (header != null) {
                header.onInitialized(this, headerHeight(), maxDrag(headerHeight()));
            }
            if (footer != null) {
                footer.onInitialized(this, footerHeight(), maxDrag(footerHeight()));
            }
        }
    }

    private int headerHeight() {
        return header != null ? header.getView().getMeasuredHeight() : 0;
    }

    private int footerHeight() {
        return footer != null ? footer.getView().getMeasuredHeight() : 0;
    }

    /** How far the content must be pulled to start: the header's or footer's height, 60dp without one. */
    private static int trigger(int height) {
        return height > 0 ? height : SmartUtil.dp2px(60);
    }

    private static int maxDrag(int height) {
        return (int) (trigger(height) * MAX_DRAG_RATE);
    }

    private void setState(RefreshState newState) {
        RefreshState old = state;
        if (old == newState) {
            return;
        }
        state = newState;
        if (header != null) {
            header.onStateChanged(this, old, newState);
        }
        if (footer != null) {
            footer.onStateChanged(this, old, newState);
        }
    }

    private void moveSpinner(int value, boolean isDragging) {
        spinner = value;
        if (value >= 0 && header != null) {
            header.onMoving(isDragging, value / (float) trigger(headerHeight()), value, headerHeight(), maxDrag(headerHeight()));
        }
        if (value <= 0 && footer != null) {
            footer.onMoving(isDragging, -value / (float) trigger(footerHeight()), -value, footerHeight(), maxDrag(footerHeight()));
        }
        requestLayout();
    }

    private boolean canStartDrag(float dy) {
        if (state != RefreshState.None || Math.abs(dy) < touchSlop) {
            return false;
        }
        pullingDown = dy > 0;
        if (pullingDown) {
            return refreshListener != null && (content == null || !content.canScrollVertically(-1));
        }
        return loadMoreListener != null && !noMoreData && (content == null || !content.canScrollVertically(1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            dragging = canStartDrag(ev.getY() - downY);
            lastY = ev.getY();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = canStartDrag(ev.getY() - downY);
                    lastY = ev.getY();
                    return true;
                }
                // Content moves by half the finger's travel and is hard-clamped at maxDrag here,
                // unlike the library, which damps the pull more and more as it nears its maximum
                // drag.
                int value = spinner + (int) ((ev.getY() - lastY) * DRAG_RATE);
                lastY = ev.getY();
                if (pullingDown) {
                    value = Math.max(0, Math.min(value, maxDrag(headerHeight())));
                    setState(value >= trigger(headerHeight()) ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                } else {
                    value = Math.min(0, Math.max(value, -maxDrag(footerHeight())));
                    setState(-value >= trigger(footerHeight()) ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                }
                moveSpinner(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (state == RefreshState.ReleaseToRefresh) {
                        startRefresh();
                    } else if (state == RefreshState.ReleaseToLoad) {
                        startLoadMore();
                    } else {
                        close();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startRefresh() {
        setState(RefreshState.Refreshing);
        noMoreData = false;
        if (footer != null) {
            footer.setNoMoreData(false);
        }
        // Content jumps straight to the header's height here, unlike the library, which animates
        // the header open.
        moveSpinner(headerHeight(), false);
        start(header, headerHeight());
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        setState(RefreshState.Loading);
        // Content jumps straight to the footer's height here, unlike the library, which animates
        // the footer open.
        moveSpinner(-footerHeight(), false);
        start(footer, footerHeight());
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(this);
        }
    }

    private void start(RefreshInternal view, int height) {
        if (view != null) {
            view.onReleased(this, height, maxDrag(height));
            view.onStartAnimator(this, height, maxDrag(height));
        }
    }

    private void close() {
        // Content snaps back to offset 0 at once here, unlike the library, which animates the
        // rebound.
        moveSpinner(0, false);
        setState(RefreshState.None);
    }

    /**
     * Shows the header and calls the refresh listener, unless a refresh or load-more is running.
     */
    @Override
    public boolean autoRefresh() {
        if (state != RefreshState.None) {
            return false;
        }
        setState(RefreshState.PullDownToRefresh);
        // After a post, startRefresh opens the header in one step here, unlike the library, which
        // animates the header sliding open.
        post(this::startRefresh);
        return true;
    }

    @Override
    public RefreshLayout finishRefresh(boolean success) {
        if (state == RefreshState.Refreshing) {
            int delay = header != null ? header.onFinish(this, success) : 0;
            setState(RefreshState.RefreshFinish);
            postDelayed(() -> {
                if (state == RefreshState.RefreshFinish) {
                    close();
                }
            }, delay);
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        return finishLoadMore(0, true, false);
    }

    /**
     * After delayed ms the footer closes; with noMoreData set, pulling up no longer loads until the
     * next refresh.
     */
    @Override
    public RefreshLayout finishLoadMore(int delayed, boolean success, boolean noMoreData) {
        postDelayed(() -> {
            this.noMoreData = noMoreData;
            if (footer != null) {
                footer.setNoMoreData(noMoreData);
            }
            if (state == RefreshState.Loading) {
                int delay = footer != null ? footer.onFinish(this, success) : 0;
                setState(RefreshState.LoadFinish);
                postDelayed(() -> {
                    if (state == RefreshState.LoadFinish) {
                        close();
                    }
                }, delay);
            }
        }, delayed);
        return this;
    }
}
