package com.altavel.dating.bbw.wink.tool;

import android.graphics.Bitmap;
import android.media.FaceDetector;

public class FaceDetection {
    private static final int MAX_FACES = 5;

    /**
     * Number of faces found in the frame. The platform detector needs an RGB_565 bitmap of even
     * width, so the frame is copied into one first.
     */
    public static int countFaces(Bitmap frame) {
        if (frame == null || frame.getWidth() < 2) {
            return 0;
        }
        int width = frame.getWidth() & ~1;
        Bitmap bitmap = Bitmap.createBitmap(frame, 0, 0, width, frame.getHeight()).copy(Bitmap.Config.RGB_565, false);
        return new FaceDetector(width, bitmap.getHeight(), MAX_FACES)
                .findFaces(bitmap, new FaceDetector.Face[MAX_FACES]);
    }
}
