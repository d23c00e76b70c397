/*
 * Launches the system camera so it writes a photo into a file the app prepares, exposing that file
 * through a FileProvider URI. createImageFile picks a temporary file; openCamera makes sure it
 * exists and grants the camera apps access before starting capture for a result.
 */
package com.altavel.dating.bbw.wink.gallery.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.picker.PictureSelector;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraUtil {

	public static void openCamera(Activity callContext, int requestCode,
			PictureSelector selector, File imageFile) {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// If no activity can handle capture, or there is no target file, the user sees a failure
		// toast and nothing is launched.
		if (intent.resolveActivity(callContext.getPackageManager()) == null
				|| imageFile == null) {
			Toast.makeText(callContext,
					callContext.getResources().getString(R.string.open_camera_failure),
					Toast.LENGTH_SHORT).show();
			return;
		}

		CameraUtil.createFileIfAbsent(imageFile);
		// The authority comes from the selector's tag and must match a FileProvider declared in
		// the manifest, or this call throws.
		Uri photoURI = FileProvider.getUriForFile(callContext,
				selector.getTag(), imageFile);

		List<ResolveInfo> resolvedIntentActivities = callContext
				.getPackageManager().queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		// Each activity that can handle the intent gets read and write access to the URI, so
		// whichever camera app runs can store the photo there.
		for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
			String packageName = resolvedIntentInfo.activityInfo.packageName;
			callContext.grantUriPermission(packageName, photoURI,
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);

		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		callContext.startActivityForResult(intent, requestCode);
	}

	/**
	 * Recurses up to the nearest existing ancestor, then creates each missing level on the way
	 * back down; errors are only logged.
	 */
	private static String ensureDirectory(String path) {
		try {
			File file = new File(path);
			if (file.getParentFile().exists()) {
				file.mkdir();
				return file.getAbsolutePath();
			} else {
				ensureDirectory(file.getParentFile().getAbsolutePath());
				file.mkdir();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Returns the absolute path only when the parent already existed; after creating parent
	 * directories, or on an error, it returns an empty string.
	 */
	public static String createFileIfAbsent(File file) {
		try {
			if (file.getParentFile().exists()) {
				file.createNewFile();
				return file.getAbsolutePath();
			} else {
				ensureDirectory(file.getParentFile().getAbsolutePath());
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * On API 29 and later the file goes in the public Pictures directory, earlier in the external
	 * cache; createTempFile adds random characters before ".jpg", and null is returned if creation
	 * fails.
	 */
	public static File createImageFile(Context context) {
		String tag = String.valueOf(System.currentTimeMillis());
		String timeStamp = "" + tag;
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			storageDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES);
		} else {
			storageDir = context.getExternalCacheDir();
		}

		File imageFile = null;
		try {
			imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageFile;
	}

}
