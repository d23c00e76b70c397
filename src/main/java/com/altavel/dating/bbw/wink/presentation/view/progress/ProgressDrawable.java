/*
 * Draws a ring centered in its bounds, with a radius of a tenth of their shorter side, and a pie
 * slice inside it filled from the top. The fraction is fixed when the drawable is built, so each
 * new progress value needs a new drawable. width and height only set the intrinsic size, while
 * drawing follows the bounds.
 */
package com.altavel.dating.bbw.wink.presentation.view.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The download progress shown in place of an image while it loads: a ring in the middle of a
 * width x height area, filled clockwise from the top to the given fraction.
 */
public class ProgressDrawable extends Drawable {

    private final int width;
    private final int height;
    /**
     * Fraction of a full turn. 1 fills the whole circle.
     */
    private final float progress;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressDrawable(int width, int height, int ringColor, int fillColor, float progress) {
        this.width = width;
        this.height = height;
        this.progress = progress;
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(fillColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // With bounds of 300 × 200 the radius is 20 px and the ring's stroke is 2.5 px.
        float radius = Math.min(getBounds().width(), getBounds().height()) / 10f;
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        ringPaint.setStrokeWidth(radius / 8);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // -90° is the top, and a sweep of 360 × progress runs clockwise, so 0.25 fills a quarter
        // up to the 3 o'clock position. useCenter makes it a pie slice rather than a bare arc.
        canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90, 360 * progress, true, fillPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        // Applied to both paints so the ring and the fill fade together.
        ringPaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ringPaint.setColorFilter(colorFilter);
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, since everything outside the ring is left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
