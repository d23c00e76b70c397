// Stand-in for TimeSelector's PickerView (org.feezu.liuli:timeselector, served by no registry): a wheel that
// shows its data list around the selected entry; a drag moves the selection and reports the entry it settles on.
package org.feezu.liuli.timeselector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PickerView extends View {

    public interface OnSelectListener {
        void onSelect(String text);
    }

    private static final int VISIBLE_ROWS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> data = new ArrayList<>();
    private int selected;
    private boolean canScroll = true;
    private boolean loop = true;
    private OnSelectListener listener;
    private float offset;
    private float lastY;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
    }

    public void setData(List<String> data) {
        this.data = data;
        selected = Math.min(selected, Math.max(0, data.size() - 1));
        invalidate();
    }

    public void setSelected(int index) {
        selected = index;
        offset = 0;
        invalidate();
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setIsLoop(boolean loop) {
        this.loop = loop;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    private float rowHeight() {
        return Math.max(1f, getHeight() / (float) VISIBLE_ROWS);
    }

    /**
     * The entry step rows away from the selection, or -1 where the list ends (without loop).
     */
    private int indexAt(int step) {
        int n = data.size();
        int i = selected + step;
        if (loop && n > 0) {
            return ((i % n) + n) % n;
        }
        return i >= 0 && i < n ? i : -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        float centerY = getHeight() / 2f;
        for (int step = -VISIBLE_ROWS / 2 - 1; step <= VISIBLE_ROWS / 2 + 1; step++) {
            int i = indexAt(step);
            if (i < 0) {
                continue;
            }
            float y = centerY + step * row + offset;
            float closeness = Math.max(0f, 1f - Math.abs(y - centerY) / (getHeight() / 2f));
            paint.setTextSize(row * (0.4f + 0.25f * closeness));
            paint.setAlpha((int) (80 + 175 * closeness));
            canvas.drawText(data.get(i), getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canScroll || data.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                float row = rowHeight();
                while (offset > row / 2 && indexAt(-1) >= 0) {
                    selected = indexAt(-1);
                    offset -= row;
                }
                while (offset < -row / 2 && indexAt(1) >= 0) {
                    selected = indexAt(1);
                    offset += row;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Wheel snaps to the selected row at once and reports it right away here, unlike
                // the library's picker, which glides back to the row before reporting.
                offset = 0;
                invalidate();
                if (listener != null) {
                    listener.onSelect(data.get(selected));
                }
                return true;
            default:
                return true;
        }
    }
}
