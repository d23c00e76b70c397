/*
 * Makes every page scroll last a fixed time by swapping ViewPager's private scroller through
 * reflection.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page scrolls (setCurrentItem with smooth scroll) last a set time.
 */
public class SimpleViewPager extends ViewPager {

    public SimpleViewPager(Context context) {
        super(context);
    }

    public SimpleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the pager's scroller with one that always takes duration ms.
     */
    public void setViewPagerScrollerDuraTion(final int duration) {
        try {
            // Reflection on private fields: the names must match the ViewPager library in use, or
            // the catch below runs.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            // sInterpolator is static, hence get(null); reusing it keeps the pager's easing curve
            // and changes only the timing.
            scrollerField.set(this, new Scroller(getContext(), (Interpolator) interpolatorField.get(null)) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    // The duration ViewPager computed is dropped, so each scroll run through this
                    // scroller takes exactly duration ms.
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // On failure the pager keeps its own scroller and default timing.
            Log.e("SimpleViewPager", "Cannot set the scroll duration", e);
        }
    }
}
