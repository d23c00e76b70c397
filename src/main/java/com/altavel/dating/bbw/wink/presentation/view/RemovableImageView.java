/*
 * Builds a composite image tile by inflating a layout that holds a main image, a delete icon, a
 * second icon and a text label. It offers methods to show or hide each piece and to load a remote
 * image into the main image through the Universal Image Loader singleton. XML attributes set the
 * placeholder drawable and the scale type once, at construction. The index and photoId fields are
 * tags kept for the caller and do not change what is drawn. Delete handling is left to whatever
 * listener the caller attaches to the icon.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.StyleAttrs;
import com.altavel.dating.bbw.wink.ui.display.FadeDisplayer;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RemovableImageView extends RelativeLayout {

    /**
     * This field is public and is also returned by getContentImageView, so callers can change the
     * image directly.
     */
    public ImageView contentImage;
    private ImageView deleteIcon;
    private ImageView priIcon;

    private int placeholderRes;
    private int scaleTypeIndex;

    private int index = 0;

    private TextView mainText;
    private String imageUrl;
    private String photoId;


    public RemovableImageView(Context context) {
        this(context, null);
    }

    public RemovableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemovableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    /**
     * Without attrs, placeholderRes and scaleTypeIndex both stay 0, and toScaleType maps 0 to
     * FIT_XY.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleAttrs.RemovableImageView, 0, 0);
            // The defaults are the empty_img placeholder and scale index 1, which toScaleType
            // turns into CENTER_CROP.
            placeholderRes = typedArray.getResourceId(0, R.drawable.empty_img);
            scaleTypeIndex = typedArray.getInteger(1, 1);

            typedArray.recycle();
        }

        // Inflating with attachToRoot true adds the layout's children to this view, which is why
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.l_remove_image, this, true);

        contentImage = (ImageView) findViewById(R.id.removable_image_img);
        contentImage.setImageResource(placeholderRes);
        contentImage.setScaleType(toScaleType(scaleTypeIndex));

        deleteIcon = (ImageView) findViewById(R.id.removable_image_delete_icon);
        priIcon = (ImageView) findViewById(R.id.pri_icon);
        mainText = (TextView) findViewById(R.id.main);
    }

    public void showMainText() {
        mainText.setVisibility(VISIBLE);
    }

    public void hideDeleteIcon() {
        deleteIcon.setVisibility(GONE);
    }

    public void hidePriIcon() {
        priIcon.setVisibility(GONE);
    }

    public void loadImage(String imageUrl, DisplayImageOptions options) {
        // An empty URL returns before anything changes, so the current image and the stored URL
        // stay as they were.
        if (AppHelper.isEmptyValue(imageUrl)) return;
        this.imageUrl = imageUrl;
        ImageLoader.getInstance().displayImage(imageUrl, contentImage, options);
    }

    /**
     * Maps the attribute index: 1 to CENTER_CROP, 2 to CENTER, and any other value to FIT_XY.
     */
    private ImageView.ScaleType toScaleType(int scaleTypeIndex) {
        switch (scaleTypeIndex) {
            case 1:
                return ImageView.ScaleType.CENTER_CROP;
            case 2:
                return ImageView.ScaleType.CENTER;
            default:
                return ImageView.ScaleType.FIT_XY;
        }
    }

    public void showDeleteIcon() {
        deleteIcon.setVisibility(VISIBLE);
    }

    public ImageView getContentImageView() {
        return contentImage;
    }

    public int getIndex() {
        return index;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void showPriIcon() {
        priIcon.setVisibility(VISIBLE);
    }

    public void setDeleteIconClickListener(OnClickListener listener) {
        deleteIcon.setOnClickListener(listener);
    }

    public void setDeleteRes(int res) {
        deleteIcon.setImageResource(res);
    }

    public void setHeight(int height) {
        // Edits the existing layout params in place, so this view must already have params, for
        // example from being added to a parent. requestLayout makes the new size take effect.
        getLayoutParams().height = height;
        requestLayout();
    }

    public void setImageResource(@DrawableRes int res) {
        contentImage.setImageResource(res);
    }

    public void setImageUri(String imageUri) {
        // The options use a fade displayer built with 8 dp converted to pixels, and empty_img as
        // the placeholder drawable.
        final DisplayImageOptions options = ImageLoaderHelper.buildOptions(new FadeDisplayer(AppHelper.dpToPx(8f)), R.drawable.empty_img, false);
        loadImage(imageUri, options);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public void setWidth(int width) {
        // Works like setHeight, for the width: it needs existing layout params and relies on
        // requestLayout to apply the change.
        getLayoutParams().width = width;
        requestLayout();
    }
}
