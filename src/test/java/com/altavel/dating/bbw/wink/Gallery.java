/*
 * Keeps a photo gallery for tests. photo writes a 90×120 solid-colour PNG into DCIM and registers
 * it with a MediaStoreProvider under the MediaStore authority. camera registers an activity that
 * handles ACTION_IMAGE_CAPTURE. shoot then acts as that app: it writes a JPEG to the EXTRA_OUTPUT
 * Uri of the intent the activity started and answers with RESULT_OK. The provider is created by
 * whichever of photo or camera runs first and is kept in a static field. Its ids are 1-based
 * positions in its photos list, which query lists newest first and openFile opens.
 */
package com.altavel.dating.bbw.wink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device's photo gallery as the host keeps it: photos in DCIM, listed by the MediaStore provider that the
 * in-app picker scans and the system picker's answers point into.
 */
public final class Gallery {
    /**
     * query reports these sizes for every row, including files added through insert, whatever
     * their real size.
     */
    private static final int WIDTH = 90, HEIGHT = 120;
    /**
     * Stays null until the first call to photo or camera; after that, both use one provider
     * instance.
     */
    private static MediaStoreProvider store;

    /** A new photo on the device (a PNG of a plain colour); returns its MediaStore Uri. */
    public static Uri photo(String name) {
        // setupContentProvider creates the provider and registers it, so the app's ContentResolver
        // sends MediaStore URIs to it.
        if (store == null) store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File file = new File(dir, name + ".png");
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(0x4080c0));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        try {
            dir.mkdirs();
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        store.photos.add(file);
        // The id is the list size after adding, so the third photo gets .../media/3, matching
        // index id-1 in query and openFile.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, store.photos.size());
    }

    /** A camera app is on the device: it answers ACTION_IMAGE_CAPTURE through {@link #shoot}. */
    public static void camera() {
        if (store == null) store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // public folders (Pictures, where the app has the camera write) lie in external storage, as on a device
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ComponentName app = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity is added before its filter, so an ACTION_IMAGE_CAPTURE intent with the
        // default category resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The camera app writes a width×height photo where {@code activity} asked it to, and returns. */
    public static void shoot(Activity activity, int width, int height) {
        // The next intent the activity started, with permission requests skipped, is taken as the
        // capture request.
        Intent capture = Host.startedIntent(activity);
        // The Uri the app put in EXTRA_OUTPUT is written through the app's own resolver.
        try (OutputStream out = activity.getContentResolver().openOutputStream(
                capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The result carries no data, as when EXTRA_OUTPUT was given, so the app must read the
        // file it named.
        Host.answer(activity, capture, Activity.RESULT_OK, null);
    }

    /** Images: rows newest first, one row for ".../media/id", "_data=?" selects by path; the file behind a row. */
    public static final class MediaStoreProvider extends ContentProvider {
        /**
         * Position i holds the photo with id i+1, so entries are only appended.
         */
        final List<File> photos = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Without a projection, each row has only _ID and DATA.
            String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Counts down from the highest id to give newest first; three photos yield rows 3, 2,
            // 1.
            for (int id = photos.size(); id > 0; id--) {
                File f = photos.get(id - 1);
                // A row is skipped if the Uri ends in a number other than its id, or if args[0]
                // differs from its path. The selection text itself is never read, so .../media/2
                // returns only row 2.
                if (uri.getLastPathSegment().matches("\\d+") && ContentUris.parseId(uri) != id
                        || args != null && args.length > 0 && !args[0].equals(f.getPath())) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case MediaStore.MediaColumns._ID: row[i] = id; break;
                        case MediaStore.MediaColumns.DATA: row[i] = f.getPath(); break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = f.getName(); break;
                        // File time is in milliseconds; DATE_ADDED wants seconds.
                        case MediaStore.MediaColumns.DATE_ADDED: row[i] = f.lastModified() / 1000; break;
                        case MediaStore.MediaColumns.MIME_TYPE: row[i] = "image/png"; break;
                        case MediaStore.MediaColumns.WIDTH: row[i] = WIDTH; break;
                        case MediaStore.MediaColumns.HEIGHT: row[i] = HEIGHT; break;
                        case MediaStore.MediaColumns.SIZE: row[i] = f.length(); break;
                        default: break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            int id = (int) ContentUris.parseId(uri);
            // With two photos, ids 1 and 2 open and id 3 throws FileNotFoundException.
            if (id < 1 || id > photos.size()) throw new FileNotFoundException(uri.toString());
            // The file is opened read-only; the requested mode is not consulted.
            return ParcelFileDescriptor.open(photos.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the DATA path is recorded; no file is created here, and the returned id is the
            // new list size.
            photos.add(new File(values.getAsString(MediaStore.MediaColumns.DATA)));
            return ContentUris.withAppendedId(uri, photos.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Gallery() {
    }
}
