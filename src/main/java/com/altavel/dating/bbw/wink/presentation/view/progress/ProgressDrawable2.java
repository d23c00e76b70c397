/*
 * Draws a turning arc and drives its own animation. start calls run once, and run moves the angle
 * on, invalidates and schedules itself again 50 ms later through the drawable's callback for as
 * long as the running flag is set. stop clears the flag and removes the pending run, which ends
 * the loop.
 */
package com.altavel.dating.bbw.wink.presentation.view.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A spinner: a three-quarter arc of the given colour and stroke width turning once a second while
 * started.
 */
public class ProgressDrawable2 extends Drawable implements Animatable, Runnable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float rotation;
    private boolean running;

    public ProgressDrawable2(int color, int strokeWidth) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        // The stroke is centred on the arc's path, so insetting by half its width keeps the whole
        // stroke inside the bounds rather than clipped at the edges.
        float inset = paint.getStrokeWidth() / 2;
        arcBounds.set(getBounds());
        arcBounds.inset(inset, inset);
        canvas.drawArc(arcBounds, rotation, 270, false, paint);
    }

    @Override
    public void start() {
        // Only the first start begins the loop, because while running a run is already scheduled.
        if (!running) {
            running = true;
            run();
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // 18 degrees every 50 ms is 20 steps a second, which is one full turn per second; the
        // modulo keeps the start angle between 0 and 342.
        rotation = (rotation + 18) % 360;
        invalidateSelf();
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + 50);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
