// Stand-in for the cropper's CropImageActivity (com.linchaolong.android:imagepicker, served by no registry): crops
// the image it is started with and returns the cropped file's Uri (RESULT_OK), or the error (result code 204).
package com.linchaolong.android.imagepicker.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CropImageView cropView = new CropImageView(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button crop = new Button(this);
        crop.setText(android.R.string.ok);
        // The OK button only crops; the real activity also offers rotating and flipping, which
        // this one lacks.
        crop.setOnClickListener(v -> cropView.getCroppedImageAsync());
        LinearLayout bar = new LinearLayout(this);
        bar.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        cropView.setOnCropImageCompleteListener((view, result) -> finishWith(result));
        cropView.setImageUriAsync((Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE));
    }

    private void finishWith(CropImageView.CropResult result) {
        Intent data = new Intent();
        Exception error = result.getError();
        if (error == null) {
            // The output is always a new JPEG at quality 90 in the app cache, because this builder
            // cannot set the output Uri or format that the real one accepts.
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream os = new FileOutputStream(out)) {
                result.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, os);
                data.setData(Uri.fromFile(out));
            } catch (IOException e) {
                error = e;
            }
        }
        if (error != null) {
            data.putExtra(CropImage.EXTRA_ERROR, error);
        }
        setResult(error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }
}
