/*
 * Runs one photo capture for the caller. onCreate creates an image file and passes it with request
 * code 5 to CameraUtil.openCamera. onActivityResult then either returns that file's path under
 * "result" or, when config.isPreviewEnabled() is true, hands the path to CropActivity. The static
 * instance lets CropActivity close this screen once cropping is cancelled or done.
 */
package com.altavel.dating.bbw.wink.PictureSelect.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.gallery.model.ImageItem;
import com.altavel.dating.bbw.wink.gallery.util.CameraUtil;
import com.altavel.dating.bbw.wink.picker.PictureSelector;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;

import java.io.File;

public class CameraActivity extends BaseActivity {

    private PictureSelector config;
    private File tempFile;
    private File photoFile;

    /**
     * Set in onCreate and read by CropActivity, which calls finish() on it from its cancel and
     * done handlers.
     */
    public static CameraActivity instance;

    /**
     * Always sets RESULT_OK. A null imageItem yields an Intent with no "result" extra, so callers
     * must handle a missing path.
     */
    private void finishWithResult(ImageItem imageItem) {
        Intent data = new Intent();
        if (null != imageItem) {
            data.putExtra("result", imageItem.path);
        }

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CameraActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private void startCrop(String file){
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("path", file);
        intent.putExtra("type", "1");
        launchIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finishWithResult(new ImageItem(tempFile.getPath(), tempFile.getName()));
        }else {

            // 5 is the request code used to open the camera in onCreate
            if(requestCode== 5){
                if (resultCode == Activity.RESULT_OK) {
                    if (null != photoFile) {
                        // In the crop branch no result is set here, because CropActivity delivers
                        // its output by posting on EventBus.
                        if (config.isPreviewEnabled()) {
                            tempFile = CameraUtil.createImageFile(this);
                            startCrop(photoFile.getAbsolutePath());
                        } else {
                            finishWithResult(new ImageItem(photoFile.getPath(), photoFile.getName()));
                        }
                    }
                } else {
                    // On a cancelled or failed capture, the file created in onCreate is deleted so
                    // no empty image is left behind, and the activity closes without a result.
                    if (null != photoFile && photoFile.exists()) {
                        photoFile.delete();
                    }
                    finish();
                }
            }else{
                finish();
            }
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance= this;
        config = PictureSelector.getInstance();

        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
            String tempPath = savedInstanceState.getString("tempFile");
            if (tempPath != null) {
                tempFile = new File(tempPath);
            }
            return;
        }

        // The file is created before openCamera so the same File can be reported or deleted later
        // in onActivityResult.
        photoFile = CameraUtil.createImageFile(this);
        CameraUtil.openCamera(this, 5, config, photoFile);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
        if (tempFile != null) {
            outState.putString("tempFile", tempFile.getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
