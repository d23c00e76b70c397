/*
 * Shows a swipeable gallery of a user's photos, starting at a chosen index, with a row of dots
 * marking the current photo. The photo paths, the user id and the start index come from the
 * "photo", "uid" and "pos" intent extras. initViews builds one ImageView and one dot per photo up
 * front, hands the ImageViews to ImagePagerAdapter and the dots to PageIndicatorListener, and
 * sizes the pager to 1.33 times the screen width. The back controls finish the activity with a
 * slide transition.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.RoundCornerImageView;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

public class PicActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private LinearLayout pointLayout;
    private RelativeLayout containerLayout;
    private LinearLayout linBackLayout;
    private LinearLayout backLayout;


    private int position;
    private String[] photos;
    private String userId;
    @Override
    @RequiresApi(api = 23)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.activity_moment_pic);
        position = getIntent().getIntExtra("pos", 0);
        userId = getIntent().getStringExtra("uid");
        // The "photo" extra is required, because initViews reads its length straight away.
        photos = getIntent().getStringArrayExtra("photo");
        initViews();
    }

    private void initViews() {
        backLayout = findViewById(R.id.back);
        linBackLayout = findViewById(R.id.lin_back);
        containerLayout = findViewById(R.id.re);
        viewPager = findViewById(R.id.vp);
        pointLayout = findViewById(R.id.guide_ll_point);
        backLayout.setOnClickListener(this);
        containerLayout.setOnClickListener(this);
        linBackLayout.setOnClickListener(this);

        // Builds both arrays with the same length, so page i of the pager and dot i of the
        // indicator refer to the same photo.
        int count = photos.length;
        RoundCornerImageView[] pointImages = new RoundCornerImageView[count];
        ImageView[] imageViews = new ImageView[photos.length];
        pointLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            RoundCornerImageView pointImage = new RoundCornerImageView(this);
            // A 60 px radius on every corner of a 20 by 20 px view draws each dot as a circle.
            pointImage.setLeftBottomRadius(60);
            pointImage.setLeftTopRadius(60);
            pointImage.setRightBottomRadius(60);
            pointImage.setRightTopRadius(60);
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViews[i] = imageView;
            // The dot size and margins are raw pixels, not dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
            layoutParams.setMargins(10, 0, 10, 0);
            pointImage.setLayoutParams(layoutParams);
            pointImages[i] = pointImage;
            // Dots are shown only for galleries with more than one photo. A single photo still
            // gets a dot view in the array, but it is never added to the layout.
            if (count > 1) {
                if (i == 0) {
                    pointImage.setBackgroundResource(R.drawable.full_holo_main);
                } else {
                    pointImage.setBackgroundResource(R.drawable.empty_holo);
                }
                pointLayout.addView(pointImages[i]);
            }
            // Each photo's URL is built from its path and the user id, and loads with
            // w_square_default as the placeholder.
            ImageLoaderHelper.displayFaded(this, ImageUrls.getImageUrl(photos[i], 1, userId), imageView, AppHelper.convertDpToPx(this, 0),
                    R.drawable.w_square_default, false);
        }
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();

        // The height is derived from the width. For example, a 1080 px wide screen gives 1080 *
        // 1.33 = 1436.4, which the int cast truncates to 1436 px for both the container and the
        // pager.
        int wH = (int) (screenWidth * 1.33);

        containerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, wH));

        viewPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, wH));
        PageIndicatorListener indicatorListener = new PageIndicatorListener(pointImages, photos);
        viewPager.setOnPageChangeListener(indicatorListener);

        ImagePagerAdapter adapter = new ImagePagerAdapter(imageViews);
        viewPager.setAdapter(adapter);
        // Jumps to the "pos" index, which defaults to 0 when the extra is absent.
        viewPager.setCurrentItem(position);
    }

    /**
     * Serves the prebuilt ImageViews instead of creating pages on demand. Each ImageView is its
     * own page key.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private ImageView[] pages;

        public ImagePagerAdapter(ImageView[] pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages[position]);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the page at child index 0 and returns the view itself, which isViewFromObject
            // then matches by identity.
            container.addView(pages[position], 0);
            return pages[position];
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Works because instantiateItem returns the page view itself as the key.
            return arg0 == arg1;
        }
    }

    public class PageIndicatorListener implements ViewPager.OnPageChangeListener {

        private ImageView[] pageViews;
        private String[] photoUrls;

        public PageIndicatorListener(ImageView[] pageViews, String[] photoUrls) {
            this.photoUrls = photoUrls;
            this.pageViews = pageViews;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            int dataCount = photoUrls.length;
            // The selected page index is always below the photo count, so the modulo leaves it
            // unchanged. For example, with 4 photos, page 2 maps to dot 2.
            int realCount = arg0 % dataCount;
            // Skipped for a single photo, whose dot was never added to the layout.
            if (dataCount > 1) {
                for (int i = 0; i < dataCount; i++) {
                    // Leaves the selected dot filled and resets every other dot to the empty
                    // drawable.
                    pageViews[realCount].setBackgroundResource(R.drawable.full_holo_main);

                    if (realCount != i) {
                        pageViews[i].setBackgroundResource(R.drawable.empty_holo);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishActivity();
        applySlideTransition();
    }

    @Override
    public void onClick(View v) {
        // The "back" and "lin_back" controls both close the screen with the slide transition.
        // containerLayout also uses this listener, but its id has no case, so taps on it do
        // nothing.
        switch (v.getId()) {
            case R.id.back:
                finishActivity();
                applySlideTransition();
                break;
            case R.id.lin_back:
                finishActivity();
                applySlideTransition();
                break;
        }
    }
}
