/*
 * Glide bitmap transformation that center-crops an image to the requested size, shrinks the crop
 * to a fifth of each side and blurs it with RenderScript's intrinsic blur. transform runs
 * CenterCrop first and hands its result to blur. The cache key, equals and hashCode all come from
 * one fixed ID, so every instance counts as the same transformation.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.security.MessageDigest;

public class BlurTransformation extends CenterCrop {
    private static final String ID = "com.altavel.dating.bbw.wink.presentation.view.BlurTransformation";
    private Context context;

    public BlurTransformation(Context context) {
        this.context = context;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool bitmapPool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap Blur = super.transform(bitmapPool, toTransform, outWidth, outHeight);
        // Radius 25 is the largest ScriptIntrinsicBlur accepts. For a 500x300 target the blur runs
        // on a 100x60 bitmap, and that smaller bitmap is what transform returns.
        return  blur(context,Blur, 25f, (int) (outWidth*0.2) ,(int) (outHeight*0.2));
    }

    /**
     * Writes this transformation's id to the cache key digest.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Key.CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    public Bitmap blur(Context context, Bitmap image,float depth, int width, int height) {
        float radius = depth;
        image = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(image);
        final RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            blurScript.setRadius(radius);
        }
        blurScript.setInput(tmpIn);
        blurScript.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // Every call creates its own RenderScript context and allocations and frees them here once
        // the pixels are copied back into outputBitmap.
        tmpIn.destroy();
        tmpOut.destroy();
        blurScript.destroy();
        renderScript.destroy();
        return outputBitmap;
    }
}
