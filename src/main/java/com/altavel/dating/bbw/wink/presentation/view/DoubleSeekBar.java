package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.altavel.dating.bbw.wink.R;

/**
 * An age range slider over 18..99 with a thumb for each end; dragging the thumb nearest to the
 * touch moves that end, and the thumbs never cross.
 */
public class DoubleSeekBar extends View {

    private static final int MIN_AGE = 18;
    private static final int MAX_AGE = 99;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int minValue = MIN_AGE;
    private int maxValue = MAX_AGE;
    private boolean draggingMin;
    private RangeSliderListener rangeSliderListener;

    public interface RangeSliderListener {
        void onMinAgeChanged(int minAge);

        void onMaxAgeChanged(int maxAge);
    }

    public DoubleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
        trackPaint.setStrokeWidth(thumbRadius / 3);
        thumbPaint.setColor(getResources().getColor(R.color.main_color));
    }

    public void setRange(int min, int max) {
        minValue = Math.max(MIN_AGE, Math.min(min, MAX_AGE));
        maxValue = Math.max(minValue, Math.min(max, MAX_AGE));
        invalidate();
    }

    public void setRangeSliderListener(RangeSliderListener listener) {
        this.rangeSliderListener = listener;
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
    }

    private float toX(int value) {
        return trackStart() + trackWidth() * (value - MIN_AGE) / (MAX_AGE - MIN_AGE);
    }

    private int toValue(float x) {
        int value = MIN_AGE + Math.round((x - trackStart()) * (MAX_AGE - MIN_AGE) / trackWidth());
        return Math.max(MIN_AGE, Math.min(value, MAX_AGE));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        trackPaint.setColor(getResources().getColor(R.color.f5f5));
        canvas.drawLine(trackStart(), y, trackStart() + trackWidth(), y, trackPaint);
        trackPaint.setColor(getResources().getColor(R.color.main_color));
        canvas.drawLine(toX(minValue), y, toX(maxValue), y, trackPaint);
        canvas.drawCircle(toX(minValue), y, thumbRadius, thumbPaint);
        canvas.drawCircle(toX(maxValue), y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int value = toValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = value < minValue || Math.abs(value - minValue) < Math.abs(value - maxValue);
                getParent().requestDisallowInterceptTouchEvent(true);
                // the touched point already moves the chosen thumb
            case MotionEvent.ACTION_MOVE:
                if (draggingMin && value != minValue && value <= maxValue) {
                    minValue = value;
                    if (rangeSliderListener != null) {
                        rangeSliderListener.onMinAgeChanged(minValue);
                    }
                } else if (!draggingMin && value != maxValue && value >= minValue) {
                    maxValue = value;
                    if (rangeSliderListener != null) {
                        rangeSliderListener.onMaxAgeChanged(maxValue);
                    }
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
