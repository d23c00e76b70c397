package com.altavel.dating.bbw.wink.picker.scan;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.gallery.model.ImageFolder;
import com.altavel.dating.bbw.wink.gallery.model.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the device's images from MediaStore on a background thread, newest first, and groups them
 * by folder. The first folder holds every image.
 */
public class ImageScanner {

    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.SIZE};

    public static void scanImages(final Context context, final ScanCallback callback) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> callback.onFoldersLoaded(scan(appContext)), "image-scan").start();
    }

    private static ArrayList<ImageFolder> scan(Context context) {
        ImageFolder all = new ImageFolder(context.getString(R.string.all_images), new ArrayList<>());
        Map<String, ImageFolder> folders = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows whose file is gone (deleted outside MediaStore) are skipped.
                if (path == null || !new File(path).exists()) continue;
                ImageItem item = new ImageItem(path, cursor.getLong(2), cursor.getString(1),
                        cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getLong(6));
                all.addImage(item);
                File dir = new File(path).getParentFile();
                ImageFolder folder = folders.get(dir.getPath());
                if (folder == null) {
                    folder = new ImageFolder(dir.getName());
                    folders.put(dir.getPath(), folder);
                }
                folder.addImage(item);
            }
        }
        ArrayList<ImageFolder> result = new ArrayList<>();
        result.add(all);
        result.addAll(folders.values());
        return result;
    }

    public interface ScanCallback {
        void onFoldersLoaded(ArrayList<ImageFolder> folders);
    }
}
