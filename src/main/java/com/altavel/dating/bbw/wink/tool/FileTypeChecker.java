package com.altavel.dating.bbw.wink.tool;

import android.content.Context;
import android.util.Log;

import com.altavel.dating.bbw.wink.p.SnapClassifier;

import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import java.io.IOException;

/**
 * Rejects a picked image that the bundled snapshot model (assets/snap.tflite) takes for a
 * snapshot rather than a photo of the user.
 */
public class FileTypeChecker {
    /**
     * Also true for a file that does not decode as an image.
     */
    public static boolean isInvalid(Context context, String path) {
        TensorBuffer input = ImageClassifier.toInput(path);
        if (input == null) {
            return true;
        }
        try {
            SnapClassifier classifier = SnapClassifier.create(context);
            try {
                return ImageClassifier.isPositive(classifier.classify(input).getTensor().getFloatArray());
            } finally {
                classifier.close();
            }
        } catch (IOException e) {
            Log.e("FileTypeChecker", "Load snap model failed", e);
            return false;
        }
    }
}
