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

    /**
     * The radius is static, so every instance shares it and the last constructed transform sets
     * the radius used by all of them.
     */
    private static float radius = 10f;

    public RoundedCornersTransform(float dpi) {
        radius = AppHelper.dpToPx(dpi);
    }

    //圆角
    private static Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Reuses a bitmap from the pool when one of the same size and config is available, and
        // falls back to a new allocation below.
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
        // CLAMP repeats the edge pixels, but the rounded rect matches the bitmap exactly, so no
        // tiling ever shows.
        paint.setShader(new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The parent transform runs first, and the corners are rounded on its output size, not on
        // the original bitmap.
        Bitmap transform = super.transform(pool, toTransform, outWidth, outHeight);
        return roundBitmap(pool, transform);
    }

    /**
     * Nothing is written to the digest, so transforms with different radii produce the same cache
     * key.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
