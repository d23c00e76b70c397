/*
 * Draws a row of dots for a ViewPager, one per adapter page, and highlights the current page.
 * setViewPager builds the dots, registers this view as the pager's listener and selects the
 * current item. onPageSelected then swaps backgrounds between the previous and new dot and replays
 * a 300 ms animation of alpha 0.5 to 1 and scale 2 to 2.8. Every pager callback is also forwarded
 * to the listener from setOnPageChangeListener, if one is set.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.viewpager.widget.ViewPager;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.StyleAttrs;

public class CircleIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Replaced whenever attributes are given: by the attribute value, or by circle_main_b when
     * that attribute is missing.
     */
    private int selectedDrawable = R.drawable.circle_brown;
    private int unselectedDrawable = R.drawable.circle_gray;
    private AnimatorSet animatorIn;
    private AnimatorSet animatorOut;
    /**
     * Sizes in pixels; -1 means unset and is resolved in readAttributes.
     */
    private int indicatorMargin = -1;
    private int indicatorWidth = -1;
    private int indicatorHeight = -1;
    private ViewPager.OnPageChangeListener mOnIndicatorPageChangeListener;
    private ViewPager mViewpager;
    /**
     * Index of the dot drawn as selected; onPageSelected reads it to unselect that dot.
     */
    private int mLastPosition = 0;

    public CircleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleAttrs.CircleIndicator);
            // A missing width or height stays -1 and becomes 3 dp below; a missing margin defaults
            // to 15 px here, so the 3 dp margin applies only when attrs is null.
            indicatorWidth = typedArray.getDimensionPixelSize(8, -1);
            indicatorHeight = typedArray.getDimensionPixelSize(5, -1);
            indicatorMargin = typedArray.getDimensionPixelSize(6, 15);
            selectedDrawable = typedArray.getResourceId(2,
                    R.drawable.circle_main_b);
            unselectedDrawable = typedArray.getResourceId(3,
                    R.drawable.circle_gray);
            typedArray.recycle();
        }
        indicatorWidth = (indicatorWidth == -1) ? dpToPx(3) : indicatorWidth;
        indicatorHeight = (indicatorHeight == -1) ? dpToPx(3) : indicatorHeight;
        indicatorMargin = (indicatorMargin == -1) ? dpToPx(3) : indicatorMargin;
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        readAttributes(context, attrs);
        // Despite their names, these animate alpha 0.5 to 1, scaleX 2 to 2.8 and scaleY 2 to 2.8;
        // their targets stay null until setTarget is called.
        ObjectAnimator animatorScaleXIn = ObjectAnimator.ofFloat(null, "alpha", 0.5f, 1f);
        ObjectAnimator animatorAlphaIn = ObjectAnimator.ofFloat(null, "scaleX", 2f, 2.8f);
        ObjectAnimator animatorOutScaleY = ObjectAnimator.ofFloat(null, "scaleY", 2f, 2.8f);
        animatorOut = new AnimatorSet();
        animatorOut.setDuration(300L);
        animatorOut.play(animatorScaleXIn).with(animatorOutScaleY).with(animatorAlphaIn);
        // Both fields hold the same AnimatorSet, so every setTarget and start acts on one shared
        // animation.
        animatorIn = animatorOut;
    }

    /**
     * Each new dot gets indicatorMargin on its left and right, then the shared animation runs on
     * it.
     */
    private void addIndicator(@DrawableRes int drawableRes) {
        View indicator = new View(getContext());
        indicator.setBackgroundResource(drawableRes);
        addView(indicator, indicatorWidth, indicatorHeight);
        LayoutParams params = (LayoutParams) indicator.getLayoutParams();
        params.rightMargin = params.leftMargin = indicatorMargin;
        indicator.setLayoutParams(params);
        animatorOut.setTarget(indicator);
        animatorOut.start();
    }

    /**
     * Rounds to the nearest pixel, e.g. at density 2.625, 3 dp gives (int)(7.875 + 0.5) = 8 px.
     */
    public int dpToPx(float dps) {
        return (int)(dps * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The pager must already have an adapter, since its count is read directly; with no pages the
     * row stays empty and onPageSelected returns early.
     */
    private void createIndicators(ViewPager pager) {
        removeAllViews();
        int count = pager.getAdapter().getCount();
        if (count <= 0) {
            return;
        }
        addIndicator(selectedDrawable);
        for (int index = 1; index < count; index++) {
            addIndicator(unselectedDrawable);
        }
        // Replays the animation on the dot at mLastPosition, which setViewPager has just reset to
        // 0.
        animatorOut.setTarget(getChildAt(mLastPosition));
        animatorOut.start();
    }

    public void setViewPager(ViewPager pager) {
        mViewpager = pager;
        // Dot 0 is built as selected, so onPageSelected moves the selection from there to the
        // current item.
        mLastPosition = 0;
        createIndicators(pager);
        // Removing first keeps repeated setViewPager calls from registering this listener twice.
        mViewpager.removeOnPageChangeListener(this);
        mViewpager.addOnPageChangeListener(this);
        onPageSelected(mViewpager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
        if(mOnIndicatorPageChangeListener != null) {
            mOnIndicatorPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

    }

    @Override
    public void onPageSelected(int position) {
        if(mOnIndicatorPageChangeListener != null) {
            mOnIndicatorPageChangeListener.onPageSelected(position);
        }
        if (getChildCount() == 0) {
            return;
        }
        // Ending a running animation jumps it to its final values before it is retargeted.
        if(animatorIn.isRunning()) {
            animatorIn.end();
        }

        if(animatorOut.isRunning()) {
            animatorOut.end();
        }
        // The previous dot gets the unselected background and the new one the selected background;
        // mLastPosition then moves so the next change starts from here.
        View currentIndicator = getChildAt(mLastPosition);
        currentIndicator.setBackgroundResource(unselectedDrawable);
        animatorIn.setTarget(currentIndicator);
        animatorIn.start();
        View selectedIndicator = getChildAt(position);
        selectedIndicator.setBackgroundResource(selectedDrawable);
        animatorOut.setTarget(selectedIndicator);
        animatorOut.start();
        mLastPosition = position;

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(mOnIndicatorPageChangeListener != null) {
            mOnIndicatorPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Receives every pager callback this indicator forwards; passing null stops the forwarding.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnIndicatorPageChangeListener = listener;
    }

}
