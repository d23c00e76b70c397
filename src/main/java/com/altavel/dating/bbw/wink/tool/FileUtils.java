/*
 * Reads, transforms and rewrites picked image files in place. Except for checkFile, each method
 * logs I/O failures instead of throwing. rotateImageFileByExif and compressImage decode the file,
 * build a new bitmap and write it back over the same path through saveBitmap as a quality-85 JPEG.
 */
package com.altavel.dating.bbw.wink.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * In-place preparation of picked images before upload.
 */
public class FileUtils {
    private static final int MAX_SIDE = 1280;

    public static void checkFile(File file) throws FileNotFoundException {
        // Fails both for a missing path and for a directory.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
    }

    /**
     * Turns the pixels upright as the EXIF orientation says; an upright or unreadable file is
     * left as it is.
     */
    public static void rotateImageFileByExif(File file) {
        try {
            int orientation = new ExifInterface(file.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled; flipped and transposed orientations
            // count as 0 and leave the file unchanged.
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            Bitmap bitmap = degrees == 0 ? null : BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // The JPEG written back has no EXIF, so the orientation tag is gone and the image
                // is not turned a second time.
                saveBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true), file);
            }
        } catch (IOException e) {
            Log.e("FileUtils", "Read exif failed: " + file, e);
        }
    }

    /**
     * Rewrites the image as a JPEG whose longer side is at most 1280 px.
     */
    public static void compressImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size; if decoding fails, outWidth and outHeight are -1, so side is not
        // positive and the method returns.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int side = Math.max(options.outWidth, options.outHeight);
        if (side <= 0) {
            return;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Largest power-of-two sample that keeps the longer side at least 1280: for 5000 px,
        // 5000/4 = 1250 stops the loop at 2, so the image decodes at 2500.
        while (side / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return;
        }
        // Going on with that example, 2500 px scales by 1280/2500 = 0.512 down to 1280; an image
        // of 1280 or less keeps scale 1 and is only re-encoded.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        saveBitmap(bitmap, file);
    }

    public static Bitmap decodeBitmap(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("FileUtils", "Decode image failed: " + uri, e);
            return null;
        }
    }

    /**
     * Opening the stream truncates any existing file before the new JPEG is written.
     */
    public static void saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            Log.e("FileUtils", "Save image failed: " + file, e);
        }
    }
}
