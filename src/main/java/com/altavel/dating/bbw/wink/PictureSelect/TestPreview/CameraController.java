package com.altavel.dating.bbw.wink.PictureSelect.TestPreview;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;

import com.altavel.dating.bbw.wink.PictureSelect.ui.CameraPreview;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.tool.ToastUtils;

import java.io.IOException;
import java.util.List;

/**
 * Owns the front camera (Camera1) for the verification screen: opens it with an NV21 preview near
 * 640x480, feeds preview frames to a callback through one reused buffer, and takes the camera back
 * after MediaRecorder has used it.
 */
public class CameraController {

    private static final int WANTED_WIDTH = 640;
    private static final int WANTED_HEIGHT = 480;

    private Activity activity;
    private Camera camera;
    private int cameraId;
    private Camera.PreviewCallback previewCallback;
    private byte[] previewBuffer;

    public void init(Activity activity) {
        this.activity = activity;
        cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
    }

    /**
     * A camera held by another app makes open fail: the user is told and the screen closes.
     */
    public void openCamera() {
        releaseCamera();
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e("CameraController", "open camera failed", e);
            ToastUtils.show(R.string.open_camera_failure);
            activity.finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = CameraPreview.getOptimalSize(false, WANTED_WIDTH, WANTED_HEIGHT, parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
    }

    public Camera getCamera() {
        return camera;
    }

    public Size getPreviewSize() {
        if (camera == null) {
            return new Size(WANTED_WIDTH, WANTED_HEIGHT);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        return new Size(size.width, size.height);
    }

    /**
     * The supported recording size nearest 640x480, or null when the camera lists none (then the
     * preview sizes are the recording sizes).
     */
    public Camera.Size getVideoSize() {
        if (camera == null) {
            return null;
        }
        List<Camera.Size> sizes = camera.getParameters().getSupportedVideoSizes();
        return sizes == null || sizes.isEmpty() ? null : CameraPreview.getOptimalSize(false, WANTED_WIDTH, WANTED_HEIGHT, sizes);
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("CameraController", "set preview display failed", e);
        }
    }

    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback, byte[] buffer) {
        previewCallback = callback;
        previewBuffer = buffer;
        if (camera != null) {
            camera.addCallbackBuffer(buffer);
            camera.setPreviewCallbackWithBuffer(callback);
        }
    }

    /**
     * Re-attaches the frame callback too, since recording clears it.
     */
    public void startPreview() {
        if (camera == null) {
            return;
        }
        if (previewCallback != null) {
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(previewCallback);
        }
        camera.startPreview();
    }

    /**
     * MediaRecorder unlocks the camera to record; this takes it back for the preview.
     */
    public void onRecordingStopped() {
        if (camera == null) {
            return;
        }
        try {
            camera.reconnect();
        } catch (IOException e) {
            Log.e("CameraController", "reconnect camera failed", e);
        }
    }

    public void releaseCamera() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
