package com.altavel.dating.bbw.wink;

/**
 * The attribute lists the custom views read, by position, from their layout attributes
 * (res/values/attrs.xml).
 */
public final class StyleAttrs {
    public static final int[] CircleIndicator = R.styleable.CircleIndicator;
    public static final int[] DoubleSlideSeekBar = R.styleable.DoubleSlideSeekBar;
    public static final int[] MomentView = R.styleable.MomentView;
    public static final int[] NumberRunningTextView = R.styleable.NumberRunningTextView;
    public static final int[] RemovableImageView = R.styleable.RemovableImageView;
    public static final int[] WrappedLabelLayout = R.styleable.WrappedLabelLayout;
}
