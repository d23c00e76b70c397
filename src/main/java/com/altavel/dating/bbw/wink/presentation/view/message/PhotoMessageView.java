/*
 * Image bubble. It builds an ImageView in code, replaces the content area's children and
 * background with it, and loads the image from a URL built from the message text and the sender.
 * Tapping the image opens the gallery with that single image.
 */
package com.altavel.dating.bbw.wink.presentation.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.ArrayList;

public class PhotoMessageView extends BaseMessageView {

    public PhotoMessageView(Context context) {
        super(context);
    }

    @Override
    protected void bindContent(final ChatMessage message, boolean isOwner, Friend friend) {
        final ImageView imageView = new ImageView(getContext());
        // Fixed 120dp width with wrap height. setAdjustViewBounds makes the height follow the
        // image's aspect ratio, so a 400x600 image is drawn 180dp tall, and setMaxHeight caps it
        // at 300dp.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                AppHelper.convertDpToPx(getContext(), 120),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // A negative 4dp end margin pulls the image slightly past the container's end edge.
        layoutParams.setMarginEnd(AppHelper.convertDpToPx(getContext(), -4));
        imageView.setLayoutParams(layoutParams);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxHeight(AppHelper.convertDpToPx(getContext(), 300));

        // Photos have no bubble background, unlike the text and notice bubbles.
        contentLayout.setBackground(null);
        contentLayout.removeAllViews();
        contentLayout.addView(imageView);


        // The message text holds the image path, which ImageUrls turns into a URL. empty_img shows
        // until the load completes.
        ImageLoaderHelper.displayFaded(getContext(),  ImageUrls.getImageUrl(message.getMessage(), 4, message.getSender()), imageView,5, R.drawable.empty_img, false);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery gets parallel one-element lists of views and raw paths, and opens at
                // index 0.
                ArrayList<ImageView> views = new ArrayList<>();
                views.add(imageView);
                ArrayList<String> urls = new ArrayList<>();
                urls.add(message.getMessage());
                AppHelper.openImageGallery((BaseActivity) getContext(), message.getSender(), 0, views, urls, 4, false);
            }
        });
    }

    public PhotoMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoMessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
