/*
 * Loads an image from a URL into this view through the Universal Image Loader singleton, and can
 * draw a brown progress fill while the data arrives. loadImage and setImageURI both pass through
 * loadImageWithProgress, which records the URL and hands this view to the loader. For progress
 * loads, the shared progressListener replaces the drawable on each update until the loader sets
 * the final image. By default, a pending display task for this view is cancelled when the view is
 * detached or temporarily detached. The index and photo id are plain tags kept for callers.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.view.progress.ProgressDrawable;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class UrlImageView extends AppCompatImageView {
    /**
     * Created once in the constructor and reused by every load that asks for progress.
     */
    private ImageLoadingProgressListener progressListener;
    private boolean clearTaskWhenDetached = true;
    private String imageURI;
    private String photoId;
    private int index = 0;

    public UrlImageView(Context context) {
        this(context, null);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initProgressListener();
    }

    private void initProgressListener() {
        progressListener = new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                int color = getResources().getColor(R.color.brown);
                // The fill fraction is current over total as a float, so 512 of 2048 gives 0.25.
                // The view passed in is this view, because loadImageWithProgress hands this to the
                // loader, so the cast below holds.
                ProgressDrawable drawable = new ProgressDrawable(view.getWidth(), view.getHeight(),
                        color, color, (float) current / total);
                ((UrlImageView) view).setImageDrawable(drawable);
            }
        };
    }

    public void loadImage(String url, DisplayImageOptions options) {
        loadImageWithProgress(url, options, false);
    }

    public void loadImageWithProgress(String url, DisplayImageOptions options,
                                      boolean showProgress) {
        // A null or empty URL returns early and leaves both imageURI and the current image
        // unchanged.
        if (AppHelper.isEmptyValue(url)) {
            return;
        }
        this.imageURI = url;
        if (showProgress) {
            ImageLoader.getInstance().displayImage(url, this, options, null, progressListener);
        } else {
            ImageLoader.getInstance().displayImage(url, this, options);
        }
    }

    public String getImageURI() {
        return imageURI;
    }

    public int getIndex() {
        return index;
    }

    public String getPhotoId() {
        return photoId;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops a load that finishes later from writing into the detached view.
        // setClearTaskWhenDetached(false) lets the task keep running.
        if (clearTaskWhenDetached) {
            ImageLoader.getInstance().cancelDisplayTask(this);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onStartTemporaryDetach() {
        if (clearTaskWhenDetached) {
            ImageLoader.getInstance().cancelDisplayTask(this);
        }

        super.onStartTemporaryDetach();
    }

    public void setClearTaskWhenDetached(boolean isClear) {
        clearTaskWhenDetached = isClear;
    }

    public void setHeight(int height) {
        // Layout params must already exist, because getLayoutParams() returns null before the view
        // has any.
        getLayoutParams().height = height;
        requestLayout();
    }

    /**
     * This overload takes a String and loads with null display options; it does not set a local
     * URI.
     */
    public void setImageURI(String url) {
        loadImage(url, null);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public void setWidth(int width) {
        getLayoutParams().width = width;
        requestLayout();
    }
}
