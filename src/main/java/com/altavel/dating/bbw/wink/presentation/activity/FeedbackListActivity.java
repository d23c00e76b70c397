/*
 * Lists the user's feedback entries ten per page in a pull-to-refresh list, with a button to post
 * new feedback and an empty-state view. Refresh and load-more both call requestFeedbacks, which
 * tracks the page number and, through a LoadResultHandler, adds parsed Feedback items to the
 * feedbacks list before refreshUi tells the adapter what changed. Tapping an entry opens
 * FeedbackDetailActivity with its fields as extras, and tapping a thumbnail opens a preview once
 * the image has loaded. Posting is allowed only when ten minutes have passed since the stored last
 * send time, and a Mark event clears the list and triggers a refresh.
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
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Mark;
import com.altavel.dating.bbw.wink.model.Feedback;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.refreshlist.LoadResultHandler;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
public class FeedbackListActivity extends BaseActivity {
    /**
     * Both arrays are indexed by status - 1, so status 1, 2 and 3 map to the first, second and
     * third entries; the two arrays must stay in the same order.
     */
    private static final int[] STATUS_TEXTS = {
            R.string.pending,
            R.string.replied,
            R.string.closed};
    private static final int[] STATUS_BACKGROUNDS = {
            R.drawable.bg_stat_pending,
            R.drawable.bg_stat_reply,
            R.drawable.bg_stat_done};

    private RecyclerView listView;
    private SmartRefreshLayout refreshLayout;
    private View publishButton, emptyView;
    private FeedbackAdapter adapter;
    /**
     * page is the last page requested; loadedCount is the list size after the previous parse,
     * which refreshUi uses to find where the new rows start.
     */
    private int loadedCount, page;
    private List<Feedback> feedbacks = new ArrayList<>();

    private void setupListeners() {
        refreshLayout.setOnRefreshListener(this::onRefresh);
        refreshLayout.setOnLoadMoreListener(this::onLoadMore);

        // Delayed by 150 ms instead of running inside onCreate; the first load then starts through
        // the refresh listener set just above.
        refreshLayout.postDelayed(this::autoRefresh, 150);
    }

    private void initViews() {
        listView = findViewById(R.id.feedback_list);
        refreshLayout = findViewById(R.id.feedback_list_layout);

        RecyclerView.LayoutManager lm = new LinearLayoutManager(
                this, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(lm);

        adapter = new FeedbackAdapter();
        listView.setAdapter(adapter);
    }

    private void bindViews() {
        publishButton = findViewById(R.id.feedback_list_button);
        publishButton.setOnClickListener(this::onPublishClick);

        View publishButtonNoData = findViewById(R.id.feedback_list_no_button);
        publishButtonNoData.setOnClickListener(this::onNoDataButtonClick);

        findViewById(R.id.feedback_list_close).setOnClickListener(this::onCloseClick);

        emptyView = findViewById(R.id.feedback_list_no_data);
    }

    /**
     * Pull-down starts again from page 1, while pull-up asks for the next page.
     */
    private void onRefresh(RefreshLayout refreshLayout) {
        requestFeedbacks(true);
    }

    private void onLoadMore(RefreshLayout refreshLayout) {
        requestFeedbacks(false);
    }

    private void autoRefresh() {
        refreshLayout.autoRefresh();
    }

    private void onPublishClick(View sender) {
        checkAndOpenPost();
    }

    private void onNoDataButtonClick(View sender) {
        checkAndOpenPost();
    }

    private void onCloseClick(View sender) {
        onBackPressed();
    }

    private void requestFeedbacks(final boolean isRefresh) {
        // The page moves before the request is sent: a refresh sets it to 1 and a load-more turns
        // 2 into 3; parseData and parseError step it back when that page brings nothing.
        page = isRefresh ? 1 : page + 1;

        RequestParams params = new RequestParams();
        params.put("per_page", 10);

        params.put("page", page);

        LoadResultHandler handler = new LoadResultHandler(refreshLayout, isRefresh) {
            @Override
            public boolean hasNoMoreData(JSONObject response) {
                JSONArray items = response.optJSONArray("items");
                // A missing "items" array counts the same as an empty one.
                return items == null || items.length() == 0;
            }

            @Override
            public void parseData(JSONObject response) {
                JSONArray items = response.optJSONArray("items");

                if (!AppHelper.isEmptyValue(items)) {
                    // The old rows are dropped only when a refresh brings items, so a refresh that
                    // returns nothing leaves the current rows in place.
                    if (isRefresh) {
                        feedbacks.clear();
                        loadedCount = 0;
                    }

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        // Non-object entries are skipped, so a page of 10 raw entries can add
                        // fewer than 10 rows.
                        if (item == null) {
                            continue;
                        }

                        feedbacks.add(Feedback.fromJSON(item));
                    }
                }

                // refreshUi runs before loadedCount is updated, because it compares the new size
                // with the size from the previous load to find the inserted range.
                refreshUi(isRefresh);

                loadedCount = feedbacks.size();

                // revert to previous page on no more data
                if (hasNoMoreData(response) && page > 1) {
                    // For example, page 3 returns no items, so page goes back to 2 and the next
                    // load-more asks for page 3 again.
                    page--;
                }
            }

            @Override
            public void parseError(JSONObject errorResponse) {
                // A failed load-more also undoes its increment; page never drops below 1.
                if (page > 1) {
                    page--;
                }

                refreshUi(isRefresh);
            }
        };

        ApiClient.getInstance().postWithoutContext("feedback/list", params, handler);
    }

    // open feedback posting ui
    private void checkAndOpenPost() {
        // The time of the last submission is read from the "flags" store under
        // "send_feedback_timestamp".
        long lastCommitTime = BBWinkApp.getPreferenceStore().getLong(
                "flags", "send_feedback_timestamp");

        // The gap must be at least 600000 ms, or ten minutes; a submission 4 minutes ago gives
        // 240000, so the toast shows instead of the post screen.
        if (System.currentTimeMillis() - lastCommitTime >= 10 * 60 * 1000) {
            launchActivityWithTransition(this, FeedbackActivity.class, 1);
        } else {
            ToastUtils.show(R.string.operation_too_frequency);
        }
    }

    private void refreshUi(boolean isRefresh) {
        // Rows are inserted one range at a time only for a load-more with more than one row
        // already loaded; with loadedCount 10 and 20 rows now, positions 10 to 19 are inserted. A
        // refresh, or a list of 0 or 1 rows, redraws everything, and a load-more that added
        // nothing sends no notification.
        if (loadedCount > 1 && !isRefresh) {
            int items = feedbacks.size();
            if (items > loadedCount) {
                adapter.notifyItemRangeInserted(loadedCount, items - loadedCount);
            }
        } else {
            adapter.notifyDataSetChanged();
        }

        // Updated after every load, success or error, so the empty state always matches the list
        // size.
        emptyView.setVisibility(feedbacks.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        finish();
        applyTransitionPreset(8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        setContentView(R.layout.a_feedback_list);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // bindViews comes first because the auto refresh reaches refreshUi, which uses emptyView;
        // initViews supplies the refreshLayout that setupListeners needs.
        bindViews();
        initViews();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewFeedbackPost(Mark sender) {
        emptyView.setVisibility(View.GONE);
        feedbacks.clear();
        adapter.notifyDataSetChanged();

        refreshLayout.autoRefresh();
    }

    // ViewHolder
    private static class FeedbackViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar, image1, image2, image3;
        TextView timeView, contentView, statusView, nickView;
        View imagesContainer;

        public FeedbackViewHolder(@NonNull View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.fb_avatar);
            timeView = itemView.findViewById(R.id.fb_time);

            contentView = itemView.findViewById(R.id.fb_content);
            statusView = itemView.findViewById(R.id.fb_status);
            nickView = itemView.findViewById(R.id.fb_nick);

            imagesContainer = itemView.findViewById(R.id.fb_images);

            image1 = itemView.findViewById(R.id.fb_image_1);
            image2 = itemView.findViewById(R.id.fb_image_2);
            image3 = itemView.findViewById(R.id.fb_image_3);
        }
    }

    /**
     * Uses a single row layout; every bind reads feedbacks by position, so the list and its
     * notifications must change together.
     */
    private class FeedbackAdapter extends RecyclerView.Adapter<FeedbackViewHolder> {
        @NonNull
        @Override
        public FeedbackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FeedbackViewHolder(LayoutInflater
                    .from(FeedbackListActivity.this)
                    .inflate(R.layout.a_feedback_item, null));
        }

        @Override
        public void onBindViewHolder(@NonNull final FeedbackViewHolder holder, int position) {
            final Feedback item = feedbacks.get(position);
            if (AppHelper.isEmptyValue(item)) {
                return;
            }

            // Every row shows the current user's head image and nickname, not data from the entry.
            ImageLoaderHelper.displayPlain(FeedbackListActivity.this, ImageUrls.getHeadImageUrl(),
                    holder.avatar, R.drawable.default_place_holder, false);

            holder.nickView.setText(
                    UserProfileManager.getInstance().getUserInfo().getNickname());

            holder.timeView.setText(DateUtils.format(item.timestamp, DateTimeUtils.dateTimeFormat));
            holder.contentView.setText(item.content);

            // At most the first three images are shown; the container is hidden when the entry has
            // none.
            final int imageCount = item.imageList.size();

            holder.imagesContainer.setVisibility(
                    imageCount > 0 ? View.VISIBLE : View.GONE);

            holder.image1.setVisibility(
                    imageCount > 0 ? View.VISIBLE : View.GONE);
            if (imageCount > 0) {
                loadImage(holder.image1, item.imageList.get(0));
            }

            holder.image2.setVisibility(
                    imageCount > 1 ? View.VISIBLE : View.GONE);
            if (imageCount > 1) {
                loadImage(holder.image2, item.imageList.get(1));
            }

            holder.image3.setVisibility(
                    imageCount > 2 ? View.VISIBLE : View.GONE);
            if (imageCount > 2) {
                loadImage(holder.image3, item.imageList.get(2));
            }

            bindStatus(holder.statusView, item.status);

            // The lambda captures the item from this bind, so a recycled row opens the entry it
            // shows now.
            holder.itemView.setOnClickListener(aView -> openDetail(item, aView));
        }

        @Override
        public int getItemCount() {
            return feedbacks.size();
        }

        private void loadImage(final ImageView target, final String imageName) {
            // Both are reset because rows are recycled; a null listener alone does not make the
            // view unclickable, so a reused ImageView would otherwise still react to taps before
            // its new image loads.
            target.setOnClickListener(null);
            target.setClickable(false);
            final ImageLoadingListener listener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason cause) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // Setting a listener makes the view clickable again, so loaded thumbnails
                    // respond to taps.
                    target.setOnClickListener(aView -> openImage(imageName, aView));
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

                private void openImage(String item, View view) {
                    AppHelper.openImagePreview(FeedbackListActivity.this, item);
                }
            };

            ImageLoaderHelper.displayWithListener(
                    ImageUrls.feedbackImageUrl(imageName),
                    target,
                    AppHelper.convertDpToPx(FeedbackListActivity.this, 5.0f),
                    R.drawable.empty_img,
                    false,
                    listener);
        }

        private void bindStatus(TextView statusView, int status) {
            // Values outside 1 to 3 return early and leave the text and background the view
            // already had.
            if (status < 1 || status > 3) {
                return;
            }

            statusView.setText(STATUS_TEXTS[status - 1]);
            statusView.setBackgroundResource(STATUS_BACKGROUNDS[status - 1]);
        }

        /**
         * The extra keys here must match those read in FeedbackDetailActivity.onCreate; status
         * goes out as "result", where 3 hides the reply button.
         */
        private void openDetail(Feedback item, View sender) {
            Intent intent = new Intent(FeedbackListActivity.this, FeedbackDetailActivity.class);

            intent.putExtra("id", item.id);
            intent.putExtra("content", item.content);
            // The cast is needed because putStringArrayListExtra takes an ArrayList, not a List.
            intent.putStringArrayListExtra("images", (ArrayList<String>) item.imageList);
            intent.putExtra("add_time", item.timestamp);
            intent.putExtra("result", item.status);

            launchIntentWithTransition(intent, 1);
        }
    }
}
