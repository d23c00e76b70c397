/*
 * Shows one feedback entry with its text, time and up to three images, plus the thread of replies,
 * and offers a reply button unless the entry is closed. onCreate reads the entry from Intent
 * extras, binds the header and the reply button, sets up the reply list, and then posts
 * "feedback/detail" to fill the replies list that ReplyAdapter renders. Header and reply
 * thumbnails both go through loadImage, which makes a thumbnail open a preview only after it has
 * loaded. While the activity is registered on the default EventBus, between onCreate and
 * onDestroy, a Husk event makes it fetch the replies again.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.githang.statusbar.StatusBarCompat;
import com.google.android.material.appbar.AppBarLayout;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Husk;
import com.altavel.dating.bbw.wink.model.FeedbackReply;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
public class FeedbackDetailActivity extends BaseActivity {
    /**
     * feedbackId is sent as item_id when loading replies and passed on as "id" when the user
     * replies.
     */
    private String feedbackId, content;
    /**
     * Replaced in onCreate by the list from the "images" extra; bindHeader reads at most its first
     * three entries.
     */
    private ArrayList<String> images = new ArrayList<>();
    private long addTime;
    /**
     * Status from the "result" extra, 1 when the extra is absent; the value 3 hides the reply
     * button, and 3 is the status FeedbackListActivity labels as closed.
     */
    private int result;
    /**
     * Filled by loadReplies and read by ReplyAdapter by position; each successful fetch clears and
     * rebuilds it rather than appending.
     */
    private List<FeedbackReply> replies = new ArrayList<>();
    private RecyclerView repliesView;
    private ReplyAdapter replyAdapter;
    /**
     * Collapsed by scrollToLatestReply so the reply list gets more room when it jumps to the
     * newest reply.
     */
    private AppBarLayout appBarLayout;

    /**
     * Needs content, addTime and images to be read from the Intent first; the nickname shown is
     * always the current user's, taken from UserProfileManager.
     */
    private void bindHeader() {
        findViewById(R.id.feedback_detail_close).setOnClickListener(this::onCloseClick);
        ((TextView) findViewById(R.id.feedback_detail_nick)).setText(UserProfileManager.getInstance().getUserInfo().getNickname());
        ((TextView) findViewById(R.id.feedback_detail_time)).setText(DateUtils.format(addTime, DateTimeUtils.dateTimeFormat));
        ((TextView) findViewById(R.id.feedback_detail_content)).setText(content);

        // Thumbnails follow the count: with 2 images fb_image_1 and fb_image_2 load and fb_image_3
        // is hidden, and with 0 the whole images block is gone.
        final int imageCount = images.size();

        findViewById(R.id.feedback_detail_images).setVisibility(imageCount > 0 ? View.VISIBLE : View.GONE);

        ImageView imageView = findViewById(R.id.fb_image_1);
        if (imageCount > 0) {
            loadImage(imageView, images.get(0));
        }

        imageView = findViewById(R.id.fb_image_2);
        imageView.setVisibility(imageCount > 1 ? View.VISIBLE : View.GONE);
        if (imageCount > 1) {
            loadImage(imageView, images.get(1));
        }

        imageView = findViewById(R.id.fb_image_3);
        imageView.setVisibility(imageCount > 2 ? View.VISIBLE : View.GONE);
        if (imageCount > 2) {
            loadImage(imageView, images.get(2));
        }
    }

    private void bindReplyButton() {
        View container = findViewById(R.id.feedback_detail_reply_button);
        // Status 3 removes the button from the layout entirely; any other status, including the
        // default 1, shows it.
        container.setVisibility(result == 3 ? View.GONE : View.VISIBLE);
        container.setOnClickListener(this::onReplyClick);
    }

    /**
     * Must run before loadReplies, because the request callback uses replyAdapter and repliesView.
     */
    private void initRepliesView() {
        appBarLayout = findViewById(R.id.feedback_detail_appbar);

        repliesView = findViewById(R.id.feedback_replies);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        repliesView.setLayoutManager(lm);

        replyAdapter = new ReplyAdapter();
        repliesView.setAdapter(replyAdapter);
    }

    private void onCloseClick(View sender) {
        onBackPressed();
    }

    /**
     * Uses the same "id" extra key as FeedbackListActivity, whose post button opens
     * FeedbackActivity with no id at all.
     */
    private void onReplyClick(View sender) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("id", feedbackId);
        launchIntentWithTransition(intent, 1);
    }

    private void loadReplies() {
        RequestParams params = new RequestParams();
        params.put("item_id", feedbackId);

        ApiClient.getInstance().postWithContext(this,
                "feedback/detail", params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess2(JSONObject response) {
                        // A missing or empty "item" returns before clearing anything, so the
                        // replies already on screen stay as they were.
                        JSONObject item = response.optJSONObject("item");
                        if (AppHelper.isEmptyValue(item)) {
                            return;
                        }

                        replies.clear();

                        // Each element of "comments" becomes one FeedbackReply; a missing or empty
                        // array leaves the list empty and the adapter shows no rows.
                        JSONArray comments = item.optJSONArray("comments");
                        if (!AppHelper.isEmptyValue(comments)) {
                            final int size = comments.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject reply = comments.optJSONObject(i);

                                replies.add(FeedbackReply.fromJSON(reply));
                            }
                        }

                        replyAdapter.notifyDataSetChanged();
                        if (replies.size() > 0) {
                            // Posted to the view's queue so the scroll runs after the adapter
                            // change is laid out, and only when a reply exists, since the target
                            // position is size - 1.
                            repliesView.post(FeedbackDetailActivity.this::scrollToLatestReply);
                        }
                    }

                    // Errors are ignored and the list keeps whatever it showed before.
                    @Override
                    public void onError(JSONObject errorResponse) {
                    }
                });
    }

    /**
     * Used for both the header images and reply images; target and imageName are captured by the
     * listener so the click opens the image this call loaded.
     */
    private void loadImage(ImageView target, String imageName) {
        final ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason cause) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // The preview click is attached only after a successful load, so a thumbnail that
                // is still loading or has failed does nothing when tapped.
                target.setOnClickListener(aView -> openImage(imageName, aView));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            private void openImage(String imageName, View sender) {
                AppHelper.openImagePreview(FeedbackDetailActivity.this, imageName);
            }
        };

        // Cleared first because reply rows are recycled; without it a reused ImageView could open
        // the image of the row it showed before, until the new image finishes.
        target.setOnClickListener(null);
        ImageLoaderHelper.displayWithListener(
                ImageUrls.feedbackImageUrl(imageName),
                target,
                AppHelper.convertDpToPx(this, 5.0f),
                R.drawable.empty_img,
                false,
                listener);
    }

    private void scrollToLatestReply() {
        // Scrolls only when the list can still move down (direction 1); if every reply already
        // fits, the list stays put and the app bar stays expanded.
        if (repliesView.canScrollVertically(1)) {
            repliesView.smoothScrollToPosition(replies.size() - 1);
            appBarLayout.setExpanded(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The close button also ends here through onCloseClick, so both ways out use the same
        // transition preset.
        finish();
        applyTransitionPreset(8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        setContentView(R.layout.a_feedback_detail);

        // Guarded because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Intent intent = getIntent();

        // These keys match the extras put by FeedbackListActivity.openDetail; "images" has to be
        // present because bindHeader calls size() on it.
        feedbackId = intent.getStringExtra("id");
        content = intent.getStringExtra("content");
        images = intent.getStringArrayListExtra("images");
        addTime = intent.getLongExtra("add_time", 0);
        result = intent.getIntExtra("result", 1);

        // Header and button use the fields just read; the reply list is built before loadReplies
        // because its callback touches it.
        bindHeader();
        bindReplyButton();
        initRepliesView();

        loadReplies();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Any Husk posted on the default bus triggers a full refetch; the event object itself is never
     * read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewFeedbackReply(Husk sender) {
        loadReplies();
    }

    // ViewHolder
    private static class ReplyViewHolder extends RecyclerView.ViewHolder {

        /**
         * One holder class serves both reply layouts, so both layouts need these view ids.
         */
        ImageView avatar, image1, image2, image3;
        TextView contentView, timeView;
        View imagesContainer;


        public ReplyViewHolder(@NonNull View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.fb_reply_avatar);
            contentView = itemView.findViewById(R.id.fb_reply_content);
            timeView = itemView.findViewById(R.id.fb_reply_time);

            imagesContainer = itemView.findViewById(R.id.fb_reply_images);

            image1 = itemView.findViewById(R.id.fb_image_1);
            image2 = itemView.findViewById(R.id.fb_image_2);
            image3 = itemView.findViewById(R.id.fb_image_3);
        }
    }

    /**
     * Renders replies with two layouts: getItemViewType decides the layout and onCreateViewHolder
     * inflates it, while onBindViewHolder fills text, avatar and thumbnails.
     */
    private class ReplyAdapter extends RecyclerView.Adapter<ReplyViewHolder> {
        @NonNull
        @Override
        public ReplyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(FeedbackDetailActivity.this);

            // View type 1, a reply from sender id 1, gets the support layout; type 2 gets the
            // owner layout.
            View v = viewType == 1 ?
                    li.inflate(R.layout.l_feedback_reply_support, null) :
                    li.inflate(R.layout.l_feedback_reply_owner, null);
            return new ReplyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final ReplyViewHolder holder, int position) {
            FeedbackReply item = replies.get(position);
            if (item == null) {
                return;
            }

            // Sender id 1 gets the bundled official avatar; any other sender shows the head image
            // from ImageUrls.getHeadImageUrl().
            if (item.senderId == 1) {
                holder.avatar.setImageResource(R.drawable.official);
            } else {
                ImageLoaderHelper.displayPlain(FeedbackDetailActivity.this,
                        ImageUrls.getHeadImageUrl(), holder.avatar, R.drawable.default_place_holder, false);
            }
            holder.timeView.setText(DateUtils.format(item.replyTime, DateTimeUtils.dateTimeFormat));
            holder.contentView.setText(item.replyContent);

            // Same three-slot rule as the header: visibility is set for every slot on each bind,
            // so a recycled row never keeps thumbnails from its previous reply.
            final int imageCount = item.replyImageList.size();

            holder.imagesContainer.setVisibility(
                    imageCount > 0 ? View.VISIBLE : View.GONE);

            holder.image1.setVisibility(
                    imageCount > 0 ? View.VISIBLE : View.GONE);
            if (imageCount > 0) {
                loadImage(holder.image1, item.replyImageList.get(0));
            }

            holder.image2.setVisibility(
                    imageCount > 1 ? View.VISIBLE : View.GONE);
            if (imageCount > 1) {
                loadImage(holder.image2, item.replyImageList.get(1));
            }

            holder.image3.setVisibility(
                    imageCount > 2 ? View.VISIBLE : View.GONE);
            if (imageCount > 2) {
                loadImage(holder.image3, item.replyImageList.get(2));
            }
        }

        @Override
        public int getItemCount() {
            return replies.size();
        }

        /**
         * A null entry counts as type 2 and gets the owner layout; onBindViewHolder then returns
         * without binding it.
         */
        @Override
        public int getItemViewType(int position) {
            FeedbackReply item = replies.get(position);
            return item != null && item.senderId == 1 ? 1 : 2;
        }
    }
}
