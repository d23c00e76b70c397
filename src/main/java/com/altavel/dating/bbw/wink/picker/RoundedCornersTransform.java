/*
 * Glide bitmap transformation that first center-crops an image to the requested size and then
 * redraws it with rounded corners. Instances with an equal radius are equal and share cache keys,
 * which lets Glide reuse transformed results.
 */
package com.altavel.dating.bbw.wink.picker;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.security.MessageDigest;

public class RoundedCornersTransform extends CenterCrop {

    private static final String ID = RoundedCornersTransform.class.getName();

    /**
     * The radius belongs to each instance, so transforms built with different radii keep their own.
     */
    private float radius = 10f;

    /**
     * The dp value is passed through AppHelper.dpToPx, and the returned value is the corner radius
     * used when drawing. The field's default is always replaced here.
     */
    public RoundedCornersTransform(float dpi) {
        radius = AppHelper.dpToPx(dpi);
    }

    //圆角
    private Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The result has the same size as the cropped input and is taken from Glide's pool when
        // one is available, otherwise newly allocated. The input is drawn through a clamped shader
        // into a rounded rectangle covering the whole bitmap, so pixels outside the corners are
        // not drawn.
        Bitmap result = pool.get(bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Cropping runs before rounding, so the corners are cut on the final output size rather
        // than on the source image.
        Bitmap transform = super.transform(pool, toTransform, outWidth, outHeight);
        return roundBitmap(pool, transform);
    }

    /**
     * The class id and the radius are written to the digest, so transforms with different radii
     * produce different cache keys.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((ID + radius).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransform
                && ((RoundedCornersTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + Float.floatToIntBits(radius);
    }
}
