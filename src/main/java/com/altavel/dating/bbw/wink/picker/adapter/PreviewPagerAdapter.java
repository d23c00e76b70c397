/*
 * Pager adapter that shows each image full-screen in a zoomable PhotoView, loaded through the
 * shared PictureSelector's image loader. Views come from a small pool filled in the constructor.
 * instantiateItem takes a view out and destroyItem clears it and puts it back, so no new views are
 * created while paging.
 */
package com.altavel.dating.bbw.wink.picker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.altavel.dating.bbw.wink.picker.PictureSelector;
import com.altavel.dating.bbw.wink.gallery.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览列表
 */
public  class PreviewPagerAdapter extends PagerAdapter {

    private List<ImageItem> images;
    private static final int POOL_SIZE = 4;
    /**
     * The number of pages the pager keeps alive at once must not exceed POOL_SIZE, since
     * instantiateItem takes from this list without creating new views.
     */
    private List<PhotoView> recycledViews = new ArrayList<>(POOL_SIZE);
    private Context context;
    private OnPhotoTapListener listener;
    private PictureSelector selector;

    public PreviewPagerAdapter(List<ImageItem> images, Context context) {
        this.context = context;
        this.images = images == null ? new ArrayList<ImageItem>() : images;
        this.selector = PictureSelector.getInstance();
        fillRecycledPool();
    }

    private void fillRecycledPool() {
        for (int i = 0; i < POOL_SIZE; i++) {
            PhotoView view = new PhotoView(context);
            view.setAdjustViewBounds(true);
            recycledViews.add( view);
        }
    }

    public void setPhotoTapListener(OnPhotoTapListener photoTapListener) {
        this.listener = photoTapListener;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        if (object instanceof PhotoView) {
            PhotoView view = (PhotoView) object;
            // Dropping the bitmap keeps a reused view from showing the previous image until the
            // new one loads.
            view.setImageBitmap(null);
            recycledViews.add(view);
            container.removeView((View) object);
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so a view matches only its own
        // key.
        return view.equals(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        PhotoView view = recycledViews.remove(0);
        ImageItem item = images.get(position);

        container.addView(view);

        if (selector != null) {
            selector.getImageLoader().loadImage(view, item.path);
        }

        if (listener != null) {
            view.setOnPhotoTapListener(listener);
        }

        return view;
    }
}
