/*
 * Provides a pull-up footer for SmartRefreshLayout that shows a 40 dp LoadingDrawable spinner
 * centred in itself. While the user drags, onMoving derives the spinner's opacity, arc length,
 * arrow size and rotation from the drag fraction. Once loading starts, onStartAnimator runs the
 * spinner at full opacity until onFinish stops it. Every constructor calls initView, so the
 * drawable exists before any layout callback arrives.
 */
package com.altavel.dating.bbw.wink.presentation.view.refreshlist;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.util.SmartUtil;

public class LoadingRefreshFooter extends RelativeLayout implements RefreshFooter {

    /**
     * Set once in initView and shown through the ImageView added there.
     */
    private LoadingDrawable drawable;

    public LoadingRefreshFooter(Context context) {
        super(context);
        initView(context);
    }

    public LoadingRefreshFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingRefreshFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setGravity(Gravity.CENTER);
        ImageView iv = new ImageView(context);
        // dp2px converts 40 dp to pixels for the screen density, so the spinner keeps the same
        // physical size.
        LayoutParams layoutParams = new LayoutParams(SmartUtil.dp2px(40), SmartUtil.dp2px(40));
        iv.setLayoutParams(layoutParams);
        drawable = new LoadingDrawable(context, this);
        drawable.setColorSchemeColors(Color.WHITE);
        iv.setImageDrawable(drawable);
        addView(iv);
    }

    @Override
    @NonNull
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate makes the footer move along with the content instead of staying fixed behind
        // it.
        return SpinnerStyle.Translate;
    }

    @Override
    public void setPrimaryColors(int... colors) {

    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout layout, int height, int maxDragHeight) {
        // Opacity is reset to full because a drag can leave it partly transparent.
        drawable.setAlpha(0xff);
        drawable.start();
    }

    @Override
    public int onFinish(@NonNull RefreshLayout layout, boolean success) {
        drawable.stop();
        // The layout waits 200 ms before retracting the footer, so the stopped spinner stays
        // visible briefly.
        return 200;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {

    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // Only finger drags update the spinner; movement after release, such as the rebound,
        // leaves it as it is.
        if (isDragging) {
            // Opacity follows the drag: at percent 0.5 it is (int) 127.5 = 127.
            drawable.setAlpha((int) (0xff * percent));
            drawable.showArrow(true);
            // The arc end grows at 0.8 per unit of percent and is capped at 0.8: it is 0.4 at 0.5
            // and stays at 0.8 from 1.0 on.
            drawable.setStartEndTrim(0, Math.min(0.8f, percent * 0.8f));
            drawable.setArrowScale(Math.min(1f, percent));
            // This equals -0.25 + 2.4 * percent, halved before use: 0 gives -0.125, 0.5 gives
            // 0.475 and 1.0 gives 1.075.
            float rotateDegree = -0.25f + 0.4f * percent + percent * 2;
            drawable.setProgressRotation(rotateDegree * 0.5f);
            invalidate();
        }
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        // Returns false and keeps no state, so the no-more flag sent by the layout changes nothing
        // in this view.
        return false;
    }
}
