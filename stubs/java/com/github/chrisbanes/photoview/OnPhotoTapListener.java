// Stand-in for PhotoView's tap callback (com.github.chrisbanes:PhotoView, served by no registry).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /**
     * x and y are the tap's position as fractions (0..1) of the photo's width and height.
     */
    void onPhotoTap(ImageView view, float x, float y);
}
