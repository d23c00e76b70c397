/*
 * Wraps a TensorFlow Lite model loaded from the "snap.tflite" asset. classify feeds the caller's
 * tensor buffer as model input 0 and has the model write output 0 into a fresh float32 buffer,
 * sized from the model's output shape, which the caller reads through SnapResult.getTensor. Call
 * create once, classify as needed, then close.
 */
package com.altavel.dating.bbw.wink.p;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.metadata.MetadataExtractor;
import org.tensorflow.lite.support.model.Model;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public final class SnapClassifier {

    @NonNull
    private final Model   interpreter;

    private SnapClassifier(@NonNull Context cxt, @NonNull Model.Options options) throws  IOException {
        interpreter = Model.createModel(cxt,"snap.tflite", options);
        new MetadataExtractor(interpreter.getData());
    }

    @NonNull
    public static SnapClassifier create(@NonNull Context cxt) throws IOException {
        return new SnapClassifier(cxt, new Model.Options.Builder().build());
    }

    public void close() {
        interpreter.close();
    }

    @NonNull
    public SnapResult classify(@NonNull TensorBuffer tensor) {
        SnapResult result = new SnapResult(interpreter);
        interpreter.run(new Object[]{tensor.getBuffer()}, result.toInputMap());
        return result;
    }

    public class SnapResult {

        /**
         * Despite its name, this buffer receives model output 0.
         */
        private TensorBuffer input;

        @NonNull
        private Map<Integer, Object> toInputMap() {
            Map<Integer, Object> inputMap = new HashMap<>();
            inputMap.put(0, input.getBuffer());
            return inputMap;
        }

        @NonNull
        public TensorBuffer getTensor() {
            return this.input;
        }

        /**
         * Sizing from output tensor 0's shape lets run write the whole output into this buffer.
         */
        private SnapResult(Model interpreter) {
            this.input = TensorBuffer.createFixedSize(interpreter.getOutputTensorShape(0), DataType.FLOAT32);
        }
    }
}
