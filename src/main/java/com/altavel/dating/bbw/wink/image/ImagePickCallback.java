package com.altavel.dating.bbw.wink.image;

import android.net.Uri;

import com.linchaolong.android.imagepicker.cropper.CropImage;

/**
 * What a screen gets back from ImagePicker in onImagePicked: the picked or taken image and, when
 * the picker crops, the cropped one. Crops keep the cropper's default settings.
 */
public abstract class ImagePickCallback extends ImagePicker.Callback {
    @Override
    public void configure(CropImage.ActivityBuilder builder) {
    }

    @Override
    public void onCropSuccess(Uri uri) {
        onImagePicked(uri);
    }
}
