/*
 * Lets the user pick images from the device gallery, grouped by folder, and returns the chosen
 * file paths to the caller. A scan started at creation delivers folders to onFoldersLoaded, which
 * fills a three-column grid with the first folder and feeds the folder list. Checkbox taps and
 * selection-listener callbacks both toggle items in a shared SelectionManager and then refresh the
 * preview and complete buttons. Preview and camera screens are started for a result, and their
 * paths, or the current selection when complete is tapped, are returned as a "result_images"
 * string list before the activity finishes.
 */
package com.altavel.dating.bbw.wink.PictureSelect.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.PictureSelect.weight.GridSpacingDecoration;
import com.altavel.dating.bbw.wink.PictureSelect.weight.SuperCheckBox;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.picker.PictureSelector;
import com.altavel.dating.bbw.wink.picker.adapter.FolderAdapter;
import com.altavel.dating.bbw.wink.picker.adapter.ImageGridAdapter;
import com.altavel.dating.bbw.wink.gallery.model.ImageFolder;
import com.altavel.dating.bbw.wink.gallery.model.ImageItem;
import com.altavel.dating.bbw.wink.picker.scan.ImageScanner;
import com.altavel.dating.bbw.wink.gallery.util.SelectionManager;
import com.altavel.dating.bbw.wink.gallery.util.TimeFormatter;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements every grid, folder, selection, scan and camera listener itself, so the adapters and
 * the scanner all call back into this one activity.
 */
