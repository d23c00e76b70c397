/*
 * Measures itself as a square using the smaller of the two measured sides. When drawn, it clips
 * everything it paints to a circle built from its current size, so the preview shows as a disc.
 */
package com.altavel.dating.bbw.wink.PictureSelect.TestPreview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.SurfaceView;

/**
 * Square camera preview surface drawn as a circle; the host registers the surface callbacks.
 */
public class CameraPreviewView extends SurfaceView {

    private final Path clip = new Path();

    public CameraPreviewView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The smaller side wins: a view measured at 1080x1400 becomes 1080x1080, so the circle
        // below exactly fills it.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    public void draw(Canvas canvas) {
        // The path is reset first, or each draw would add one more circle to the same path.
        clip.reset();
        // Centre and radius come from the current size, so the clip follows any later change of
        // layout size.
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clip);
        super.draw(canvas);
    }
}
