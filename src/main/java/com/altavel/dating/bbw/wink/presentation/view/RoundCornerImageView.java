/*
 * Each radius setter stores one corner and redraws, and onDraw rebuilds the clip path from the
 * current size every time, so a resize needs no extra call.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView clipped to a rectangle whose four corners each have their own radius in pixels.
 */
public class RoundCornerImageView extends AppCompatImageView {

    private int leftTopRadius, rightTopRadius, rightBottomRadius, leftBottomRadius;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLeftTopRadius(int radius) {
        leftTopRadius = radius;
        invalidate();
    }

    public void setRightTopRadius(int radius) {
        rightTopRadius = radius;
        invalidate();
    }

    public void setRightBottomRadius(int radius) {
        rightBottomRadius = radius;
        invalidate();
    }

    public void setLeftBottomRadius(int radius) {
        leftBottomRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        // Each corner takes an x and a y radius, in clockwise order from top-left; for example,
        // radii of 0, 16, 16 and 0 round only the two right-hand corners, and all zeros give a
        // plain rectangle.
        clipPath.addRoundRect(bounds, new float[]{leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius,
                rightBottomRadius, rightBottomRadius, leftBottomRadius, leftBottomRadius}, Path.Direction.CW);
        // save and restore keep the clip from spreading to whatever is drawn on this canvas after
        // onDraw; the view background is drawn before onDraw and stays unclipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