public class SelectImageActivity extends BaseActivity implements ImageGridAdapter.OnImageClickListener, ImageGridAdapter.OnSelectListener,
        View.OnClickListener, FolderAdapter.OnFolderClickListener, SelectionManager.SelectionListener, ImageScanner.ScanCallback, ImageGridAdapter.OnCameraClickListener {

    public static SelectImageActivity instance = null;
    private SelectionManager selectionManager;
    /**
     * Stays null until a scan returns a non-empty list; onFolderClick indexes into it by the
     * clicked position.
     */
    private List<ImageFolder> folders;      // 所有图片文件夹
    private FolderAdapter folderAdapter;    // 图片文件夹数据适配器
    private ImageGridAdapter imageAdapter;   // 图片数据适配器

    /**
     * Bound to the main looper and used only to schedule hideTimeTask.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True once the date label has started fading out. It guards both fade methods so each
     * animation runs only once per change of direction. It starts false, so the label is treated
     * as visible at first.
     */
    private boolean timeFading;
    /**
     * True while the folder list is shown or sliding in. Only showFolderList and hideFolderList
     * flip it.
     */
    private boolean folderExpanded;

    private RecyclerView imageRecycler;
    private RecyclerView folderRecycler;
    private TextView timeText;
    private TextView titleText;
    private Button previewButton;
    private Button folderButton;
    private Button completeButton;
    private ImageView recentImage;
    private View maskView;

    /**
     * Shared picker settings, read for the span count, single mode and mode.
     */
    private PictureSelector config;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        applyFadeTransition();
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.activity_select_image);
        // Static reference to the running instance; it is cleared in onDestroy if it still
        // points at this instance.
        instance = this;
        selectionManager = SelectionManager.getFreshInstance();
        selectionManager.setListener(this);
        config = PictureSelector.getInstance();
        Log.d("ghghggh", "jhjhhhhj");
        // Order matters here. config and selectionManager must exist before initViews reads the
        // span count and before initAdapters passes the manager to the grid adapter. loadImages
        // runs last because its callback writes into both adapters.
        initViews();
        initAdapters();
        loadImages();
    }

    private void initViews() {
        timeText = findViewById(R.id.tv_time);

        imageRecycler = findViewById(R.id.rv_image);
        imageRecycler.setHasFixedSize(true);
        // The cast assumes the RecyclerView still has its default animator. Turning off change
        // animations makes notifyItemChanged after a toggle redraw the cell in place instead of
        // cross-fading it.
        DefaultItemAnimator imageAnimator = (DefaultItemAnimator) imageRecycler.getItemAnimator();
        imageAnimator.setSupportsChangeAnimations(false);
        int spacing = getResources().getDimensionPixelSize(R.dimen.image_grid_spacing);

        // In both branches this resolves to 3, so the grid always has three columns whatever
        // getSpanCount returns. The decoration and the layout manager below must use the same
        // count, or each column's spacing is computed for the wrong column.
        imageRecycler.addItemDecoration(new GridSpacingDecoration(config.getSpanCount() == 3 ? config.getSpanCount() : 3, spacing, false));


        GridLayoutManager imageLayoutManager = new GridLayoutManager(this, config.getSpanCount()==3 ? config.getSpanCount() : 3);
        imageLayoutManager.setOrientation(RecyclerView.VERTICAL);
        imageRecycler.setLayoutManager(imageLayoutManager);

        addScrollListener();

        maskView = findViewById(R.id.masking);
        maskView.setOnClickListener(this);

        folderRecycler = findViewById(R.id.rv_folder);
        folderRecycler.setHasFixedSize(true);
        DefaultItemAnimator folderItemAnimator = (DefaultItemAnimator) folderRecycler.getItemAnimator();
        folderItemAnimator.setSupportsChangeAnimations(false);
        LinearLayoutManager folderLayoutManager = new LinearLayoutManager(this);
        folderLayoutManager.setOrientation(RecyclerView.VERTICAL);
        folderRecycler.setLayoutManager(folderLayoutManager);
        // The folder list starts hidden. folderExpanded stays false to match.
        hideFolderListInstantly();

        previewButton = findViewById(R.id.btn_preview);
        titleText = findViewById(R.id.image_title);
        recentImage = findViewById(R.id.recent_img);
        folderButton = findViewById(R.id.btn_image_folder);
        completeButton = findViewById(R.id.btn_complete);

        recentImage.setVisibility(View.VISIBLE);

        previewButton.setOnClickListener(this);
        titleText.setOnClickListener(this);
        recentImage.setOnClickListener(this);
        folderButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    private void initAdapters() {
        // Starts with no images, which arrive later from the scan. It gets the same
        // SelectionManager that this activity toggles.
        imageAdapter = new ImageGridAdapter(null, imageRecycler, selectionManager);
        imageAdapter.setImageClickListener(this);
        imageAdapter.setSelectListener(this);
        imageAdapter.setCameraListener(this);
        imageRecycler.setAdapter(imageAdapter);
        folderAdapter = new FolderAdapter(this, null);
        folderAdapter.setOnItemClickListener(this);
        folderRecycler.setAdapter(folderAdapter);
    }

    private void loadImages() {

        // Passes this activity as the scan callback, so results arrive in onFoldersLoaded.
        ImageScanner.scanImages(this, this);
    }

    @Override
    public void onFoldersLoaded(final ArrayList<ImageFolder> folders) {
        // On a null or empty result nothing is shown, and folders stays null.
        if (folders != null && !folders.isEmpty()) {
            // Adapters and views are touched only on the main thread. runOnUiThread runs the block
            // at once if the callback is already on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SelectImageActivity.this.folders = folders;
                    // The first folder is the one shown by default.
                    imageAdapter.setImages(SelectImageActivity.this.folders.get(0).images);
                    bindFolders();
                    updateCompleteButton();
                }
            });
        }
    }

    @Override
    public void onCountChanged(int position) {
        // Uses the same toggle path as a checkbox tap, so position must index the list currently
        // shown in the grid.
        toggleImageSelection(position);
    }

    private void bindFolders() {
        folderAdapter.setFolders(folders);
    }

    private void addScrollListener() {
        imageRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                updateTimeIndicator();

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                updateTimeIndicator();
            }
        });
    }

    private void updateTimeIndicator() {
        // Reads the first visible cell. The bounds check skips the -1 returned when nothing is
        // visible, and any position past the end after a folder swap.
        GridLayoutManager layoutManager = (GridLayoutManager) imageRecycler.getLayoutManager();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        if (firstVisibleItem >= 0 && firstVisibleItem < imageAdapter.getImageList().size()) {
            ImageItem firstVisibleImage = imageAdapter.getImageList().get(firstVisibleItem);
            // Multiplying by 1000L keeps the arithmetic in long, so addTime values above about 2.1
            // million do not overflow int.
            String time = TimeFormatter.getDateGroup(firstVisibleImage.addTime * 1000L);
            timeText.setText(time);
            fadeInTimeIndicator();
            // Cancelling before reposting restarts the 1500 ms timer on every scroll event.
            // Scrolling for 4 s therefore keeps the label up until about 5.5 s.
            handler.removeCallbacks(hideTimeTask);
            handler.postDelayed(hideTimeTask, 1500);
        }
    }

    private Runnable hideTimeTask = new Runnable() {
        @Override
        public void run() {
            fadeOutTimeIndicator();
        }
    };

    private void fadeInTimeIndicator() {
        // Runs only after a fade-out, so repeated scroll events while the label is visible start
        // no new animations.
        if (timeFading) {
            ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(timeText, "alpha", 0f, 1f).setDuration(300);
            fadeInAnimator.start();
            toggleTimeFading();
        }
    }

    private void fadeOutTimeIndicator() {
        // Runs only when the label is visible, so a late hideTimeTask cannot fade it out twice.
        if (!timeFading) {
            ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(timeText, "alpha", 1f, 0f).setDuration(300);
            fadeOutAnimator.start();
            toggleTimeFading();
        }
    }

    private void toggleTimeFading() {
        timeFading = !timeFading;
    }

    private void toggleImageSelection(int position) {
        // Toggles the item in the manager, redraws only that cell, and then updates the button
        // counts.
        ImageItem image = imageAdapter.getImage(position);
        selectionManager.toggleSelection(image);
        imageAdapter.notifyItemChanged(position);
        updateCompleteButton();
    }

    @Override
    public void onSelect(SuperCheckBox checkBox, int position) {
        toggleImageSelection(position);
    }

    @Override
    public void onFolderClick(int position) {
        // The list is closed first. Then the highlight, the grid contents and both labels switch
        // to the clicked folder.
        hideFolderList();
        folderAdapter.setSelectedPosition(position);
        imageAdapter.setImages(folders.get(position).images);
        ImageFolder folder = folderAdapter.getItem(position);
        folderButton.setText(folder.name);
        titleText.setText(folder.name);
    }

    @Override
    public void onImageClick(int position) {
        // selectionCount is set to the tapped position and multiSelect to true. The whole current
        // folder becomes the preview list, and the preview's answer returns under request code 47.
        selectionManager.selectionCount = position;
        selectionManager.multiSelect = true;
        selectionManager.setPreviewImages(imageAdapter.getImages());
        PreviewImageActivity.start(this, 47);
    }

    @Override
    public void onCameraClick() {
        // Without camera permission it asks for it under code 79. The launch then continues in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 79);
        } else {
            CameraActivity.start(this, 63);
        }
    }

    private void updateCompleteButton() {
        // With 2 selected outside single mode, preview and complete are both enabled and complete
        // shows 2 and config.getMode(). In single mode with 1 selected, complete is enabled but
        // reads "next". With 0 selected, both buttons are disabled.
        int selectedCount = selectionManager.getSelectedCount();
        previewButton.setText(String.format(getString(R.string.preview_image_button_count), String.valueOf(selectedCount)));
        previewButton.setEnabled(selectedCount > 0);
        if (selectedCount > 0 && !config.isSingleMode()) {
            completeButton.setEnabled(true);
            completeButton.setText(getString(R.string.complete_with_select_image_count, String.valueOf(selectedCount), String.valueOf(config.getMode())));
        } else {
            completeButton.setEnabled(selectedCount > 0 && config.isSingleMode());
            completeButton.setText(getString(R.string.next));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or one that returned no data, leaves this picker open and unchanged.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        // Preview (47) returns a list of paths. Camera (63) returns a single path under "result",
        // which is wrapped in a one-element list so both paths end in finishWithImages.
        if (requestCode == 47) {
            ArrayList<String> completeImages = data.getStringArrayListExtra("result_images");
            finishWithImages(completeImages);
        } else if (requestCode == 63) {
            ArrayList<String> image = new ArrayList<>();
            image.add(data.getStringExtra("result"));
            finishWithImages(image);
        }
    }

    @Override
    public void onBackPressed() {
        // When the folder list is open, the first back press only closes it.
        if (folderExpanded) {
            hideFolderList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the same extra key and result code as the complete button, so the caller gets one
     * result shape either way.
     */
    private void finishWithImages(ArrayList<String> images) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("result_images", images);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The title and the arrow image both toggle the folder list.
        if (id == R.id.image_title || id == R.id.recent_img) {
            if (folderExpanded) {
                hideFolderList();
            } else {
                showFolderList();
            }
        } else if (id == R.id.btn_preview) {
            // Unlike onImageClick, this clears multiSelect and resets the count before opening the
            // preview with the same request code.
            selectionManager.multiSelect = false;
            selectionManager.resetCount();
            PreviewImageActivity.start(this, 47);
        } else if (id == R.id.masking) {
            hideFolderList();
        } else if (id == R.id.btn_complete) {
            Intent intent = new Intent();
            ArrayList<String> images = new ArrayList<>();
            // Paths are returned in the order the manager lists its current selection.
            for (ImageItem item : selectionManager.getCurrentSelectedItems()) {
                images.add(item.path);
            }
            intent.putStringArrayListExtra("result_images", images);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.iv_back) {
            // Finishes without setResult, so the caller receives RESULT_CANCELED unless a result
            // was set earlier.
            finish();
        }
    }

    private void showFolderList() {
        if (!folderExpanded) {
            // The mask is shown first so a tap outside the list closes it. The list is made
            // visible when the animation starts, because it was GONE, and then slides from one
            // height above its place down to 0 over 300 ms. The state flips right away rather than
            // when the animation ends, so a second tap during the slide hides the list.
            maskView.setVisibility(View.VISIBLE);
            recentImage.setImageResource(R.mipmap.up);
            ObjectAnimator enterAnimator = ObjectAnimator.ofFloat(folderRecycler, "translationY", -folderRecycler.getHeight(), 0).setDuration(300);
            enterAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    folderRecycler.setVisibility(View.VISIBLE);
                }
            });
            enterAnimator.start();
            toggleFolderListState();
        }
    }

    private void hideFolderListInstantly() {
        // Posted so it runs after layout, once getHeight is known; before layout it would be 0.
        // showFolderList's animator sets its own start offset, which overrides this translation.
        folderRecycler.post(new Runnable() {
            @Override
            public void run() {
                folderRecycler.setTranslationY(folderRecycler.getHeight());
                folderRecycler.setVisibility(View.GONE);
            }
        });
    }

    private void hideFolderList() {
        if (folderExpanded) {
            // The mask is hidden at once. The list slides up by its own height and becomes GONE
            // only when the animation ends, so it stays drawn during the slide. The state flips
            // immediately.
            recentImage.setImageResource(R.mipmap.down);
            maskView.setVisibility(View.GONE);
            ObjectAnimator exitAnimator = ObjectAnimator.ofFloat(folderRecycler, "translationY", 0, -folderRecycler.getHeight()).setDuration(300);
            exitAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    folderRecycler.setVisibility(View.GONE);
                }
            });
            exitAnimator.start();
            toggleFolderListState();
        }
    }

    private void toggleFolderListState() {
        folderExpanded = !folderExpanded;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission and the first grant result are checked. A denial does nothing,
        // and the camera is not opened.
        if (requestCode == 79 && permissions.length > 0 && permissions[0].equals("android.permission.CAMERA")
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CameraActivity.start(this, 63);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
