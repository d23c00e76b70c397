// Stand-in for the TensorFlow Lite runtime (org.tensorflow:tensorflow-lite, native code that cannot load on a JVM),
// found by name by TensorFlowLite: its interpreter reads the tensors of the model it is given and runs no model,
// so outputs stay as the caller allocated them (zero-filled).
package org.tensorflow.lite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.nnapi.NnApiDelegate;
import org.tensorflow.lite.schema.SubGraph;
import org.tensorflow.lite.schema.TensorType;

public class InterpreterFactoryImpl implements InterpreterFactoryApi {

    @Override
    public InterpreterApi create(File modelFile, InterpreterApi.Options options) {
        try {
            return create(ByteBuffer.wrap(Files.readAllBytes(modelFile.toPath())), options);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read model " + modelFile, e);
        }
    }

    @Override
    public InterpreterApi create(ByteBuffer model, InterpreterApi.Options options) {
        // Options are ignored here, unlike the real runtime, which applies settings such as thread
        // count and delegates from them.
        return new ModelInterpreter(model);
    }

    @Override
    public String runtimeVersion() {
        return "2.9.0";
    }

    @Override
    public String schemaVersion() {
        return "3";
    }

    @Override
    public NnApiDelegate.PrivateInterface createNnApiDelegateImpl(NnApiDelegate.Options options) {
        throw new UnsupportedOperationException("NNAPI needs the native runtime");
    }

    private static final class ModelInterpreter implements InterpreterApi {
        private final List<ModelTensor> inputs = new ArrayList<>();
        private final List<ModelTensor> outputs = new ArrayList<>();
        private boolean closed;

        ModelInterpreter(ByteBuffer model) {
            if (!org.tensorflow.lite.schema.Model.ModelBufferHasIdentifier(model)) {
                throw new IllegalArgumentException("Not a TensorFlow Lite model");
            }
            SubGraph graph = org.tensorflow.lite.schema.Model.getRootAsModel(model).subgraphs(0);
            for (int i = 0; i < graph.inputsLength(); i++) {
                inputs.add(new ModelTensor(i, graph.tensors(graph.inputs(i))));
            }
            for (int i = 0; i < graph.outputsLength(); i++) {
                outputs.add(new ModelTensor(i, graph.tensors(graph.outputs(i))));
            }
        }

        @Override
        public void run(Object input, Object output) {
            runForMultipleInputsOutputs(new Object[]{input}, Collections.singletonMap(0, output));
        }

        @Override
        public void runForMultipleInputsOutputs(Object[] in, Map<Integer, Object> out) {
            allocateTensors();
            if (in.length != inputs.size()) {
                throw new IllegalArgumentException("Model takes " + inputs.size() + " inputs, got " + in.length);
            }
            for (int index : out.keySet()) {
                getOutputTensor(index);
            }
        }

        @Override
        public void allocateTensors() {
            if (closed) {
                throw new IllegalStateException("Interpreter is closed");
            }
        }

        @Override
        public void resizeInput(int index, int[] dims) {
            resizeInput(index, dims, false);
        }

        @Override
        public void resizeInput(int index, int[] dims, boolean strict) {
            ModelTensor t = (ModelTensor) getInputTensor(index);
            // Only the stored input shape changes here: strict is ignored and outputs keep their
            // shapes, unlike the real runtime, which limits strict resizes to dynamic dimensions
            // and propagates new shapes.
            inputs.set(index, new ModelTensor(index, t.name, t.type, dims.clone()));
        }

        @Override
        public int getInputTensorCount() {
            return inputs.size();
        }

        @Override
        public int getInputIndex(String name) {
            return indexOf(inputs, name);
        }

        @Override
        public Tensor getInputTensor(int index) {
            return inputs.get(index);
        }

        @Override
        public int getOutputTensorCount() {
            return outputs.size();
        }

        @Override
        public int getOutputIndex(String name) {
            return indexOf(outputs, name);
        }

        @Override
        public Tensor getOutputTensor(int index) {
            return outputs.get(index);
        }

        @Override
        public Long getLastNativeInferenceDurationNanoseconds() {
            // Null even after a run here, unlike the real runtime, which reports the last
            // inference's duration.
            return null;
        }

        @Override
        public void close() {
            closed = true;
        }

        private static int indexOf(List<ModelTensor> tensors, String name) {
            for (ModelTensor t : tensors) {
                if (t.name.equals(name)) {
                    return t.index;
                }
            }
            throw new IllegalArgumentException("No tensor named " + name);
        }
    }

    private static final class ModelTensor implements Tensor {
        final int index;
        final String name;
        final DataType type;
        final int[] shape;

        ModelTensor(int index, org.tensorflow.lite.schema.Tensor t) {
            this(index, t.name() == null ? "" : t.name(), DataType.valueOf(TensorType.name(t.type())), new int[t.shapeLength()]);
            for (int i = 0; i < shape.length; i++) {
                shape[i] = t.shape(i);
            }
        }

        ModelTensor(int index, String name, DataType type, int[] shape) {
            this.index = index;
            this.name = name;
            this.type = type;
            this.shape = shape;
        }

        @Override public DataType dataType() { return type; }
        @Override public int numDimensions() { return shape.length; }
        @Override public int numBytes() { return numElements() * type.byteSize(); }
        @Override public int[] shape() { return shape.clone(); }
        /**
         * Same as shape() here, unlike the real runtime, which reports dynamic dimensions as -1.
         */
        @Override public int[] shapeSignature() { return shape.clone(); }
        @Override public int index() { return index; }
        @Override public String name() { return name; }
        /**
         * Fixed zero parameters here, unlike the real runtime, which reads the tensor's
         * quantization from the model.
         */
        @Override public QuantizationParams quantizationParams() { return new QuantizationParams(0f, 0); }
        /**
         * New zero-filled buffer on each call here, unlike the real runtime, which gives a
         * read-only view of the tensor's data.
         */
        @Override public ByteBuffer asReadOnlyBuffer() { return ByteBuffer.allocateDirect(numBytes()).asReadOnlyBuffer(); }

        @Override
        public int numElements() {
            int n = 1;
            for (int d : shape) {
                n *= d;
            }
            return n;
        }
    }
}
