package com.altavel.dating.bbw.wink.tool;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class BitmapUtil {
    /**
     * Writes the bitmap as a new JPEG in the cache folder and returns its path.
     */
    public static String saveBitmapToCache(Bitmap bitmap, Context context) {
        File file = new File(context.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        FileUtils.saveBitmap(bitmap, file);
        return file.getPath();
    }
}
