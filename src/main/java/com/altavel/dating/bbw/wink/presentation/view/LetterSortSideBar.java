/*
 * Draws the letters A to Z as a vertical strip, each letter in an equal-height slot, and turns
 * touches on the strip into list scrolls. The touch's y position picks a slot. That slot's letter
 * is shown in the optional overlay TextView, and the ListView jumps to the position its adapter's
 * SectionIndexer gives for that letter. setListView must run before the first touch, because the
 * touch path reads the list and its adapter.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.tool.AppHelper;

/**
 * 右侧字母对应view
 */
public class LetterSortSideBar extends View {

    private ListView listView;
    private TextView textView;
    /**
     * Cached from the list adapter by setListView. If it is still null at touch time it is filled
     * from the adapter then, so the adapter must implement SectionIndexer.
     */
    private SectionIndexer sectionIndexer = null;
    private Paint paint;
    private char[] letters;

    public LetterSortSideBar(Context context) {
        super(context);
        initView();
    }

    public LetterSortSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LetterSortSideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        letters = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.gray_bfbfbf));
        paint.setTextSize(AppHelper.convertDpToPx(getContext(), 16.0F));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // Semi-transparent resting background. A touch swaps it to white_overlay until the finger
        // lifts.
        setBackgroundResource(R.color.white_alpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int x = getMeasuredWidth() / 2;
        int i;
        if (letters.length > 0) {
            // The slot height is the integer quotient of the measured height by the 26 letters, so
            // 520 px gives 20 px slots.
            final float height = getMeasuredHeight() / letters.length;
            for (i = 0; i < letters.length; i++) {
                // drawText takes a baseline, so each letter's baseline sits at the bottom of its
                // slot. With CENTER alignment, x is the horizontal middle of the view.
                canvas.drawText(String.valueOf(letters[i]), x, (i + 1) * height, paint);
            }
        }
        invalidate();

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        final int y = (int) event.getY();
        // Maps y to a slot using the same integer slot height as onDraw. With 20 px slots, y = 45
        // gives index 2, the letter C. A y above or below the strip is clamped to the first or
        // last letter.
        int idx = y / (getMeasuredHeight() / letters.length);
        if (idx >= letters.length)
            idx = letters.length - 1;
        else if (idx < 0)
            idx = 0;

        // 如果是滚动或按下
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            setBackgroundResource(R.color.white_overlay);
            if (null != textView) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(String.valueOf(letters[idx]));
                textView.setTextSize(34);
            }
            if (sectionIndexer == null) {
                sectionIndexer = (SectionIndexer) listView.getAdapter();
            }
            // The char widens to its character code, so the adapter receives 67 for C, not a
            // section index from 0 to 25.
            final int position = sectionIndexer.getPositionForSection(letters[idx]);
            // -1 means no matching section. The touch is still consumed and the list keeps its
            // current position.
            if (position == -1) {
                return true;
            }
            listView.setSelection(position);
        } else {
            // 不活动状态
            if (null != textView) {
                textView.setVisibility(View.INVISIBLE);
            }
        }
        // Only a lift restores the resting background. Any other action that is not a press or a
        // move only hides the overlay.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setBackgroundResource(R.color.white_alpha);
        }
        return true;
    }


    public void setListView(ListView listView) {
        this.listView = listView;
        final SectionIndexer indexer = (SectionIndexer) listView.getAdapter();
        sectionIndexer = indexer;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
