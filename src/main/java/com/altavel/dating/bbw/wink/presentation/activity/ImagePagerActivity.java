/*
 * Full-screen swipeable viewer for a list of images passed in the intent, with deletion allowed in
 * manage mode. Removed entries accumulate in deletedImages and are returned with RESULT_OK under
 * "result" whenever the viewer closes: by back, the close button, a tap on a photo, or deleting
 * the last image. Entries containing a slash load as local files, while the rest are resolved to
 * image URLs from type and uid. The pager's transition name follows the current page for
 * shared-element transitions.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.githang.statusbar.StatusBarCompat;
import com.github.chrisbanes.photoview.PhotoView;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.CircleIndicator;
import com.altavel.dating.bbw.wink.presentation.view.SimpleViewPager;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.progress.ProgressDrawable;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FileUtils2;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;

import com.altavel.dating.bbw.wink.tool.WindowUtil;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
public class ImagePagerActivity extends BaseActivity implements View.OnClickListener {

  private SimpleViewPager viewPager;
  private CircleIndicator indicator;
  private ArrayList<String> images;
  /**
   * Entries removed in this session, handed back to the caller when the viewer closes.
   */
  private ArrayList<String> deletedImages = new ArrayList<>();
  private int startIndex = 0;
  private String uid;
  private int imageType;
  private ImageView deleteButton;
  /**
   * From the manageMode extra; only then is the delete button visible.
   */
  private boolean manageMode = false;
  private PagerAdapter adapter;

  /**
   * Transition preset applied after finishing when positive; 0 applies none.
   */
  private int outAnimation = 0;

  private void removeImageAt(int index) {
    // notifyDataSetChanged rebuilds every page because getItemPosition returns POSITION_NONE, so
    // later pages shift down by one.
    String id = images.remove(index);
    deletedImages.add(id);
    adapter.notifyDataSetChanged();


    if (images.size() == 0) {
      // no photos left, close the pager.
      onBackPressed();
    } else {
      // Rebinding lets the indicator pick up the new page count.
      indicator.setViewPager(viewPager);
    }
  }

  private void initViews() {
    viewPager = findViewById(R.id.image_browse_pager);
    indicator = findViewById(R.id.image_browse_indicator);
    deleteButton = findViewById(R.id.image_browse_delete);
    deleteButton.setOnClickListener(this);
    deleteButton.setVisibility(manageMode ? View.VISIBLE : View.GONE);
    findViewById(R.id.image_browse_close).setOnClickListener(this);

    updateTransitionName(startIndex);
    viewPager.setViewPagerScrollerDuraTion(300);
    // Keeps every page built, e.g. 5 images give a limit of 4; a single image gives 0, which
    // ViewPager raises to its minimum of 1.
    viewPager.setOffscreenPageLimit(images.size() - 1);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Keeps the transition name on the visible page so the return transition targets it.
        updateTransitionName(position);
      }
    });

    adapter = new PagerAdapter() {

      @Override
      public void destroyItem(ViewGroup viewGroup, int i, Object object) {
        viewGroup.removeView((View) object);
      }

      private void showLoadingProgress(String url, View view, int current, int total) {
        int color = getResources().getColor(R.color.main_color);
        // Progress is the loaded fraction, e.g. 512 of 2048 bytes gives 0.25, drawn at the view's
        // size until the image replaces it.
        ProgressDrawable progressDrawable = new ProgressDrawable(view.getWidth(), view.getHeight(), color, color, (float) current / (float) total);

        PhotoView photoImage = (PhotoView) view;
        photoImage.setImageDrawable(progressDrawable);
      }

      private void onPhotoTapped(ImageView view, float x, float y) {
        onBackPressed();
      }

      @Override
      public int getCount() {
        return images.size();
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        String url = images.get(position);
        View imageLayout = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.l_image_view, null);
        final PhotoView photoImage = imageLayout.findViewById(R.id.photo_view_image);
        photoImage.setTag(url);

        String imageURI = "";
        // Entries with a slash are local paths loaded as file URIs; others are ids, turned into
        // URLs by feedbackImageUrl when imageType is 7 and by getImageUrl with imageType and uid
        // otherwise.
        if (url.contains("/")) {
          imageURI = FileUtils2.toFileUri(url);
        } else {
          if (imageType == 7) {
            imageURI = ImageUrls.feedbackImageUrl(url);
          } else {
            imageURI = ImageUrls.getImageUrl(url, imageType, uid);
          }
        }
        ImageLoader.getInstance().displayImage(imageURI, photoImage, ImageLoaderHelper.buildOptions(new SimpleBitmapDisplayer(), R.drawable.empty_img, false),
                null, (s, view, current, total) -> showLoadingProgress(s, view, current, total));

        container.addView(imageLayout);
        // Tapping a photo closes the viewer the same way as back.
        photoImage.setOnPhotoTapListener((view, x, y) -> onPhotoTapped(view, x, y));
        return imageLayout;
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
        return view == object;
      }

      @Override
      public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate all pages after a data change, so a
        // removed image leaves no stale page.
        return POSITION_NONE;
      }
    };

    viewPager.setAdapter(adapter);
    viewPager.setCurrentItem(startIndex);
    // The dot indicator is bound only for more than one image.
    if (images.size() > 1) {
      indicator.setViewPager(viewPager);
    }
  }

  private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
    // Deletes whichever page is current when the confirmation is accepted.
    removeImageAt(viewPager.getCurrentItem());
  }

  private void updateTransitionName(int position) {
    // the pager's transition name follows the current page for the shared element transition.
    viewPager.setTransitionName("photo#" + position);
  }

  @Override
  public void onBackPressed() {
    Intent intent = new Intent();
    // The result is RESULT_OK even when nothing was deleted; the list is then empty.
    intent.putExtra("result", deletedImages);
    setResult(Activity.RESULT_OK, intent);
    finishActivity();
    if (outAnimation > 0) {
      applyTransitionPreset(outAnimation);
    }
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.image_browse_close:
        onBackPressed();
        break;
      case R.id.image_browse_delete:
        // Deletion needs confirmation; the cancel button only dismisses the dialog.
        Dialogs.showConfirmDialog(this, getResources().getString(R.string.sure_delete_photo),
                (dialogInterface, i) -> onDeleteConfirmed(dialogInterface, i),
                (dialogInterface, i) -> dialogInterface.dismiss());
        break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Content transitions must be requested before the content view is set.
    getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    applyFadeTransition();
    Intent intent = getIntent();

    if (null != intent) {
      images = (ArrayList<String>) intent.getSerializableExtra("images");
      startIndex = intent.getIntExtra("start_index", 0);
      uid = intent.getStringExtra("uid");
      // The image type defaults to 1 when the extra is absent.
      imageType = intent.getIntExtra("type", 1);
      manageMode = intent.getBooleanExtra("manageMode", false);
      outAnimation = intent.getIntExtra("outAnim", 0);
    }

    // With no images the activity finishes and onCreate stops early.
    if (AppHelper.isEmptyValue(images)) {
      ToastUtils.show("Album is empty.");
      finishActivity();
      // super.onCreate is still called on this early-exit path, as Activity requires, even though
      // the activity is finishing.
      super.onCreate(savedInstanceState);
      return;
    }
    super.onCreate(savedInstanceState);
    StatusBarCompat.setStatusBarColor(this, 0xFF000000);


    setContentView(R.layout.a_album);

    WindowUtil.setStatusBarColor(this, getResources().getColor(android.R.color.black));
    initViews();
  }

  @Override
  public void applyFadeTransition() {
    // Replaces the base fade with a 100 ms fade used for both entering and exiting.
    Transition transition = new Fade();
    transition.setDuration(100);
    getWindow().setEnterTransition(transition);
    getWindow().setExitTransition(transition);
  }
}
