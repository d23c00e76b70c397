/*
 * Pages through the SelectionManager's selected items. A checkbox toggles each item, capped at
 * config.getMode(). Complete either sends one image to CropActivity (single mode with preview
 * enabled) or returns the selected paths as "result_images". Shared singletons hold the state:
 * SelectionManager for selection and PictureSelector for configuration. onCreate must run initData
 * before initViews and the listeners, since those read both. The static instance lets CropActivity
 * finish this screen.
 */
package com.altavel.dating.bbw.wink.PictureSelect.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.altavel.dating.bbw.wink.PictureSelect.weight.FixViewPager;
import com.altavel.dating.bbw.wink.PictureSelect.weight.SuperCheckBox;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.gallery.model.ImageItem;
import com.altavel.dating.bbw.wink.gallery.util.CameraUtil;
import com.altavel.dating.bbw.wink.gallery.util.SelectionManager;
import com.altavel.dating.bbw.wink.picker.PictureSelector;
import com.altavel.dating.bbw.wink.picker.adapter.PreviewPagerAdapter;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import java.io.File;
import java.util.ArrayList;

public class PreviewImageActivity extends BaseActivity implements OnPhotoTapListener {
    /**
     * Public so it can be set from outside. When empty at completion, the first selected item's
     * path is cropped instead.
     */
    public String cropPath;

    /**
     * Assigned in onCreate; CropActivity calls finish() on it when done is pressed.
     */
    public static PreviewImageActivity instance;
    private FixViewPager viewPager;
    private SuperCheckBox checkBox;
    private TextView titleView;
    private ImageView recentImageView;
    private Button completeButton;
    private RelativeLayout titleBar;
    private RelativeLayout bottomBar;

    private PictureSelector config;
    private SelectionManager selectManager;
    private File tempFile;

    /**
     * A null imageItem returns every currently selected path; otherwise only that item's path.
     * RESULT_OK is set even when the list is empty.
     */
    private void finishWithResult(ImageItem imageItem) {
        Intent data = new Intent();
        ArrayList<String> result = new ArrayList<>();
        if (null == imageItem) {
            for (ImageItem img : selectManager.getCurrentSelectedItems()) {
                result.add(img.path);
            }
        } else {
            result.add(imageItem.path);
        }

        data.putStringArrayListExtra("result_images", result);
        setResult(Activity.RESULT_OK, data);
        finish();
    }


    @Override
    public void onPhotoTap(ImageView view, float x, float y) {

    }

    private void setupAdapter() {
        PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(selectManager.getSelectedItems(), this);
        pagerAdapter.setPhotoTapListener(this);
        viewPager.setAdapter(pagerAdapter);
        // Opens on the page at index selectionCount, without a scroll animation.
        viewPager.setCurrentItem(selectManager.selectionCount, false);
    }

    private void initData() {
        selectManager = SelectionManager.getInstance();
        config = PictureSelector.getInstance();
    }

    private void initViews() {
        viewPager = findViewById(R.id.previewVp);
        checkBox = findViewById(R.id.preview_checkbox);
        titleView = findViewById(R.id.image_title);
        recentImageView = findViewById(R.id.recent_img);
        completeButton = findViewById(R.id.btn_complete);
        titleBar = findViewById(R.id.preview_title);
        bottomBar = findViewById(R.id.bottom_bar);

        // Reads selectManager, so initData must already have run.
        updateCheckState(selectManager.selectionCount);
        updateTitleText(selectManager.selectionCount);

        recentImageView.setVisibility(View.GONE);
    }

    private void bindListeners() {
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects a checked state when the selected count has already reached
                // config.getMode(). Example: with mode 3 and 3 selected, the box is reset and the
                // toast shows 3.
                if ((selectManager.getSelectedCount() >= config.getMode()) && checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    Toast.makeText(PreviewImageActivity.this, PreviewImageActivity.this.getString(R.string.max_select_image, String.valueOf(config.getMode())), Toast.LENGTH_LONG).show();
                } else {
                    // With the camera enabled the reported index is shifted by one. Example: pager
                    // page 2 is passed as 3.
                    selectManager.notifyCountChanged(config.isCameraEnabled()?viewPager.getCurrentItem() + 1: viewPager.getCurrentItem());
                    updateCompleteButton();
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCheckState(position);
                updateTitleText(position);
            }
        });


        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same camera offset is applied, so the current page is recorded even if its
                // checkbox was never tapped; a page already selected is left selected.
                if (!selectManager.isSelected(selectManager.getSelectedItems().get(viewPager.getCurrentItem())))
                    selectManager.notifyCountChanged(config.isCameraEnabled()?viewPager.getCurrentItem() + 1: viewPager.getCurrentItem());
                if (config.isPreviewEnabled() && config.isSingleMode()
                        && selectManager != null && selectManager.getCurrentSelectedItems().size() > 0) {
                    tempFile = CameraUtil.createImageFile(PreviewImageActivity.this);
                    // A cropPath set earlier takes priority over the selection.
                    String path = cropPath;
                    if (AppHelper.isEmptyValue(path)) {
                        path = selectManager.getCurrentSelectedItems().get(0).path;
                    }
                    startCrop(path);
                } else {
                    finishWithResult(null);
                }
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void updateCheckState(int position) {
        if(!AppHelper.isEmptyValue(selectManager)){
            ImageItem imageItem = selectManager.getSelectedItems().get(position);
            checkBox.setChecked(selectManager.isSelected(imageItem));
        }
    }

    private void updateCompleteButton() {
        int count = selectManager.getSelectedCount();
        // In multi mode with a selection, the label shows the count and the maximum, for example
        // "2" of "9". Otherwise the label reads next and is enabled only in single mode with at
        // least one item.
        if (count > 0 && !config.isSingleMode()) {
            String maxSelect = String.valueOf(config.getMode());
            String string = getString(R.string.complete_with_select_image_count, String.valueOf(count), maxSelect);
            completeButton.setText(string);
            completeButton.setEnabled(true);
        } else {
            completeButton.setText(R.string.next);
            completeButton.setEnabled(count > 0 && config.isSingleMode());
        }
    }

    private void updateTitleText(int position) {
        // The pager position is 0-based, so position 0 of 5 items is shown as "1" of "5".
        String text = getString(R.string.preview_image_count, String.valueOf(position + 1), String.valueOf(selectManager.getCount()));
        titleView.setText(text);
    }

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PreviewImageActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private void startCrop(String file){
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("path", file);
        intent.putExtra("type", "2");
        launchIntent(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // tempFile is assigned in the complete handler before cropping starts.
            finishWithResult(new ImageItem(tempFile.getPath(), tempFile.getName()));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        applyFadeTransition();
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.activity_preview_image);
        instance = this;
        // The order matters: initData fills the singletons that initViews and bindListeners use,
        // and the adapter is attached last.
        initData();
        initViews();
        bindListeners();
        setupAdapter();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
