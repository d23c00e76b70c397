package com.altavel.dating.bbw.wink.PictureSelect.Face;

import android.graphics.Bitmap;
import android.media.FaceDetector;

/**
 * Finds a face in a frame with android.media.FaceDetector. The frame is first scaled by the scale
 * factor (the detector needs an even width and RGB_565); a face counts when its confidence times
 * the threshold factor reaches FaceDetector.Face.CONFIDENCE_THRESHOLD.
 */
public class FaceDetectorHelper {

    private static final int MAX_FACES = 1;
    private static final FaceDetectorHelper INSTANCE = new FaceDetectorHelper();

    private float scaleFactor = 1.0f;
    private float thresholdFactor = 1.0f;

    private FaceDetectorHelper() {
    }

    public static FaceDetectorHelper getInstance() {
        return INSTANCE;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setThresholdFactor(float thresholdFactor) {
        this.thresholdFactor = thresholdFactor;
    }

    /**
     * Returns an array of MAX_FACES slots; a slot is null when no (accepted) face fills it.
     */
    public FaceDetector.Face[] detectFaces(Bitmap bitmap) {
        int width = ((int) (bitmap.getWidth() * scaleFactor)) & ~1;
        int height = (int) (bitmap.getHeight() * scaleFactor);
        Bitmap frame = bitmap;
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            frame = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        if (frame.getConfig() != Bitmap.Config.RGB_565) {
            Bitmap copy = frame.copy(Bitmap.Config.RGB_565, false);
            if (frame != bitmap) frame.recycle();
            frame = copy;
        }
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int found = new FaceDetector(width, height, MAX_FACES).findFaces(frame, faces);
        if (frame != bitmap) frame.recycle();
        for (int i = 0; i < found; i++) {
            if (faces[i] != null && faces[i].confidence() * thresholdFactor < FaceDetector.Face.CONFIDENCE_THRESHOLD) {
                faces[i] = null;
            }
        }
        return faces;
    }
}
