package com.altavel.dating.bbw.wink.tool;

import android.content.Context;

import java.io.File;

public class FileUtils2 {
    /**
     * A file of that name in the app's own external files folder (internal storage when there is
     * none).
     */
    public static File getImageFile(String name, Context context) {
        File dir = context.getExternalFilesDir(null);
        return new File(dir != null ? dir : context.getFilesDir(), name);
    }

    /**
     * A local path as a file:// URL for the image loaders; a URL with a scheme is returned as it is.
     */
    public static String toFileUri(String path) {
        return path == null || path.contains("://") ? path : "file://" + path;
    }
}
