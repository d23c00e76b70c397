/*
 * Draws a row of dots, one per ViewPager page, with the current page's dot in the selected
 * drawable. setViewPager builds the dots and registers this view as the pager's page listener.
 * onPageSelected then swaps the drawables of the old and new dot and runs a short fade-in, and
 * every pager callback is forwarded to an optional outside listener. Registration is dropped on
 * detach and restored on attach.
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
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.StyleAttrs;

public class longCircleIndicator  extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Sizes in pixels; -1 means unset and becomes 2 dp in initAttrs.
     */
    private int dotWidth = -1;

    private int dotMargin = -1;

    private int dotHeight = -1;

    @DrawableRes
    private int selectedDrawable = R.drawable.circle_brown;
    @DrawableRes private int unselectedDrawable = R.drawable.circle_gray;

    private ViewPager viewPager;

    private OnPageChangeListener pageChangeListener;

    private AnimatorSet animatorIn;
    private AnimatorSet animatorOut;

    /**
     * Index of the dot drawn as selected; onPageSelected reads it to find the dot to turn back.
     */
    private int currentPosition = 0;

    public longCircleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public longCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * addView with a width and height creates LinearLayout params, which is why the cast below
     * holds; margins go on both sides of each dot.
     */
    private void addDot(@DrawableRes int drawableRes) {
        View dot = new View(getContext());
        dot.setBackgroundResource(drawableRes);
        addView(dot, dotWidth, dotHeight);

        LayoutParams params = (LayoutParams) dot.getLayoutParams();
        params.leftMargin = dotMargin;
        params.rightMargin = dotMargin;
        dot.setLayoutParams(params);

        //设置动画
        animatorIn.setTarget(dot);
        // The one shared AnimatorSet is retargeted to each new dot in turn.
        animatorIn.start();
    }

    private void setupDots(ViewPager viewPager) {
        removeAllViews();

        // With no pages no dots are added, and setViewPager then skips its selection step.
        int count = viewPager.getAdapter().getCount();
        if (count <= 0) return;

        // The first dot is always drawn as selected here; setViewPager moves the selection to the
        // pager's current item.
        addDot(selectedDrawable);

        for (int i = 1; i < count; i++) {
            addDot(unselectedDrawable);
        }
        //设置动画
        animatorIn.setTarget(getChildAt(currentPosition));
        animatorIn.start();
    }

    public void setViewWidth(int w) {
        this.dotWidth = w;
    }

    public int dpToPx(float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 2 dp at density 1.75
        // gives 3.5 + 0.5 = 4.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = null;
        if (attrs != null) {
            typedArray = context.obtainStyledAttributes(attrs, StyleAttrs.CircleIndicator);

            dotWidth = typedArray.getDimensionPixelSize(8, -1);

            dotHeight = typedArray.getDimensionPixelSize(5, -1);

            // With attributes present, a missing margin defaults to 8 px, so the 2 dp fallback
            // below applies to the margin only when no attributes are given.
            dotMargin = typedArray.getDimensionPixelSize(6, 8);

            selectedDrawable = typedArray.getResourceId(2, R.drawable.circle_main_b);

            unselectedDrawable = typedArray.getResourceId(3, R.drawable.circle_gray);

            typedArray.recycle();
        }

        dotWidth = dotWidth == -1 ? dpToPx(2) : dotWidth;

        dotHeight = dotHeight == -1 ? dpToPx( 2) : dotHeight;

        dotMargin = dotMargin == -1 ? dpToPx( 2) : dotMargin;
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        initAttrs(context, attrs);

        ObjectAnimator alphaAnimIn = ObjectAnimator.ofFloat(null, "alpha", 0.5f, 1.0f);
        // Both scale animations run from 1.0 to 1.0, so only the alpha fade from 0.5 to 1.0
        // changes anything visible over the 300 ms.
        ObjectAnimator animScaleOutX = ObjectAnimator.ofFloat(null, "scaleX", 1.0f, 1.0f);
        ObjectAnimator animScaleOutY = ObjectAnimator.ofFloat(null, "scaleY", 1.0f, 1.0f);

        animatorIn = new AnimatorSet();
        animatorIn.setDuration(300);
        animatorIn.play(alphaAnimIn).with(animScaleOutY).with(animScaleOutX);

        // animatorOut and animatorIn now name one AnimatorSet, so ending, retargeting or starting
        // either acts on the same animation.
        animatorOut = animatorIn;
    }

    @Override
    public void onPageSelected(int position) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }

        if (animatorOut.isRunning()) {
            animatorOut.end();
        }

        if (animatorIn.isRunning()) {
            animatorIn.end();
        }

        // Dots are looked up by index. They are rebuilt only by setViewPager, so the dot count
        // follows the page count as it was then.
        View currentDot = getChildAt(currentPosition);
        currentDot.setBackgroundResource(unselectedDrawable);
        animatorOut.setTarget(currentDot);
        animatorOut.start();

        View selectedDot = getChildAt(position);
        selectedDot.setBackgroundResource(selectedDrawable);
        animatorIn.setTarget(selectedDot);
        animatorIn.start();

        currentPosition = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Order matters here. currentPosition is read before the dots are built so the initial
     * animation lands on the right dot. Each call removes the registration on the previous pager
     * before registering this view as a listener again.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        currentPosition = viewPager.getCurrentItem();
        setupDots(viewPager);
        this.viewPager.addOnPageChangeListener(this);
        if (getChildCount() > 0) {
            int position = currentPosition;
            // setupDots marks dot 0 as selected, so move the selection from there.
            currentPosition = 0;
            onPageSelected(position);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a repeated attach from registering this view twice.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
            viewPager.addOnPageChangeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Read on each callback, so it may be set before or after setViewPager.
     */
    public void setOnPageChangeListener(OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }
}
