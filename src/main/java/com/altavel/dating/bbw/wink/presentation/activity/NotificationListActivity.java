/*
 * Lists the user's notifications in a RecyclerView inside a SmartRefreshLayout, requesting
 * "notification/list" 15 items per page. Pull-to-refresh and load-more both go through loadEvents,
 * whose LoadResultHandler callbacks update three pieces of shared state. The events list backs the
 * adapter, page is the page last asked for, and loadedCount is the row count from the previous
 * load, used to notify only the rows that were added. When no events exist, a blank Event is added
 * and the adapter draws it as the "no notifications" view. On creation the screen also posts to
 * "base/badge" and, on success, clears the matching local badge.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Vacant;
import com.altavel.dating.bbw.wink.model.Event;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.refreshlist.LoadResultHandler;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationListActivity extends ToolbarActivity {
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;

    private NotificationAdapter adapter;
    /**
     * Backing list for NotificationAdapter. Only the load callbacks change it, and refreshList
     * must run after each change so the RecyclerView stays in step.
     */
    private List<Event> events = new ArrayList<>();
    /**
     * Number of events after the previous load. refreshList reads it as the start of the newly
     * inserted range before parseData updates it.
     */
    private int loadedCount;
    /**
     * One-based number of the last page requested. It is rolled back when a load fails or returns
     * an empty page.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_notification_list);

        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.notifications);

        initViews();
        setListeners();
        markBadgesRead();
    }

    /**
     * Inflated with a null parent, so the layout params declared on the root of l_no_notification
     * are not applied.
     */
    private View createEmptyView() {
        return LayoutInflater.from(this).inflate(R.layout.l_no_notification, null);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(this::onRefresh);
        refreshLayout.setOnLoadMoreListener(this::onLoadMore);
        // The first load starts from SmartRefreshLayout.autoRefresh(), which fires the refresh
        // listener set just above, so it reaches loadEvents(true). The 150 ms delay runs it after
        // the view has been laid out.
        refreshLayout.postDelayed(this::autoRefresh, 150);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.notification_list);
        refreshLayout = findViewById(R.id.notification_layout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // SmartUtil.dp2px turns 5 dp into pixels for the top gap above each row.
        recyclerView.addItemDecoration(new SpacingDecoration(SmartUtil.dp2px(5)));
        adapter = new NotificationAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void onRefresh(RefreshLayout refreshLayout) {
        loadEvents(true);
    }

    private void onLoadMore(RefreshLayout refreshLayout) {
        loadEvents(false);
    }

    private void autoRefresh() {
        refreshLayout.autoRefresh();
    }

    private void loadEvents(boolean isRefresh) {
        // A refresh always starts again at page 1, and load-more asks for the next page. For
        // example, after pages 1 to 3 have loaded, load-more asks for page 4.
        page = isRefresh ? 1 : page + 1;
        RequestParams requestParams = new RequestParams();
        requestParams.put("per_page", 15);
        requestParams.put("page", page);
        LoadResultHandler resultHandler = new LoadResultHandler(refreshLayout, isRefresh) {
            @Override
            public boolean hasNoMoreData(JSONObject response) {
                // A missing or empty "items" array means the server has nothing more for this
                // page.
                JSONArray items = response.optJSONArray("items");
                return items == null || items.length() == 0;
            }

            @Override
            public void parseData(JSONObject data) {
                // Any successful load resets the user's new-notification count to 0, even when the
                // page is empty.
                UserProfileManager.getInstance().getBadge().setNewNotificationCount(0);
                JSONArray items = data.optJSONArray("items");
                if (!AppHelper.isEmptyValue(items)) {
                    // The old list is dropped only when the refreshed page really has items. A
                    // refresh that returns nothing keeps what was already shown.
                    if (isRefresh) {
                        events.clear();
                        loadedCount = 0;
                    }
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            // Entries in the array that are not JSON objects are skipped instead
                            // of failing the whole page.
                            events.add(Event.fromJSON(item));
                        }
                    }
                }
                // Ensures the adapter always has at least one row. An empty result shows the
                // placeholder instead of a blank list.
                if (events.size() == 0) {
                    addPlaceholderEvent();
                }
                // Must run before loadedCount is updated, because refreshList uses the old count
                // as the insert start. For example, with 15 shown and 15 more added, it calls
                // notifyItemRangeInserted(15, 15), and loadedCount then becomes 30.
                refreshList(isRefresh);
                loadedCount = events.size();
                // An empty page was not consumed, so request it again next time
                if (hasNoMoreData(data)) {
                    if (page > 1) page--;
                }
            }

            @Override
            public void parseError(JSONObject error) {
                // A failed load-more gives back its page number, so the next attempt asks for the
                // same page. Page 1 is never decremented below 1.
                if (page > 1) {
                    page--;
                }
                // Even on error the list is notified, so the rows and the refresh state shown stay
                // consistent with events.
                refreshList(isRefresh);
            }
        };
        ApiClient.getInstance().postWithoutContext("notification/list", requestParams, resultHandler);
    }

    // An empty event at position 0 is rendered as the "no notifications" view
    private void addPlaceholderEvent() {
        events.add(new Event());
    }

    /**
     * Called once from onCreate. Errors are ignored, and the local badge changes only after the
     * server accepts the request.
     */
    private void markBadgesRead() {
        RequestParams params = new RequestParams();
        params.put("action", 2);
        params.put("type", 5);
        params.put("value", 0);
        ApiClient.getInstance().postWithoutContext("base/badge", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                // Sets the local badge of the same type sent in the request to 0, then posts a
                // Vacant event on the default EventBus for any subscribers.
                UserProfileManager.getInstance().getBadge().setValue(5, 0);
                EventBus.getDefault().post(new Vacant());
            }

            @Override
            public void onError(JSONObject response) {
            }
        });
    }

    private void refreshList(boolean isRefresh) {
        // Refreshes, and lists that had at most one row (none, or only the placeholder), rebind
        // everything. Otherwise only the rows past loadedCount are announced. If a load-more added
        // nothing, no notify call is made.
        if (loadedCount <= 1 || isRefresh) {
            adapter.notifyDataSetChanged();
        } else if (events.size() > loadedCount) {
            adapter.notifyItemRangeInserted(loadedCount, events.size() - loadedCount);
        }
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {
        /**
         * Row types returned by getItemViewType. Type 0 is only ever the placeholder at position
         * 0.
         */
        private static final int TYPE_NO_NOTIFICATION = 0;
        private static final int TYPE_NOTIFICATION = 1;

        @NonNull
        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Chooses the row layout from the view type. The placeholder gets the empty view, and
            // every other row gets l_notification_item.
            return new NotificationViewHolder(
                    viewType == TYPE_NOTIFICATION ?
                            LayoutInflater.from(NotificationListActivity.this).inflate(R.layout.l_notification_item, null) : createEmptyView());
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
            Event event = events.get(position);
            // The placeholder has no sender id and no content, so binding stops here and leaves
            // the empty view as it was inflated.
            if (AppHelper.isEmptyValue(event.getFromId()) && AppHelper.isEmptyValue(event.getContent())) {
                return;
            }

            // Support accounts are shown without an avatar. Other senders get a circular image
            // built from their head image and id, with a default drawable as fallback.
            if (!AppHelper.isSupportAccount(event.getFromId(), event.getFromUsername())) {
                holder.avatarView.setVisibility(View.VISIBLE);
                ImageLoaderHelper.displayCircle(NotificationListActivity.this, ImageUrls.getImageUrl(event.getFromHeadImage(), 1, event.getFromId()), holder.avatarView, R.drawable.ic_hookup_avatar);
            } else {
                holder.avatarView.setVisibility(View.GONE);
            }
            // The click listener is attached even when the avatar is hidden. A GONE view cannot be
            // tapped, though.
            holder.avatarView.setOnClickListener(v -> onAvatarClick(event, v));

            if (!AppHelper.isEmptyValue(event.getContent())) {
                // Only the first occurrence of the sender's username is made bold. For example,
                // content "Ann liked you" with username "Ann" gets a bold span from 0 to 3.
                if (event.getContent().contains(event.getFromUsername())) {
                    int s = event.getContent().indexOf(event.getFromUsername());
                    int e = s + event.getFromUsername().length();
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder(event.getContent());
                    stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.contentView.setText(stringBuilder);
                } else {
                    holder.contentView.setText(event.getContent());
                }
            }
            // The time is set for every real row, including rows with no content, whose text is
            // left as it was.
            holder.timeView.setText(event.getTime());
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public int getItemViewType(int position) {
            Event event = events.get(position);
            // A blank event counts as the placeholder only at position 0. A blank event anywhere
            // else uses the normal row layout.
            return position == 0 && AppHelper.isEmptyValue(event.getFromId()) && AppHelper.isEmptyValue(event.getContent()) ?
                    TYPE_NO_NOTIFICATION : TYPE_NOTIFICATION;
        }

        @Override
        public long getItemId(int position) {
            // Row ids equal positions, so they only identify a row while the list order stays the
            // same.
            return position;
        }

        private void onAvatarClick(Event event, View avatarView) {
            // Non-VIP users are sent to VipActivity. VIP users get a user panel opened for a User
            // built from the event's sender fields.
            if (!UserProfileManager.getInstance().getUserInfo().isVip()) {
                launchActivityWithTransition(NotificationListActivity.this, VipActivity.class, 2);
                return;
            }
            User user = new User(event.getFromId(), event.getFromUsername(), event.getFromHeadImage(), 1);
            AppHelper.openUserPanel(NotificationListActivity.this, user, 0);
        }
    }

    private static class NotificationViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView timeView;
        TextView contentView;

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);

            // These lookups return null when the holder wraps the placeholder view. That is why
            // onBindViewHolder returns before touching them for the placeholder.
            avatarView = itemView.findViewById(R.id.notification_item_avatar);
            timeView = itemView.findViewById(R.id.notification_item_time);
            contentView = itemView.findViewById(R.id.notification_item_content);
        }
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Only the top offset is set, so every row, the first included, gets the gap above it
            // and none below.
            outRect.top = spacing;
        }
    }
}
