package com.altavel.dating.bbw.wink.gallery.image;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads images through the bundled image loading library
 */
public class GlideImageEngine implements ImageLoader2 {

    @Override
    public void loadImageWithSize(ImageView view, String path, int width, int height, int placeholder){
        // The same placeholder id goes to two option calls. The size call takes width before
        // height.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(placeholder)
                .error(placeholder)
                .override(width, height);

        Glide.with(view.getContext()).asBitmap()
                .load(path)
                .apply(requestOptions)
                .into(view);
    }

    @Override
    public void loadImage(ImageView view, String path){
        // Uses freshly constructed options with nothing set on them.
        RequestOptions requestOptions = new RequestOptions();
        Glide.with(view.getContext()).asBitmap()
                .load(path)
                .apply(requestOptions)
                .into(view);
    }
}
