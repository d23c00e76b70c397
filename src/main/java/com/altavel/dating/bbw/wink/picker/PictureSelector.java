/*
 * Holds the picker's settings in one process-wide instance. Callers chain create(), the setters
 * and start(), and the adapters read the same instance through getInstance() while the picker
 * screen is open. create() reapplies the defaults before returning, whereas getInstance() returns
 * the settings as last configured. start() needs a host set beforehand, as
 * PickerHost.createSelector does, and launches SelectImageActivity through that host.
 */
package com.altavel.dating.bbw.wink.picker;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.PictureSelect.ui.SelectImageActivity;
import com.altavel.dating.bbw.wink.gallery.image.GlideImageEngine;
import com.altavel.dating.bbw.wink.gallery.image.ImageLoader2;

/**
 * A single shared instance. Every create() resets it, so settings from an earlier selection never
 * carry over, except host.
 */
public final class PictureSelector {

    private int spanCount;
    private int maxCount;
    private int pageSize;
    private int requestCode;
    private int cropWidth;
    private int cropHeight;
    private int mode;
    private String tag;
    private boolean previewEnabled;
    private boolean enableCamera;
    private PickerHost host;
    private ImageLoader2 imageLoader;

    private PictureSelector() {
    }

    public static PictureSelector create() {
        PictureSelector builder = PictureSelector.getInstance();
        builder.initDefaults();
        return builder;
    }

    /**
     * Resets nothing, so readers see whatever the last create() and setters left.
     */
    public static PictureSelector getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * previewEnabled and tag are reset here as well, so they do not keep their values from the previous use.
     */
    private void initDefaults() {
        this.spanCount = 3;
        this.previewEnabled = false;
        this.tag = null;
        this.maxCount = 10;
        this.pageSize = 13;
        this.requestCode = 252;
        this.cropWidth = 336;
        this.cropHeight = 0;
        this.mode = 1;
        this.enableCamera = false;
        this.imageLoader = new GlideImageEngine();
    }

    /**
     * An unset tag reads as an empty string rather than null.
     */
    public String getTag() {
        return tag == null ? "" : tag;
    }

    public ImageLoader2 getImageLoader() {
        return imageLoader;
    }

    public int getMode() {
        return mode;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public boolean isCameraEnabled() {
        return enableCamera;
    }

    /**
     * 开启预览
     */
    public PictureSelector enablePreview() {
        previewEnabled = true;
        return this;
    }

    public PictureSelector setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Replaces the GlideImageEngine installed by create(). The replacement lasts only until the
     * next create().
     */
    public PictureSelector setImageLoader(ImageLoader2 imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public PictureSelector setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public PictureSelector enableCamera() {
        enableCamera = true;
        return this;
    }

    public PictureSelector setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PictureSelector setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
        return this;
    }

    public PictureSelector setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
        return this;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public PictureSelector setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    /**
     * Mode 1, the default from initDefaults, means single selection. The grid adapter also hides
     * checkboxes in this mode.
     */
    public boolean isSingleMode() {
        return mode == 1;
    }

    /**
     * The intent carries no extras. If the host's activity has been collected, the call does
     * nothing. With a live fragment, the fragment starts the activity, so the result is delivered
     * to that fragment instead of the activity.
     */
    public void start(int requestCode) {
        Activity activity = host.getActivity();
        if (activity == null) return;
        Intent intent = new Intent(activity, SelectImageActivity.class);
        Fragment fragment = host.getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        }else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public PictureSelector setHost(PickerHost host) {
        this.host = host;
        return this;
    }

    /**
     * Holder class: the JVM creates INSTANCE once, on the first getInstance(), and class
     * initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        private static final PictureSelector INSTANCE = new PictureSelector();
    }
}
