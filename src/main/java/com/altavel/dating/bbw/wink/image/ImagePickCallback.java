package com.altavel.dating.bbw.wink.image;

import com.linchaolong.android.imagepicker.cropper.CropImage;

/**
 * What a screen gets back from ImagePicker: the picked or taken image in onImagePicked. Crops
 * keep the cropper's default settings.
 */
public abstract class ImagePickCallback extends ImagePicker.Callback {
    @Override
    public void configure(CropImage.ActivityBuilder builder) {
    }
}
