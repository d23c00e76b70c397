/*
 * Contract for loading an image path into an ImageView, either resized with a placeholder or
 * unchanged.
 */
package com.altavel.dating.bbw.wink.gallery.image;

import android.widget.ImageView;

import java.io.Serializable;

/**
 * Loads images into an ImageView
 */
public interface ImageLoader2 extends Serializable {

    void loadImageWithSize(ImageView view, String imagePath, int width, int height, int placeholder);

    void loadImage(ImageView view, String imagePath);
}
