/*
 * Provides a pull-down header for SmartRefreshLayout that shows a centred 40 dp LoadingDrawable
 * spinner. Drag progress reaches onMoving, which fades the spinner in and grows and turns its arc.
 * When the refresh runs, onStartAnimator starts the spinner at full opacity, and onFinish stops
 * it. initView is called by every constructor, so the drawable is ready before the layout calls
 * back.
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

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.util.SmartUtil;

public class LoadingRefreshHeader extends RelativeLayout implements RefreshHeader {

    /**
     * Created in initView and drawn by the ImageView added there.
     */
    private LoadingDrawable drawable;

    public LoadingRefreshHeader(Context context) {
        super(context);
        initView(context);
    }

    public LoadingRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setGravity(Gravity.CENTER);
        ImageView iv = new ImageView(context);
        // The 40 dp square is converted to pixels for the current density.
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
        // With Translate, the header slides down together with the content.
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
        // Opacity is set back to full, since a drag can stop at a fraction below 255.
        drawable.setAlpha(0xff);
        drawable.start();
    }

    @Override
    public int onFinish(@NonNull RefreshLayout layout, boolean success) {
        drawable.stop();
        // The value is the delay in milliseconds the layout waits before closing the header.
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
        // Rebounds after release leave the spinner unchanged; only active drags reshape it.
        if (isDragging) {
            // At percent 0.25 the opacity becomes (int) 63.75 = 63.
            drawable.setAlpha((int) (0xff * percent));
            drawable.showArrow(true);
            // The arc end is percent * 0.8, capped at 0.8: 0.2 at 0.25 and 0.8 at a full pull or
            // beyond.
            drawable.setStartEndTrim(0, Math.min(0.8f, percent * 0.8f));
            drawable.setArrowScale(Math.min(1f, percent));
            // This simplifies to -0.25 + 2.4 * percent, and half of it is applied: 0.25 gives
            // 0.35, so 0.175 is passed.
            float rotateDegree = -0.25f + 0.4f * percent + percent * 2;
            drawable.setProgressRotation(rotateDegree * 0.5f);
            // invalidate redraws the header so the new spinner shape appears during the drag.
            invalidate();
        }
    }
}
