// Stand-in for the cropper's CropImageView (com.linchaolong.android:imagepicker, served by no registry): shows an
// image with a crop window over it (the whole image, or the largest centred window of the aspect ratio, until set
// or dragged) and crops the bitmap to that window.
package com.linchaolong.android.imagepicker.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropImageView extends AppCompatImageView {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Uri uri;
        private final Exception error;

        CropResult(Bitmap bitmap, Uri uri, Exception error) {
            this.bitmap = bitmap;
            this.uri = uri;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }

    private static final int MAX_SIDE = 2048;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint shade = new Paint();
    private final Paint border = new Paint();
    private Bitmap bitmap;
    /** The crop window, in bitmap pixels. */
    private final Rect cropRect = new Rect();
    private OnCropImageCompleteListener completeListener;
    /** Fixed width:height of the crop window; 0 leaves it free. */
    private int aspectX;
    private int aspectY;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        shade.setColor(0x99000000);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        completeListener = listener;
    }

    /**
     * Decodes the image off the main thread, scaled down to at most 2048 px a side, and shows it.
     */
    public void setImageUriAsync(Uri uri) {
        Context context = getContext();
        WORKER.execute(() -> {
            Bitmap decoded = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > MAX_SIDE) {
                    opts.inSampleSize *= 2;
                }
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    // No EXIF orientation is applied, so a rotated camera photo shows as it is
                    // stored; the real view turns it by its EXIF tag.
                    decoded = BitmapFactory.decodeStream(in, null, opts);
                }
            } catch (Exception e) {
                // A failed decode just shows no image, and no listener hears of the error, unlike
                // the real view, which reports it through OnSetImageUriCompleteListener.
                decoded = null;
            }
            Bitmap result = decoded;
            main.post(() -> setImageBitmap(result));
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        resetCropRect();
        super.setImageBitmap(bm);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
        resetCropRect();
        invalidate();
    }

    private void resetCropRect() {
        if (bitmap == null) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                w = (int) ((long) h * aspectX / aspectY);
            } else {
                h = (int) ((long) w * aspectY / aspectX);
            }
        }
        int left = (bitmap.getWidth() - w) / 2;
        int top = (bitmap.getHeight() - h) / 2;
        cropRect.set(left, top, left + w, top + h);
    }

    public void clearImage() {
        bitmap = null;
        cropRect.setEmpty();
        super.setImageBitmap(null);
    }

    public void setCropRect(Rect rect) {
        if (bitmap != null && cropRect.setIntersect(rect, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()))) {
            invalidate();
        }
    }

    /**
     * Crops the shown bitmap to the crop window off the main thread and reports the result to the
     * OnCropImageCompleteListener.
     */
    public void getCroppedImageAsync() {
        Bitmap source = bitmap;
        Rect rect = new Rect(cropRect);
        WORKER.execute(() -> {
            CropResult result;
            try {
                if (source == null || rect.isEmpty()) {
                    throw new IllegalStateException("No image to crop");
                }
                // Crops the bitmap as shown, which may be sampled down to at most 2048 px a side,
                // while the real view crops again from the source Uri at full resolution.
                result = new CropResult(Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height()), null, null);
            } catch (Exception e) {
                result = new CropResult(null, null, e);
            }
            CropResult done = result;
            main.post(() -> {
                if (completeListener != null) {
                    completeListener.onCropImageComplete(this, done);
                }
            });
        });
    }

    private RectF windowOnScreen() {
        RectF r = new RectF(cropRect);
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        m.mapRect(r);
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF w = windowOnScreen();
        // Only the shade and a border are drawn; the real overlay also draws guidelines and corner
        // handles.
        canvas.drawRect(0, 0, getWidth(), w.top, shade);
        canvas.drawRect(0, w.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, w.top, w.left, w.bottom, shade);
        canvas.drawRect(w.right, w.top, getWidth(), w.bottom, shade);
        canvas.drawRect(w, border);
    }

    /**
     * Dragging moves the edges near the finger (the bottom follows a fixed aspect ratio), or the
     * whole window from inside it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return true;
        }
        RectF w = windowOnScreen();
        float scale = w.width() / Math.max(1, cropRect.width());
        int dx = Math.round((event.getX() - lastX) / scale);
        int dy = Math.round((event.getY() - lastY) / scale);
        float grab = 24 * getResources().getDisplayMetrics().density;
        Rect r = new Rect(cropRect);
        boolean edge = false;
        if (Math.abs(lastX - w.left) < grab) { r.left += dx; edge = true; }
        if (Math.abs(lastX - w.right) < grab) { r.right += dx; edge = true; }
        if (Math.abs(lastY - w.top) < grab) { r.top += dy; edge = true; }
        if (Math.abs(lastY - w.bottom) < grab) { r.bottom += dy; edge = true; }
        if (edge && aspectX > 0 && aspectY > 0) {
            r.bottom = r.top + (int) ((long) r.width() * aspectY / aspectX);
        }
        if (!edge) {
            dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
            dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
            r.offset(dx, dy);
        }
        if (r.width() > 8 && r.height() > 8) {
            setCropRect(r);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
