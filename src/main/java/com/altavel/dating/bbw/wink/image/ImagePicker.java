/*
 * Runs a pick-or-shoot-then-crop flow for an Activity or a Fragment. pickImage opens the gallery
 * with request code 2001 and takePhoto opens the camera with 200, and each first stores the
 * Callback. The host must forward its onActivityResult here, where results are routed by request
 * code. A camera result starts the crop screen unless read permission is still needed, and a crop
 * result with code 203 ends in onCropSuccess. The Callback, the crop flag and the last camera and
 * cropped Uris live in fields, so one picker serves one request at a time.
 */
package com.altavel.dating.bbw.wink.image;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.linchaolong.android.imagepicker.cropper.CropImage;
import com.linchaolong.android.imagepicker.cropper.CropImageView;

import java.io.File;

public class ImagePicker {
    private Uri cameraUri;
    private Uri croppedUri;
    /**
     * On by default. When it is off, startCrop only reports the image through onImagePicked and
     * starts no crop screen.
     */
    private boolean cropEnabled = true;
    private Callback callback;

    public ImagePicker() {
    }

    /**
     * Reads the DATA column of the first row, or null when the provider has none (the camera's
     * FileProvider file); a null cursor or an empty result throws here, and the cursor is closed
     * either way.
     */
    private static String getRealPath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex < 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A failed crop is only logged and the callback hears nothing. On success the cropped Uri is
     * stored and passed on as a file Uri when the provider knows its path.
     */
    private void handleCropResult(Context context, CropImageView.CropResult result) {
        if (result.getError() == null) {
            croppedUri = result.getUri();
            if (callback != null) {
                callback.onCropSuccess(toFileUri(context, croppedUri));
            }
        } else {
            Log.e("ImagePicker", "handleCropResult error", result.getError());
        }
    }

    private void startCropActivity(Activity activity, Uri originalUri) {
        startCrop(activity, null, originalUri);
    }

    private void startCropFragment(Fragment fragment, Uri originalUri) {
        startCrop(null, fragment, originalUri);
    }

    /**
     * Exactly one of activity and fragment is non-null. The picked image is reported first, as a
     * file Uri where possible. Only then, with cropping on, does the callback configure the crop
     * builder, and the crop screen starts from the same activity or fragment so its result returns
     * to whichever one forwards it.
     */
    private void startCrop(Activity activity, Fragment fragment, Uri originalUri) {
        if (callback != null) {
            Uri rormalUri = toFileUri(activity != null ? activity : fragment.getContext(), originalUri);
            callback.onImagePicked(rormalUri);
        }
        if (!cropEnabled) {
            return;
        }
        CropImage.ActivityBuilder cropBuilder = CropImage.activity(originalUri);
        callback.configure(cropBuilder);
        if (activity != null) {
            cropBuilder.start(activity);
        } else {
            cropBuilder.start(fragment.getActivity(), fragment);
        }
    }

    private Uri toFileUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            String realPath = getRealPath(context, uri);
            if (!TextUtils.isEmpty(realPath)) {
                return Uri.fromFile(new File(realPath));
            }
        }
        return uri;
    }

    private void handleActivityResult(Activity activity, Fragment fragment, int requestCode, int resultCode, Intent data) {
        // Non-OK results, such as a cancelled picker, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            Log.d("requestCode", "in the moment" + requestCode);
            // With a fragment caller, its host activity stands in wherever an Activity is
            // required.
            Activity currentActivity = activity != null ? activity : fragment.getActivity();
            if (requestCode == 200) {
                // The library resolves the captured image's Uri from the camera result.
                cameraUri = CropImage.getPickImageResultUri(currentActivity, data);
                boolean isReadExternalStoragePermissionsRequired = CropImage.isReadExternalStoragePermissionsRequired(currentActivity, cameraUri);
                // When read permission is needed, only the request with code 201 is sent and no
                // crop starts here.
                if (isReadExternalStoragePermissionsRequired) {
                    if (activity != null) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                201);
                    } else {
                        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                201);
                    }
                } else {
                    if (activity != null) {
                        startCropActivity(activity, cameraUri);
                    } else {
                        startCropFragment(fragment, cameraUri);
                    }
                }
                // handle result of CropImageActivity
            } else if (requestCode == 203) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                handleCropResult(currentActivity, result);
            } else if (requestCode == 2001) {
                // With cropping on, the gallery image goes to AppHelper.cropImage with the stored
                // callback. With it off, startCrop reports the image and stops before any crop.
                if (cropEnabled) {
                    AppHelper.cropImage(activity, fragment, data.getData(), callback);
                } else {
                    if (activity != null) {
                        startCropActivity(activity, data.getData());
                    } else {
                        startCropFragment(fragment, data.getData());
                    }
                }
            }
        }
    }

    public void pickImage(Activity activity, @NonNull Callback callback) {
        this.callback = callback;
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intentFromGallery, 2001);
    }

    public void pickImage(Fragment fragment, @NonNull Callback callback) {
        this.callback = callback;
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        fragment.startActivityForResult(intentFromGallery, 2001);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        handleActivityResult(activity, null, requestCode, resultCode, data);
    }

    public void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        handleActivityResult(null, fragment, requestCode, resultCode, data);
    }

    /**
     * Read when results arrive, so it must be set before the pick or shot finishes.
     */
    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    public void takePhoto(Activity activity, @NonNull Callback callback) {
        this.callback = callback;
        // If the camera permission must be asked for, only the request with code 2011 goes out and
        // the camera does not open. Nothing in this class acts on 2011, so the camera opens only
        // on a later takePhoto call.
        boolean isExplicitCameraPermissionRequired = CropImage.isExplicitCameraPermissionRequired(activity);
        if (isExplicitCameraPermissionRequired) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    2011);
        } else {
            activity.startActivityForResult(CropImage.getCameraIntent(activity, null),
                    200);
        }
    }

    public void takePhoto(Fragment fragment, @NonNull Callback callback) {
        this.callback = callback;
        // The host activity is used for the permission check and the camera intent, while the
        // request and its result go through the fragment.
        Activity activity = fragment.getActivity();
        boolean isExplicitCameraPermissionRequired = CropImage.isExplicitCameraPermissionRequired(activity);
        if (isExplicitCameraPermissionRequired) {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA},
                    2011);
        } else {
            fragment.startActivityForResult(CropImage.getCameraIntent(fragment.getActivity(), null),
                    200);
        }
    }


    /**
     * Receives the picker's results. onImagePicked gets the original image before cropping, and
     * configure sets crop options only when cropping is on. onCropSuccess, a no-op unless
     * overridden, gets the cropped file.
     */
    public static abstract class Callback {
        /**
         * 回调方法
         *
         * @param uri 文件地址
         */
        public abstract void onImagePicked(Uri uri);

        /**
         * 用于配置图片裁剪参数
         *
         * @param builder ActivityBuilder
         */
        public abstract void configure(CropImage.ActivityBuilder builder);

        /**
         * 返回裁剪后的图
         * 该方法会在uri 回调之后执行
         *
         * @param uri 裁剪后的文件
         */
        public void onCropSuccess(Uri uri) {
        }
    }
}
