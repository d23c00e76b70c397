package com.altavel.dating.bbw.wink.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.altavel.dating.bbw.wink.p.NsfwClassifier;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.image.ops.ResizeOp;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import java.io.IOException;

/**
 * Checks a picked image with the bundled explicit-content model (assets/nsfw.tflite).
 */
public class ImageClassifier {
    private static final int INPUT_SIZE = 224;
    private static final float THRESHOLD = 0.5f;

    /**
     * True when the model flags the image at path; an unreadable image or model is not flagged.
     */
    public static boolean isFlagged(Context context, String path) {
        TensorBuffer input = toInput(path);
        if (input == null) {
            return false;
        }
        try {
            NsfwClassifier classifier = NsfwClassifier.create(context);
            try {
                return isPositive(classifier.classify(input).getTensor().getFloatArray());
            } finally {
                classifier.close();
            }
        } catch (IOException e) {
            Log.e("ImageClassifier", "Load nsfw model failed", e);
            return false;
        }
    }

    /**
     * The image as the models' input: 224x224 RGB floats scaled to 0..1.
     */
    static TensorBuffer toInput(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        TensorImage image = new TensorImage(DataType.FLOAT32);
        image.load(bitmap);
        return new ImageProcessor.Builder()
                .add(new ResizeOp(INPUT_SIZE, INPUT_SIZE, ResizeOp.ResizeMethod.BILINEAR))
                .add(new NormalizeOp(0f, 255f))
                .build().process(image).getTensorBuffer();
    }

    /**
     * The models give two scores: index 0 the accepted class, index 1 the rejected one.
     */
    static boolean isPositive(float[] scores) {
        return scores.length > 1 && scores[1] > THRESHOLD;
    }
}
