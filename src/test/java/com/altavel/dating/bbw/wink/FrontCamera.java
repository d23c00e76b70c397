package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.altavel.dating.bbw.wink.PictureSelect.TestPreview.CameraTestActivity;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The phone's cameras as the host runs them for the verification screen (Robolectric's Camera and MediaRecorder
 * shadows, {@link HostFaceDetector}): the window's preview surface, preview frames, the recorder's file, and the
 * clock that the screen's Timer threads (one tick each real second) read through SystemClock.
 */
final class FrontCamera {
    /** A back and a front camera; the user allows camera and microphone. */
    static void install() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** The window creates the preview surface once the screen has added its preview view. */
    static void surface(CameraTestActivity screen) {
        Host.idle(100);
        SurfaceView view = (SurfaceView) ((ViewGroup) screen.findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 720, 720);
        Host.idle(0);
    }

    /** n preview frames 0.3 s apart (the screen takes one each 0.3 s of wall time), with or without a face in view. */
    static void frames(CameraTestActivity screen, int n, boolean face) throws InterruptedException {
        HostFaceDetector.faceInView = face;
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        HandlerThread search = ReflectionHelpers.getField(screen, "faceThread");
        for (int i = 0; i < n; i++) {
            Thread.sleep(310);
            Host.idle(310);
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            shadowOf(search.getLooper()).idle();
            Host.idle(0);
        }
    }

    /** The recorder the screen started writes its video where the screen asked. */
    static void recording(CameraTestActivity screen) throws IOException {
        MediaRecorder recorder = ReflectionHelpers.getField(screen, "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        try (FileOutputStream out = new FileOutputStream(shadow.getOutputPath())) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
    }

    /**
     * The clock runs on through seconds first..last of the screen's timer (its handler field named): the timer's
     * thread ticks each real second and reads the app's clock, which moves on a second once the last one was read.
     */
    static void tick(CameraTestActivity screen, String timer, int first, int last) throws InterruptedException {
        Handler handler = ReflectionHelpers.getField(screen, timer);
        MessageQueue queue = Looper.getMainLooper().getQueue();
        for (int s = first; s <= last; s++) {
            Host.idle(1000);
            String time = String.format(Locale.US, "00:00:%02d", s);
            long end = System.currentTimeMillis() + 5000;
            while (!queued(queue, handler, time)) {
                if (System.currentTimeMillis() > end) fail("no tick " + time + " of " + timer);
                Thread.sleep(10);
            }
        }
        Host.idle(0);
    }

    private static boolean queued(MessageQueue queue, Handler handler, String time) {
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                if (m.getTarget() == handler && time.equals(m.obj)) return true;
            }
        }
        return false;
    }

    private FrontCamera() {
    }
}
