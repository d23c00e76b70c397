/*
 * Draws a vertical list of strings centered on currentPosition, with a band one row high marked by
 * two lines across the middle of the view. While the finger moves, scrollOffset shifts every row
 * by that many pixels, bounded so the first and last items can reach the band. On release the
 * offset is rounded to whole rows, folded into currentPosition and reset to zero, and the listener
 * gets the new index. Each setter for items, visible count or colours triggers a redraw or a new
 * measure.
 */
package com.altavel.dating.bbw.wink.presentation.view.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: the items scroll vertically under the finger, the one that stops between the two
 * divider lines is selected and reported to the listener.
 */
public class LoopView extends View {

    private List<String> items = new ArrayList<>();
    private int currentPosition;
    private int itemsVisibleCount = 7;
    private int centerTextColor = Color.BLACK;
    private int outerTextColor = Color.GRAY;
    private int dividerColor = Color.LTGRAY;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private final float itemHeight;
    /**
     * Pixel shift of the drag not yet folded into currentPosition. A positive value moves later
     * items up toward the band.
     */
    private float scrollOffset;
    private float lastY;
    private LoopSelectListener listener;

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scaled density, so the text size and row height also follow the user's font-size
        // setting.
        float density = getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTextSize(18 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // At a scaled density of 2, rows are 80 px high and the text is 36 px.
        itemHeight = 40 * density;
    }

    public void setItems(List<String> items) {
        this.items = items;
        // Keeps the position inside the new list. With an empty list, size - 1 is -1 and the max
        // turns it into 0.
        currentPosition = Math.max(0, Math.min(currentPosition, items.size() - 1));
        invalidate();
    }

    /**
     * Positions outside the items are ignored.
     */
    public void setCurrentPosition(int position) {
        if (position >= 0 && position < items.size()) {
            currentPosition = position;
            // Drops any offset left from an unfinished drag so the chosen item sits in the band.
            scrollOffset = 0;
            invalidate();
        }
    }

    public void setItemsVisibleCount(int count) {
        itemsVisibleCount = count;
        requestLayout();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public void setOuterTextColor(int color) {
        outerTextColor = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setListener(LoopSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight * itemsVisibleCount), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        dividerPaint.setColor(dividerColor);
        // The two lines lie half a row above and below the center, forming the selection band.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, dividerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, dividerPaint);
        // One row more than half the visible count on each side, so rows sliding in at the edges
        // during a drag are drawn too. With 7 visible rows this is -4..4.
        int half = itemsVisibleCount / 2 + 1;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        for (int i = -half; i <= half; i++) {
            int index = currentPosition + i;
            if (index < 0 || index >= items.size()) {
                continue;
            }
            // With itemHeight 40, i = 1 and scrollOffset 30, this row sits 10 px below the center.
            float y = centerY + i * itemHeight - scrollOffset;
            // Only the row lying inside the band gets the center colour.
            textPaint.setColor(Math.abs(y - centerY) < itemHeight / 2 ? centerTextColor : outerTextColor);
            // drawText takes a baseline, so subtracting half of ascent + descent centers the
            // glyphs on y.
            canvas.drawText(items.get(index), getWidth() / 2f, y - (metrics.ascent + metrics.descent) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items the touch is not taken, so nothing can be selected.
        if (items.isEmpty()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float maxOffset = (items.size() - 1 - currentPosition) * itemHeight;
                float minOffset = -currentPosition * itemHeight;
                // For position 2 of 5 items at 40 px, the offset is bounded to -80 (item 0 in the
                // band) and 80 (item 4).
                scrollOffset = Math.max(minOffset, Math.min(maxOffset, scrollOffset + lastY - event.getY()));
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An offset of 50 is 1.25 rows and rounds to 1, so position 2 becomes 3. An offset
                // of -70 rounds to -2.
                int selected = currentPosition + Math.round(scrollOffset / itemHeight);
                currentPosition = Math.max(0, Math.min(selected, items.size() - 1));
                scrollOffset = 0;
                invalidate();
                if (listener != null) {
                    // Called on every release, even when the position did not change.
                    listener.onItemSelected(currentPosition);
                }
                return true;
            default:
                return true;
        }
    }
}
