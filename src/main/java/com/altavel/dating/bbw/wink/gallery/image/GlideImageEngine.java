package com.altavel.dating.bbw.wink.gallery.image;

import android.widget.ImageView;

import b.a.a.c_2;
import b.a.a.r.e_2;

/**
 * Loads images through the bundled image loading library
 */
public class GlideImageEngine implements ImageLoader2 {

    @Override
    public void loadImageWithSize(ImageView view, String path, int width, int height, int placeholder){
        // The same placeholder id goes to two option calls. The size call takes height before
        // width.
        e_2 requestOptions = new e_2()
                .X(placeholder)
                .m(placeholder)
                .W(height, width);

        c_2.t(view.getContext()).j()
                .n(path)
                .a(requestOptions)
                .k(view);
    }

    @Override
    public void loadImage(ImageView view, String path){
        // Uses freshly constructed options with nothing set on them.
        e_2 requestOptions = new e_2();
        c_2.t(view.getContext()).j()
                .n(path)
                .a(requestOptions)
                .k(view);
    }
}
