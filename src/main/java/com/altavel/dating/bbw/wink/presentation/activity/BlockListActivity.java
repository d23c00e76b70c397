/*
 * Shows the current user's blocked users in a paged list with pull-to-refresh and load-more. The
 * refresh layout's listeners call requestBlockList, which asks the "base/block_list" endpoint for
 * 15 users per page. Its LoadResultHandler adds the parsed users to the shared users list and then
 * tells the adapter what changed. The page and loadedCount fields carry paging state from one
 * request to the next. When a refresh leaves the list empty, a single blank User is added, and
 * BlockAdapter gives it a separate empty-state layout.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.refreshlist.LoadResultHandler;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
public class BlockListActivity extends ToolbarActivity {

    private RecyclerView recyclerView;

    private SmartRefreshLayout refreshLayout;

    private BlockAdapter adapter;

    /**
     * Shared by the adapter and the response handler, so each position here is one adapter row.
     * After a refresh that returned no users, it holds only the placeholder.
     */
    private List<User> users = new ArrayList<>();

    // An empty user stands in for the "no blocked users" view
    private void addPlaceholderUser() {
        users.add(new User());
    }

    private View createEmptyView() {
        return LayoutInflater.from(this).inflate(R.layout.l_no_block, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_block_list);
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;

        initToolbarTitleRes(R.string.block_list);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerListeners();
    }

    private void registerListeners() {
        refreshLayout.setOnRefreshListener(this::onRefresh);
        refreshLayout.setOnLoadMoreListener(this::onLoadMore);
        // Runs on every resume, not only the first, so the list reloads each time the activity
        // comes back to the front. Setting the listeners again replaces the earlier ones rather
        // than adding to them. The 150 ms delay posts the automatic refresh after layout.
        refreshLayout.postDelayed(this::autoRefresh, 150);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.block_list);
        refreshLayout = findViewById(R.id.notification_layout);

        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // Each row gets a 5 dp gap above it; see ItemOffsetDecoration.
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(SmartUtil.dp2px(5));
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new BlockAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void onRefresh(RefreshLayout layout) {
        requestBlockList(true);
    }

    private void onLoadMore(RefreshLayout layout) {
        requestBlockList(false);
    }

    private void autoRefresh() {
        refreshLayout.autoRefresh();
    }

    /**
     * The last page requested, starting at 1. Each request moves it first, and it is moved back
     * when a load-more returns nothing or fails.
     */
    private int page = 1;

    private void requestBlockList(boolean refresh) {
        // A refresh always restarts at page 1, and a load-more asks for the next page. For
        // example, after pages 1 and 2 have loaded, the next load-more requests page 3.
        page = refresh ? 1 : (page + 1);

        RequestParams params = new RequestParams();
        params.put("per_page", 15);
        params.put("page", page);

        LoadResultHandler handler = new LoadResultHandler(refreshLayout, refresh) {

            @Override
            public boolean hasNoMoreData(JSONObject response) {
                JSONArray array = response.optJSONArray("list");
                return array == null || array.length() == 0;
            }

            @Override
            public void parseData(JSONObject data) {
                JSONArray list = data.optJSONArray("list");
                // A refresh replaces the list instead of adding to it. Resetting loadedCount to 0
                // makes refreshAdapter redraw the whole list.
                if (refresh) {
                    users.clear();
                    loadedCount = 0;
                }
                if (!AppHelper.isEmptyValue(list)) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject jo = list.optJSONObject(i);
                        if (jo != null) {
                            User user = User.fromJSON(jo);
                            users.add(user);
                        }
                    }
                }
                // Only an empty list gets the placeholder. A load-more that returns nothing leaves
                // the list as it was.
                if (users.size() == 0) {
                    addPlaceholderUser();
                }
                // This must run before loadedCount is updated, because refreshAdapter uses the old
                // count as the start of the inserted range.
                refreshAdapter(refresh);
                loadedCount = users.size();

                // Moves the page back so the next load-more asks for the same page again. For
                // example, if page 3 comes back empty, page returns to 2, and the next load-more
                // requests 3 once more.
                if (hasNoMoreData(data)) {
                    if (page > 1) {
                        page -= 1;
                    }
                }
            }

            @Override
            public void parseError(JSONObject response) {
                // A failed load-more is undone the same way, so a retry asks for the same page. A
                // failed refresh leaves page at 1.
                if (page > 1) {
                    page -= 1;
                }
                refreshAdapter(refresh);
            }
        };

        ApiClient.getInstance().postWithoutContext("base/block_list", params, handler);
    }

    /**
     * The number of rows the adapter had after the last successful parse. refreshAdapter uses it
     * as the position where newly appended rows begin.
     */
    private int loadedCount;

    private void refreshAdapter(boolean refresh) {
        // An append notifies only the new range. For example, with loadedCount 15 and 30 users, it
        // calls notifyItemRangeInserted(15, 15). A refresh, or a list of one row or fewer (which
        // may be just the placeholder), redraws everything.
        if (loadedCount > 1 && !refresh) {
            if (users.size() > loadedCount) {
                adapter.notifyItemRangeInserted(loadedCount, users.size() - loadedCount);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private class BlockAdapter extends RecyclerView.Adapter<BlockItemViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull BlockItemViewHolder holder, int position) {
            User info = users.get(position);
            // Rows with id "0" or an empty nickname are not bound at all. This includes the
            // placeholder, whose empty-state view has none of the holder's child views.
            if (!info.getId().equals("0") && !AppHelper.isEmptyValue(info.getNickname())) {
                ImageLoaderHelper.displayFaded(BlockListActivity.this,
                        ImageUrls.buildImageUrl(info.getHeadImage(), 1, info.getId(), false),
                        holder.avatarView,
                        AppHelper.convertDpToPx(BlockListActivity.this, 5),
                        R.drawable.empty_img, false);

                if (!AppHelper.isEmptyValue(info.getNickname())) {
                    holder.nameView.setText(info.getNickname());
                }

                // The subtitle has four cases: "age yrs / location", "age yrs", location alone, or
                // empty when there is neither an age above 0 nor a location.
                if (info.getAge() > 0) {
                    if (!AppHelper.isEmptyValue(ProfileHelper.getFullLocation(info))) {
                        holder.ageAddressView.setText(info.getAge() + " yrs / " + ProfileHelper.getFullLocation(info));
                    } else {
                        holder.ageAddressView.setText(info.getAge() + " yrs");
                    }
                } else {
                    if (!AppHelper.isEmptyValue(ProfileHelper.getFullLocation(info))) {
                        holder.ageAddressView.setText(ProfileHelper.getFullLocation(info));
                    } else {
                        holder.ageAddressView.setText("");
                    }
                }
                // add_time is multiplied by 1000, so it is read as seconds and formatted as
                // milliseconds.
                holder.dateView.setText(DateTimeUtils.formatTimestamp(info.getAdd_time() * 1000L));
                // "Today" and "Yesterday" are shown as they are. Any other non-empty relative date
                // gets "th" appended unless it already contains "th".
                if (!AppHelper.isEmptyValue(info.getDate()) && !AppHelper.isEmptyValue(DateUtils.formatRelativeDate(BlockListActivity.this, info.getDate()))) {
                    if (DateUtils.formatRelativeDate(BlockListActivity.this, info.getDate()).equals("Today") || DateUtils.formatRelativeDate(BlockListActivity.this, info.getDate()).equals("Yesterday")) {
                        holder.timeLabel.setText(DateUtils.formatRelativeDate(BlockListActivity.this, info.getDate()));
                    } else {
                        if (DateUtils.formatRelativeDate(BlockListActivity.this, info.getDate()).contains("th")) {
                            holder.timeLabel.setText(DateUtils.formatRelativeDate(BlockListActivity.this, info.getDate()));
                        } else {
                            holder.timeLabel.setText(DateUtils.formatRelativeDate(BlockListActivity.this, info.getDate()) + "th");
                        }
                    }
                } else {
                    holder.timeLabel.setText("");
                }
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.openUserInfoPanel(BlockListActivity.this, info, 2);
                    }
                });

                // Hide the day header when the previous entry falls within the same day
                if (position > 0) {
                    User item = users.get(position - 1);
                    // The header and divider are hidden when this user's date is within 24 hours
                    // (86,400,000 ms) of the row above. The first row always shows them.
                    if (item != null && DateUtils.isWithin(info.getDate(), item.getDate(), 24 * 60 * 60 * 1000)) {
                        holder.timeLabel.setVisibility(View.GONE);
                        holder.divider.setVisibility(View.GONE);
                    }
                    else {
                        holder.timeLabel.setVisibility(View.VISIBLE);
                        holder.divider.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.timeLabel.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }
        }

        @NonNull
        @Override
        public BlockItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item;
            // View type 1 is a normal row. Type 0, used only for the placeholder, inflates the
            // empty-state layout.
            if (viewType == 1) {
                item = LayoutInflater.from(BlockListActivity.this).inflate(R.layout.l_block_item, null);
            } else {
                item = createEmptyView();
            }
            return new BlockItemViewHolder(item);
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 can be the empty state, and only when its user has id "0" and no
            // nickname.
            User info = users.get(position);
            if (position == 0 && info.getId().equals("0") && AppHelper.isEmptyValue(info.getNickname())) {
                return 0;
            }
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }
    }

    /**
     * Caches the views of one row. When it holds the empty-state view, these fields are never
     * read, because onBindViewHolder skips the placeholder.
     */
    private static class BlockItemViewHolder extends RecyclerView.ViewHolder {
        View divider;
        View itemLayout;
        ImageView avatarView;
        TextView timeLabel;
        TextView nameView;
        TextView dateView;
        TextView ageAddressView;

        public BlockItemViewHolder(@NonNull View itemView) {
            super(itemView);

            divider = itemView.findViewById(R.id.view);
            itemLayout = itemView.findViewById(R.id.item);
            avatarView = itemView.findViewById(R.id.item_avatar);
            timeLabel = itemView.findViewById(R.id.item_time);
            nameView = itemView.findViewById(R.id.name);
            dateView = itemView.findViewById(R.id.time);
            ageAddressView = itemView.findViewById(R.id.age_address);

        }
    }

    private class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public ItemOffsetDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Only the top edge is offset, so rows are spaced apart with no gap at the sides or
            // bottom.
            outRect.top = spacing;
        }
    }

}
