/*
 * Hosts a preview for the legacy android.hardware.Camera API on a SurfaceView. The surface
 * callbacks start, restart and release the preview. Each start sets the preview display, rotates
 * the output to match the screen and the lens facing, and applies a preview size whose aspect
 * ratio is closest to the screen's. The camera, holder and activity fields are shared by these
 * callbacks, and releaseCamera nulls them so later calls skip them. A touch on the view requests
 * autofocus.
 */
package com.altavel.dating.bbw.wink.PictureSelect.ui;

import android.app.Activity;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView
        implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private int cameraId;
    private int displayOrientation;

    private Activity activity;
    private Camera camera;
    private SurfaceHolder holder;

    /**
     * When swap is true, width and height are exchanged first, for example 1080x1920 becomes
     * 1920x1080. An exact size match is returned if one exists. Otherwise the size with the
     * smallest ratio difference wins, and ties keep the earlier entry because the test is strict.
     * For wanted 1.777, 1280x720 (1.777) beats 640x480 (1.333). An empty list returns null.
     */
    public static Camera.Size getOptimalSize(boolean swap, int width, int height, List<Camera.Size> sizes) {
        if (swap) {
            int c = width;
            width = height;
            height = c;
        }

        for (Camera.Size size : sizes) {
            if (size.width == width && size.height == height) {
                return size;
            }
        }

        float wantRatio = (float) width / (float) height;
        float minRatioD = Float.MAX_VALUE;

        Camera.Size optimalSize = null;

        for (Camera.Size size : sizes) {
            float ratio = (float) size.width / (float) size.height;
            float ratioD = Math.abs(wantRatio - ratio);

            if (ratioD < minRatioD) {
                minRatioD = ratioD;
                optimalSize = size;
            }
        }
        return optimalSize;
    }


    /**
     * Converts the display rotation to degrees and combines it with the sensor orientation.
     * Example: a back camera at 90 with ROTATION_0 gives (90-0+360)%360=90.
     */
    private void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Front cameras are mirrored, so the sum is negated modulo 360. Example: orientation 270
        // with rotation 0 gives 270, then (360-270)%360=90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            // Adding 360 keeps the result non-negative. Example: orientation 0 with rotation 270
            // gives 90.
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(displayOrientation);
    }

    /**
     * Steps run in a fixed order: display, then orientation, then parameters, then startPreview.
     * The preview size is picked from the supported preview sizes, and the picture size is the
     * supported picture size closest to it.
     */
    private void startPreview(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
        setCameraDisplayOrientation(activity, cameraId, camera);

        Camera.Size size = getCameraSize();

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size.width, size.height);
        Camera.Size pictureSize = getOptimalSize(false, size.width, size.height, parameters.getSupportedPictureSizes());
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        parameters.setJpegQuality(100);

        camera.setParameters(parameters);
        camera.startPreview();
    }



    /**
     * Synchronized, and guarded by null checks, so a second call does nothing. The preview
     * callback is cleared before the preview is stopped and the camera released. Any exception is
     * printed, not thrown.
     */
    public synchronized void releaseCamera() {
        try {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }

            if (holder != null) {
                holder.removeCallback(this);
                holder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display metrics are usually portrait while camera sizes are landscape, so swap is true.
     * Returns null when no camera is held.
     */
    public Camera.Size getCameraSize() {
        Camera.Size optimalSize = null;
        if (null != camera) {
            Camera.Parameters parameters = camera.getParameters();

            DisplayMetrics localDisplayMetrics = activity.getResources().getDisplayMetrics();
            int displayWidth = localDisplayMetrics.widthPixels;
            int displayHeight = localDisplayMetrics.heightPixels;

            return getOptimalSize(true, displayWidth, displayHeight, parameters.getSupportedPreviewSizes());
        }

        return optimalSize;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (camera != null) {
            // The null callback means the focus result is ignored.
            camera.autoFocus(null);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.holder.getSurface() == null) {
            return;
        }

        // A failed stop is only logged, so the restart below still runs.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            startPreview(this.holder);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            startPreview(holder);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this call, camera and holder are null, so touch events no longer request focus.
        releaseCamera();
    }

    public CameraPreview(Activity activity, Camera camera, int cameraId) {
        super(activity);
        this.activity = activity;
        this.camera = camera;
        this.cameraId = cameraId;
        holder = getHolder();
        holder.addCallback(this);
    }
}
