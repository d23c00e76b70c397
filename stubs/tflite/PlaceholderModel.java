// Writes the placeholder TensorFlow Lite models shipped in src/main/assets (nsfw.tflite, snap.tflite), which
// stand in for the trained models: a valid model flatbuffer with one 1x224x224x3 float input, one 1x2 float
// output, no operators, and 1 KiB of seeded random bytes as a weights buffer: like a trained model it does not
// compress, so aapt stores it uncompressed and FileUtil.loadMappedFile can map it. Run from the project root:
//   java -cp $HOME/.m2/repository/com/google/flatbuffers/flatbuffers-java/1.12.0/flatbuffers-java-1.12.0.jar:$HOME/.m2/repository/org/tensorflow/tensorflow-lite-metadata/0.4.0/tensorflow-lite-metadata-0.4.0.jar stubs/tflite/PlaceholderModel.java src/main/assets/nsfw.tflite src/main/assets/snap.tflite
import com.google.flatbuffers.FlatBufferBuilder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import org.tensorflow.lite.schema.Buffer;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.SubGraph;
import org.tensorflow.lite.schema.Tensor;
import org.tensorflow.lite.schema.TensorType;

public class PlaceholderModel {
    public static void main(String[] args) throws Exception {
        FlatBufferBuilder b = new FlatBufferBuilder();
        byte[] weights = new byte[1024];
        new Random(1).nextBytes(weights);
        int data = Buffer.createDataVector(b, weights);
        int in = Tensor.createTensor(b, Tensor.createShapeVector(b, new int[]{1, 224, 224, 3}), TensorType.FLOAT32, 0,
                b.createString("input"), 0, false, 0, 0);
        int out = Tensor.createTensor(b, Tensor.createShapeVector(b, new int[]{1, 2}), TensorType.FLOAT32, 0,
                b.createString("output"), 0, false, 0, 0);
        int graph = SubGraph.createSubGraph(b, SubGraph.createTensorsVector(b, new int[]{in, out}),
                SubGraph.createInputsVector(b, new int[]{0}), SubGraph.createOutputsVector(b, new int[]{1}),
                SubGraph.createOperatorsVector(b, new int[0]), b.createString("main"));
        int model = Model.createModel(b, 3, Model.createOperatorCodesVector(b, new int[0]),
                Model.createSubgraphsVector(b, new int[]{graph}), b.createString("placeholder"),
                Model.createBuffersVector(b, new int[]{Buffer.createBuffer(b, 0), Buffer.createBuffer(b, data)}), 0, 0, 0);
        Model.finishModelBuffer(b, model);
        for (String path : args) {
            Files.write(Paths.get(path), b.sizedByteArray());
        }
    }
}
