/*
 * Shows a paged two-column grid of users from the endpoint named by the "service" argument, with
 * pull-to-refresh and load-more from SmartRefreshLayout. onCreateView reads the arguments set by
 * newInstance, builds the views and schedules an auto refresh, whose listener calls
 * requestPage(true). The response handler fills the shared items list, which the adapter reads
 * directly. refreshViews then notifies the adapter and shows or hides the empty view and the VIP
 * tip. needVip sends item and like clicks to the VIP page, and EventBus events reload an empty
 * list, drop a user, or recompute needVip.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.Badge;
import com.altavel.dating.bbw.wink.model.SearchItem;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.data.Shell;
import com.altavel.dating.bbw.wink.data.TitleHolder;
import com.altavel.dating.bbw.wink.data.Vacant;
import com.altavel.dating.bbw.wink.presentation.activity.BuyBoostActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.SpacingItemDecoration;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.refreshlist.LoadResultHandler;
import com.altavel.dating.bbw.wink.ui.listener.Refreshable;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
/**
 * page is the last requested 1-based page number, and loadedCount is the list size after the last
 * parse, used to work out which rows a load-more inserted.
 */
public class TrackListFragment extends Fragment implements Refreshable {
    private int page = 1;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private TrackAdapter adapter;
    private View noDataView;
    private TextView noVipTipView, noVipButton;
    private int noVipTitleId, reason, photoResId, noVipTipId, noVipButtonId;
    private List<SearchItem> items = new ArrayList<>();
    private boolean needVip = false, membership;
    private int loadedCount;
    private int type;
    private String service;

    private void refreshFirstPage(RefreshLayout refreshLayout) {
        requestPage(true);
    }

    private void loadNextPage(RefreshLayout refreshLayout) {
        requestPage(false);
    }

    private void startAutoRefresh() {
        refreshLayout.autoRefresh();
    }

    private void onBuyBoostClick(View view) {
        ((BaseActivity) getActivity()).launchActivityWithTransition(getActivity(), BuyBoostActivity.class, 2);
    }

    private void onVipClick(View view) {
        ((BaseActivity) getActivity()).launchActivityWithTransition(getActivity(), VipActivity.class, 2);
    }


    private void requestPage(final boolean refresh) {
        // A refresh always restarts at page 1, and load-more asks for the next page. If page 3 was
        // loaded, load-more requests page 4, and an empty or failed reply moves page back to 3 so
        // the next attempt asks for 4 again.
        page = refresh ? 1 : page + 1;
        RequestParams params = new RequestParams();
        params.put("per_page", 20);
        params.put("page", page);
        // play history takes a numeric type code, the other services take the badge type name
        params.put("type", "base/play_history".equals(service) ? (type == 6 ? 3 : (type != 3 ? 2 : 1)) : Badge.TYPE_NAMES[type - 1]);
        LoadResultHandler handler = new LoadResultHandler(refreshLayout, refresh) {
            @Override
            public boolean hasNoMoreData(JSONObject json) {
                // An absent or empty "items" array counts as the end of the data.
                JSONArray array = json.optJSONArray("items");
                return array == null || array.length() == 0;
            }

            @Override
            public void parseData(JSONObject json) {
                JSONArray array = json.optJSONArray("items");
                // A refresh clears the old items, so an empty refresh shows the empty state. A
                // failed refresh keeps the previous list on screen.
                if (refresh) {
                    items.clear();
                    loadedCount = 0;
                }
                // With no items the loop is skipped, but the views are still refreshed below, so
                // an empty refresh shows the empty state.
                if (!AppHelper.isEmptyValue(array)) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject itemJson = array.optJSONObject(i);
                        User user = new User();
                        ProfileHelper.populateFromJson(user, itemJson);
                        // A positive server age wins, and a missing or zero age falls back to one
                        // computed from the birthday.
                        if (itemJson.optInt("age") > 0) {
                            user.setAge(itemJson.optInt("age"));
                        } else {
                            user.setAge(ProfileHelper.calculateAge(user.getBirthday()));
                        }
                        // is_vip overrides the VIP status only when the key is present, otherwise
                        // the value set by populateFromJson stays.
                        if (itemJson.has("is_vip")) {
                            user.setVipStatus(itemJson.optInt("is_vip"));
                        }
                        user.setLiked(itemJson.optInt("is_liked", 0) > 0);
                        user.setDistance(itemJson.optDouble("distance", 0));
                        // add_time is in seconds and is multiplied by 1000 for formatting, so 60
                        // becomes 60000 ms. The raw seconds value is stored in the item as well.
                        long addTime = itemJson.optLong("add_time");
                        items.add(new SearchItem(DateUtils.format(addTime * 1000, DateTimeUtils.dateTimeFormat), addTime, user));
                    }
                }
                int maxCount = json.optInt("count", 0);
                // refreshViews must run before loadedCount is updated, because it uses the old
                // count as the insert start. With 20 rows loaded and 35 now, it notifies an insert
                // of 15 rows at position 20, and then loadedCount becomes 35.
                refreshViews(refresh, maxCount);
                loadedCount = items.size();
                if (hasNoMoreData(json)) {
                    // The page never goes below 1, so an empty first page leaves page at 1.
                    if (page > 1) {
                        page--;
                    }
                }
            }

