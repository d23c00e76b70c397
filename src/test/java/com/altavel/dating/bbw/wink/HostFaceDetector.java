package com.altavel.dating.bbw.wink;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's face detector for tests (@Config(shadows = HostFaceDetector.class)): Robolectric has no shadow of
 * android.media.FaceDetector, whose finder is native. While {@link #faceInView} is set, the camera sees a face:
 * each frame searched yields one face of a usual confidence.
 */
@Implements(FaceDetector.class)
public class HostFaceDetector {
    public static volatile boolean faceInView;

    @RealObject
    private FaceDetector real;

    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        if (!faceInView) return 0;
        faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, real));
        ReflectionHelpers.setField(faces[0], "mConfidence", 0.5f);
        return 1;
    }
}
