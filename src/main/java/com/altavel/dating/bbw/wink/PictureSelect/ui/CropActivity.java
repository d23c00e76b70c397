/*
 * Shows the image at the "path" extra in a CropImageView, first resolving the path to a MediaStore
 * content Uri. Done closes the picker screens through their static instances and starts an
 * asynchronous crop. The completion listener saves the bitmap to cache, and 500 ms later it posts
 * the cached path as a NameHolder on EventBus and finishes. Cancel and back clear the loaded image
 * before leaving.
 */
package com.altavel.dating.bbw.wink.PictureSelect.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.NameHolder;
import com.altavel.dating.bbw.wink.picker.PictureSelector;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.BitmapUtil;
import com.altavel.dating.bbw.wink.tool.ClickThrottle;
import com.linchaolong.android.imagepicker.cropper.CropImageView;

import org.greenrobot.eventbus.EventBus;

import com.altavel.dating.bbw.wink.tool.WindowUtil;
public class CropActivity extends BaseActivity {

    private TextView cancelView;
    private TextView doneView;
    private CropImageView cropImageView;
    private String imagePath;
    private String croppedPath;
    private String type;

    /**
     * Queries the images table for a row whose _data equals path and builds a content Uri from its
     * _ID. If no row matches and path is non-empty, it inserts a new row with that path and
     * returns the insert result. Otherwise it returns null.
     */
    public static Uri getImageUri(Context paramContext, String path) {
        Uri uri = null;
        final Cursor cursor = paramContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID}, "_data=? ", new String[]{path}, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // Example: id 42 yields EXTERNAL_CONTENT_URI with "/42" appended.
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else if (!AppHelper.isEmptyValue(path)) {
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("_data", path);
            if (cursor != null) cursor.close();
            return paramContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
        }
        if (cursor != null) cursor.close();
        return uri;
    }

    @Override
    public void onBackPressed() {
        // The image is cleared before super so the cropper drops its bitmap before the activity
        // closes.
        imagePath = "";
        cropImageView.clearImage();
        super.onBackPressed();
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.a_crop);
        cancelView = findViewById(R.id.cancel);
        doneView = findViewById(R.id.done);
        cropImageView = findViewById(R.id.crop_image);

        imagePath = getIntent().getStringExtra("path");
        type = getIntent().getStringExtra("type");

        cropImageView.setImageUriAsync(getImageUri(this,imagePath));
        // The crop frame keeps the width:height the picker was configured with (0 leaves it free).
        PictureSelector config = PictureSelector.getInstance();
        if (config.getCropHeight() > 0) {
            cropImageView.setAspectRatio(config.getCropWidth(), config.getCropHeight());
        }
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // Runs when getCroppedImageAsync, started by the done button, completes. The
                // result bitmap is written to cache and its path kept for the delayed post.
                croppedPath = BitmapUtil.saveBitmapToCache(result.getBitmap(), CropActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The path reaches subscribers only through EventBus; this activity never
                        // calls setResult.
                        EventBus.getDefault().post(new NameHolder(croppedPath));
                        finish();
                    }
                }, 500);
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickThrottle.isDebounced())
                    return;
                // Cancel also closes the capture screen, if one exists, so the user does not land
                // back on it.
                if (!AppHelper.isEmptyValue(CameraActivity.instance)) {
                    CameraActivity.instance.finish();
                }
                imagePath = "";
                cropImageView.clearImage();
                finishActivity();
            }
        });

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickThrottle.isDebounced())
                    return;
                // Each picker screen is finished before cropping starts, so once this activity
                // finishes, the flow returns past the whole picker.
                if (!AppHelper.isEmptyValue(PreviewImageActivity.instance)) {
                    PreviewImageActivity.instance.finish();
                }
                if (!AppHelper.isEmptyValue(CameraActivity.instance)) {
                    CameraActivity.instance.finish();
                }
                if (!AppHelper.isEmptyValue(SelectImageActivity.instance)) {
                    SelectImageActivity.instance.finish();
                }
                cropImageView.getCroppedImageAsync();
            }
        });


    }

}