            @Override
            public void parseError(final JSONObject json) {
                if (page > 1) {
                    page--;
                }
                // On error the loaded item count stands in for the server total, so the VIP tip
                // shows how many rows are on screen.
                refreshViews(refresh, items.size());
            }
        };
        ApiClient.getInstance().postWithoutContext(service, params, handler);
    }

    /**
     * The bundle keys must match the ones onCreateView reads back. All int arguments except type
     * are resource ids for the empty-state and VIP-tip views.
     */
    public static TrackListFragment newInstance(String service, int type, boolean membership, int noVipTitleId, int reason, int photoResId, int noVipTipId, int noVipButtonId) {
        TrackListFragment fragment = new TrackListFragment();
        Bundle args = new Bundle();
        args.putString("service", service);
        args.putInt("type", type);
        args.putBoolean("membership", membership);
        args.putInt("reason", reason);
        args.putInt("photo", photoResId);
        args.putInt("no_vip_tip_id", noVipTipId);
        args.putInt("no_vip_title_id", noVipTitleId);
        args.putInt("no_vip_btn_id", noVipButtonId);
        fragment.setArguments(args);
        return fragment;
    }

    private void showCount(int count) {
        // The tip string resource is formatted with the count, and the first occurrence of the
        // count's digits is then coloured and bolded.
        String countString = getActivity().getResources().getString(noVipTipId, count);
        String countText = Integer.valueOf(count).toString();
        int index = countString.indexOf(countText);
        // If the formatted text lacks the digits, the tip view is not updated at all. Because
        // indexOf finds the first match, digits appearing earlier in the text would be highlighted
        // instead.
        if (index < 0)
            return;
        SpannableStringBuilder builder = new SpannableStringBuilder(countString);
        ForegroundColorSpan span1 = new ForegroundColorSpan(getResources().getColor(R.color.main_color));
        builder.setSpan(span1, index, index + countText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan style = new StyleSpan(Typeface.BOLD);
        builder.setSpan(style, index, index + countText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noVipTipView.setText(builder);
    }

    private void openServicePage() {
        // A type of 0 means the service has no badge to clear.
        int type = getServiceType();
        if (type == 0)
            return;
        AppHelper.clearBadge(getActivity(), type, null);
    }

    private void refreshViews(boolean refresh, int maxCount) {
        // A refresh, or a list that was empty before, rebinds everything. A load-more only
        // announces the newly appended range and sends nothing if the list did not grow.
        if (loadedCount == 0 || refresh) {
            adapter.notifyDataSetChanged();
        } else {
            int itemCount = items.size();
            if (itemCount > loadedCount) {
                adapter.notifyItemRangeInserted(loadedCount, itemCount - loadedCount);
            }
        }
        // The empty view depends only on whether items exist, while the VIP tip and button depend
        // only on needVip, so both can show at once.
        noDataView.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
        noVipTipView.setVisibility(needVip ? View.VISIBLE : View.GONE);
        noVipButton.setVisibility(needVip ? View.VISIBLE : View.GONE);
        if (needVip) {
            showCount(maxCount);
        }
    }

    private int getServiceType() {
        // Play history uses the fragment's own type as its badge type, the flirt and view lists
        // use fixed types, and any other service returns 0.
        switch (service) {
            case "base/play_history":
                return this.type;
            case "link/flirt_list":
                return 2;
            case "link/view_list":
                return 4;
            default:
                return 0;
        }
    }

    @Nullable
    @Override
    public android.view.View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.f_load_track_list, container, false);
        // The guard avoids a second registration, since onCreateView can run again on the same
        // instance after onDestroyView, which unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Arguments are read without a null check, so the fragment must be created through
        // newInstance.
        Bundle args = getArguments();
        type = args.getInt("type");
        service = args.getString("service");
        membership = args.getBoolean("membership", false);
        reason = args.getInt("reason", 0);
        noVipTitleId = args.getInt("no_vip_title_id", R.string.no_liked_me_t);
        photoResId = args.getInt("photo", R.mipmap.icon_no_track_object);
        noVipTipId = args.getInt("no_vip_tip_id", R.string.i_liked_tip);
        noVipButtonId = args.getInt("no_vip_btn_id", R.string.see_all_likes);
        // The VIP gate applies only to membership lists viewed by a non-VIP user.
        needVip = membership && !UserProfileManager.getInstance().getUserInfo().isVip();
        // initRecyclerView must run first, because it sets refreshLayout and adapter, which
        // initRefreshListeners and refreshViews use.
        initRecyclerView(view);
        initNoDataView(view);
        initNoVipView(view);
        initRefreshListeners();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private int getItemWidth() {
        // Three 10dp gaps are subtracted from the screen width and the rest is split over two
        // columns. A 1080px screen at 3x density gives (1080 - 90) / 2 = 495px.
        return (getActivity().getWindowManager().getDefaultDisplay().getWidth() - 3 * AppHelper.convertDpToPx(getActivity(), 10)) / 2;
    }

    private void openVipPage() {
        // Unlike onVipClick, this path logs an analytics event before opening the VIP screen.
        AnalyticsLogger.logEvent("unlock_userInfo_vip", new Bundle());
        ((BaseActivity) getActivity()).launchActivityWithTransition(getActivity(), VipActivity.class, 2);
    }

    private static class TrackViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar, vipIcon, verifyIcon, actionButton;
        TextView profileInfo, location;

        TrackViewHolder(@NonNull android.view.View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.track_item_avatar);
            profileInfo = itemView.findViewById(R.id.track_item_profile_info);
            location = itemView.findViewById(R.id.track_item_location);
            vipIcon = itemView.findViewById(R.id.track_item_vip);
            verifyIcon = itemView.findViewById(R.id.track_item_verify);
            actionButton = itemView.findViewById(R.id.track_item_action);
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackViewHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private void onItemClick(SearchItem item, android.view.View v) {
            // While gated, tapping any item opens the VIP page instead of the user's profile.
            if (needVip) {
                openVipPage();
            } else
                AppHelper.openUserPanel((BaseActivity) getActivity(), item.getUser(), 0);
        }

        private void showFlirtToast(User user) {
            ToastUtils.show(getResources().getString(R.string.flirted_success, user.getNickname()));
        }

        private void onMatchAction(final User user, int action, Object object) {
            switch (action) {
                case R.id.match_success_flirt:
                    AppHelper.sendFlirt(getActivity(), user.getId(), () -> showFlirtToast(user));
                    break;
                case R.id.match_success_send_message:
                    ChatIqHelper.openChat((BaseActivity) getActivity(), user);
                    break;
            }
        }

        private void onLikeResult(final User user, JSONObject json) {
            // A match reply of 1 opens the match dialog, whose actions are routed to
            // onMatchAction. Any other reply shows a plain toast.
            if (json.optInt("match", 0) == 1) { //是否匹配
                Dialogs.showMatchSuccessUser(getActivity(), user, (action, object) -> onMatchAction(user, action, object));
            } else {
                ToastUtils.show(getString(R.string.like_user, user.getNickname()));
            }
        }

        private void onLikeClick(final User user, TrackViewHolder holder, View view) {
            // The like is shown at once by setting the flag and swapping the icon before the
            // request returns. A user already marked liked opens the chat instead.
            if (needVip) {
                openVipPage();
            } else if (user.isLiked()) {
                ChatIqHelper.openChat((BaseActivity) getActivity(), user);
            } else {
                user.setLiked(true);
                holder.actionButton.setImageResource(R.mipmap.item_done_btn);
                AppHelper.likeUser(user, json -> onLikeResult(user, json));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull TrackViewHolder holder, int position) {
            final SearchItem item = items.get(position);
            final User user = item.getUser();
            int width = getItemWidth();
            // The avatar is the column width minus 6dp wide and 1.059 times the column width tall,
            // so a 495px column gives a 524px tall image.
            holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(width - SmartUtil.dp2px(6), (int) (width * 1.059)));
            holder.profileInfo.setText(ProfileHelper.getNicknameAndAge(user));
            holder.location.setText(ProfileHelper.getDistanceText(user));
            holder.vipIcon.setVisibility(item.getUser().isVip() ? android.view.View.VISIBLE : android.view.View.GONE);
            holder.verifyIcon.setVisibility(item.getUser().isVerified() ? android.view.View.VISIBLE : android.view.View.GONE);
            // For play history with type 1, every row shows the done icon whatever the liked flag
            // says.
            boolean isFromTrack = "base/play_history".equals(service) && type == 1;
            boolean isLiked = user.isLiked() || isFromTrack;
            holder.actionButton.setImageResource(isLiked ? R.mipmap.item_done_btn : R.mipmap.item_un_liked_btn);
            // The same-day test applies only to play history with type 2. It builds a Date from
            // the stored addTime as is, which is the server value in seconds.
            boolean isRecentLiked = "base/play_history".equals(service) && type == 2 && DateTimeUtils.isSameDay(new Date(), new Date(item.getAddTime()));
            // A gated user sees avatars through displayRounded, except same-day rows, which use
            // displayFaded like ungated users.
            if (needVip && !isRecentLiked) {
                ImageLoaderHelper.displayRounded(getActivity(), ImageUrls.getImageUrl(item.getUser().getHeadImage(), 1,item.getUser().getId()), holder.avatar, AppHelper.convertDpToPx(getActivity(), 10), R.mipmap.default_img, false);
            } else {
                ImageLoaderHelper.displayFaded(getActivity(), ImageUrls.getImageUrl(item.getUser().getHeadImage(), 1,item.getUser().getId()), holder.avatar, AppHelper.convertDpToPx(getActivity(), 10), R.mipmap.default_img, false);
            }
            holder.itemView.setOnClickListener(v -> onItemClick(item, v));
            holder.actionButton.setOnClickListener(v -> onLikeClick(user, holder, v));
            // The resize is posted so it runs after layout, and it is skipped while the view still
            // has zero width. The name width is the column width minus 80dp, plus 20dp more per
            // badge, so a VIP and verified user loses 120dp.
            holder.profileInfo.post(() -> {
                // leave room for the vip and verified badges next to the name
                int w = width - AppHelper.dpToPx(80 + (user.isVip() ? 20 : 0) + (user.isVerified() ? 20 : 0));
                if (holder.profileInfo.getWidth() > 0) {
                    ViewGroup.LayoutParams params = holder.profileInfo.getLayoutParams();
                    params.width = w;
                    holder.profileInfo.setLayoutParams(params);
                }
            });
        }

        @NonNull
        @Override
        public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TrackViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.l_track_item, null));
        }
    }

    private void initRefreshListeners() {
        // The load-more listener calls requestPage(false), which advances page before the request.
        refreshLayout.setOnRefreshListener(refreshLayout -> refreshFirstPage(refreshLayout));
        refreshLayout.setOnLoadMoreListener(refreshLayout -> loadNextPage(refreshLayout));
        // The delayed autoRefresh fires the refresh listener, which performs the first load 150ms
        // after the views are set up.
        refreshLayout.postDelayed(() -> startAutoRefresh(), 150);
    }

    private void initNoDataView(android.view.View view) {
        noDataView = view.findViewById(R.id.track_list_no_data);
        ImageView dataIcon = view.findViewById(R.id.track_list_no_data_icon);
        dataIcon.setImageResource(photoResId);
        TextView tipText = view.findViewById(R.id.track_list_no_data_tip);
        tipText.setText(reason);
        TextView titleText = view.findViewById(R.id.track_list_no_data_title);
        titleText.setText(noVipTitleId);
        android.view.View checkButton = view.findViewById(R.id.track_list_no_data_retry);
        // The retry button is shown only when notifications are enabled, and it opens the boost
        // purchase screen.
        checkButton.setVisibility(UserProfileManager.getInstance().isNotificationsEnabled() ? android.view.View.VISIBLE : android.view.View.GONE);
        checkButton.setOnClickListener(v -> onBuyBoostClick(v));
    }

    private void initNoVipView(android.view.View view) {
        noVipTipView = view.findViewById(R.id.track_list_no_vip_tip);
        noVipButton = view.findViewById(R.id.track_list_no_vip_button);
        noVipButton.setText(noVipButtonId);
        noVipButton.setOnClickListener(v -> onVipClick(v));
    }

    private void initRecyclerView(android.view.View view) {
        refreshLayout = view.findViewById(R.id.record_layout);
        recyclerView = view.findViewById(R.id.record_list);
        // The two-column grid matches the halving in getItemWidth.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(SmartUtil.dp2px(6)));
        adapter = new TrackAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void refresh() {
        openServicePage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeChange(Vacant event) {
        // A badge change reloads the list only while it is empty. The null checks cover events
        // that arrive before the views exist.
        if (adapter != null && refreshLayout != null && adapter.getItemCount() == 0)
            refreshLayout.autoRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlockEvent(TitleHolder event) {
        // The event's title is compared with user ids, and only the first matching item is removed
        // before the loop stops.
        for (Iterator<SearchItem> iterator = items.iterator(); iterator.hasNext(); ) {
            SearchItem searchItem = iterator.next();
            if (null != searchItem.getUser() && searchItem.getUser().getId().equals(event.title)) {
                iterator.remove();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipStatusChanged(Shell event) {
        // needVip is recomputed from the current VIP status. Passing true rebinds every row so
        // avatars and click gating follow the new value, and the loaded item count is used for the
        // tip.
        needVip = membership && !UserProfileManager.getInstance().getUserInfo().isVip();
        refreshViews(true, items.size());
    }
}
