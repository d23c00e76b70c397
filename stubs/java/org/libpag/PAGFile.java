// Stand-in for libpag's PAGFile (com.tencent.tav:libpag decodes PAG files in native code that cannot load on a
// JVM): stands for an asset that could be opened; nothing reads its contents.
package org.libpag;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class PAGFile {
    /**
     * The asset's file, or null when it cannot be opened.
     */
    public static PAGFile Load(AssetManager manager, String fileName) {
        try (InputStream in = manager.open(fileName)) {
            return new PAGFile();
        } catch (IOException e) {
            return null;
        }
    }
}
