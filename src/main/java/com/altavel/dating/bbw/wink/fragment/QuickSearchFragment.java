/*
 * Shows a two-column grid of search results for one filter (newbies, verified or last login),
 * fetched 20 at a time from the search/play endpoint and merged with the saved filter_preference
 * search filter. A delayed autoRefresh after the views are built starts the first load, and
 * pull-to-refresh reloads page 1. Load-more fetches the next page only for the newbies filter or
 * for VIP users; otherwise it shows an upgrade button. Parsed users go into the shared users list,
 * which both the adapter and the span lookup read by position, and for non-VIP users pages 2 to 4
 * also insert a full-width banner placeholder. EventBus events reload the grid when the saved
 * filter changes and hide the upgrade button once the user is VIP.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Shell;
import com.altavel.dating.bbw.wink.data.SubjectHolder;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.SearchFilter;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.SpacingItemDecoration;
import com.altavel.dating.bbw.wink.presentation.view.refreshlist.LoadResultHandler;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.libpag.PAGFile;
import org.libpag.PAGView;

public class QuickSearchFragment extends Fragment {
    /**
     * Banner layouts for placeholder cells, indexed by 3 plus the placeholder's negative gender.
     * So gender -3, -2 and -1 pick the chat, history and search banners.
     */
    private static int[] bannerLayouts = new int[]{
            R.layout.l_banner_chat, R.layout.l_banner_history, R.layout.l_banner_search
    };

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ResultAdapter adapter;
    private View noDataView;
    private View vipUpgradeButton;

    /**
     * Page of the last request. It is rolled back when a load fails, or succeeds with no data, so
     * the next load-more asks for the same page again.
     */
    private int   page    = 1;
    private List<User> users = new ArrayList<>();
    private String filterType;
    /**
     * Number of cells after the last parsed page. updateListView uses it as the start of the newly
     * inserted range, and zero forces a full redraw.
     */
    private int resultCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.l_quick_search_filter, container, false);
        // The guard avoids registering twice when the view is recreated. Unregistering in
        // onDestroyView ties the subscription to the view's lifetime, since both handlers touch
        // views.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Turns the numeric type argument into the filter_type string sent with every request.
        filterType = typeToFilterValue(getArguments().getInt("type"));
        initViews(view);
        initNoDataView(view);
        setListeners();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterChange(SubjectHolder subjectHolder) {
        // Only the filter_preference subject matters here, the same key loadResults uses to read
        // the saved filter, so a change to it reloads from page 1.
        if ("filter_preference".equals(subjectHolder.subject)) {
            triggerRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpgrade(Shell shell) {
        // The button is hidden only once the stored profile reports VIP. Other Shell events leave
        // it as it is.
        if (UserProfileManager.getInstance().getUserInfo().isVip()) {
            if (vipUpgradeButton != null) {
                vipUpgradeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Non-VIP users outside the newbies filter get no further pages. The upgrade button is shown
     * and the load-more indicator is closed without a request, so page stays unchanged.
     */
    private void loadMore(RefreshLayout refreshLayout) {
        if ("newbies".equals(filterType) || UserProfileManager.getInstance().getUserInfo().isVip()) {
            loadResults(false);
        } else {
            vipUpgradeButton.setVisibility(View.VISIBLE);
            refreshLayout.finishLoadMore();
        }
    }

    private void initNoDataView(View view) {
        noDataView = view.findViewById(R.id.result_no_data);
        // The try-again button hides the empty view and runs a full refresh.
        view.findViewById(R.id.result_no_data_try_again).setOnClickListener(v -> retryLoad(v));

    }

    /**
     * Builds the paged request and a handler that parses either response shape into users. The
     * handler also keeps page and resultCount in step with what was actually loaded.
     */
    private void loadResults(boolean isRefresh) {
        page = isRefresh ? 1 : (page + 1);

        RequestParams params = new RequestParams();
        params.put("filter_type", filterType);
        params.put("type", 2);

        // Saved filter criteria are merged into the params when one exists. Without one, only
        // filter_type, type, page and per_page are sent.
        SearchFilter filter = UserProfileManager.getInstance().getSearchFilter("filter_preference");
        if(filter != null){
            filter.fillRequestParams(params);
        }

        params.put("page", page);
        Log.i("QuickSearchFilter", "current page: " + page);
        params.put("per_page", 20);

        LoadResultHandler resultHandler = new LoadResultHandler(refreshLayout, isRefresh) {
            @Override
            public boolean hasNoMoreData(JSONObject response) {
                // match may arrive as an object keyed by id or as an array. The response counts as
                // empty only when neither form has entries, so a missing match also means no more
                // data.
                JSONObject data = response.optJSONObject("match");
                JSONArray array  = response.optJSONArray("match");
                boolean tag = true;
                if(data != null && data.length() != 0 || array != null && array.length() != 0){
                    tag = false;
                }
                return tag;
            }

            @Override
            public void parseData(JSONObject response) {
                JSONObject userDataMap = response.optJSONObject("match");
                // On refresh the list and the inserted-range base are emptied before new cells are
                // added. So an empty refresh result leaves the grid empty and shows the no-data
                // view.
                if(isRefresh && users.size() > 0){
                    users.clear();
                    resultCount = 0;
                }
                // Object form: one placeholder is considered before this page's users, then each
                // value is parsed in the order the JSONObject yields its keys.
                if (userDataMap != null && userDataMap.length() > 0) {
                    addPlaceholderUser();
                    try {
                        Iterator<String> keys = userDataMap.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            User user = new User();
                            ProfileHelper.populateFromJson(user, userDataMap.getJSONObject(key));
                            user.setAge(ProfileHelper.calculateAge(user.getBirthday()));
                            user.setHot(userDataMap.getJSONObject(key).optInt("hot"));
                            // A user equal to one already listed is skipped, so overlapping pages
                            // don't produce duplicate cells.
                            if (!users.contains(user)) {
                                users.add(user);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error stops the loop at the failing entry; users parsed before
                        // it stay in the list.
                        Log.e("QuickSearchFilter", "parse result json error", e);
                    }
                }
                else{
                    // Array form: besides the common fields it also reads addr, distance and hot.
                    // addPlaceholderUser runs for each element, but a placeholder equal to one
                    // already listed is not added again.
                    JSONArray arrayUser_array = response.optJSONArray("match");
                    if(!AppHelper.isEmptyValue(arrayUser_array)){
                        if(isRefresh && users.size() > 0){
                            users.clear();
                            resultCount = 0;
                        }
                        for(int index = 0;index < arrayUser_array.length();index++){
                            addPlaceholderUser();
                            User user = new User();
                            ProfileHelper.populateFromJson(user, arrayUser_array.optJSONObject(index));
                            user.setAge(ProfileHelper.calculateAge(user.getBirthday()));
                            user.setAddr(arrayUser_array.optJSONObject(index).optString("addr"));
                            user.setDistance(arrayUser_array.optJSONObject(index).optDouble("distance"));
                            user.setHot(arrayUser_array.optJSONObject(index).optInt("hot"));
                            if (!users.contains(user)) {
                                users.add(user);
                            }
                        }
                    }
                }
                // updateListView runs before resultCount is updated, so it still sees the old size
                // and notifies only the appended cells. For example, 20 cells before and 41 after
                // gives an insert of 21 starting at index 20.
                updateListView(isRefresh);
                resultCount = users.size();
                // roll back page index
                if (hasNoMoreData(response) && page > 1) {
                    // For example, a load-more for page 3 that returns nothing sets page back to
                    // 2, so the next load-more requests 3 again.
                    page--;
                }
            }

            // Adds a banner cell for non-VIP users on pages 2, 3 and 4, where i = page - 5 gives
            // -3, -2 and -1, built with empty strings. The span and view-type lookups treat a user
            // with negative gender and an empty nickname as a banner. On page 1, on page 5 or
            // later, or for VIP users, nothing is added.
            private void addPlaceholderUser() {
                // add placeholder
                if (page > 1 && page < 5 && !UserProfileManager.getInstance().getUserInfo().isVip()) {
                    int i = page - 5;
                    User user = new User(Integer.valueOf(i).toString(), "", "", i);
                    if (!users.contains(user)) {
                        users.add(user);
                    }
                }
            }

            @Override
            public void parseError(JSONObject response) {
                // A failed page is undone so the next load-more retries it. Page 1 is never
                // lowered.
                if (page > 1) {
                    page--;
                }
                updateListView(isRefresh);
            }
        };
        ApiClient.getInstance().postWithoutContext("search/play", params, resultHandler);
    }

    private void triggerRefresh() {
        // autoRefresh fires the refresh listener, which ends in loadResults(true).
        refreshLayout.autoRefresh();
    }
    private void updateListView(boolean isRefresh) {
        // Appends use a range insert so existing cells are not rebound. Refreshes and a list that
        // was empty before use a full redraw. If an append added nothing, no notification is sent.
        if (resultCount != 0 && !isRefresh) {
            if (users.size() > resultCount) {
                adapter.notifyItemRangeInserted(resultCount, users.size() - resultCount);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
        // The empty view shows whenever the list holds no cells, placeholders included.
        noDataView.setVisibility(users.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Two columns share the screen width minus three 5dp gaps. For example, 1080px wide at 3x
     * density gives (1080 - 45) / 2 = 517.
     */
    private int computeItemWidth() {
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        return (width - AppHelper.convertDpToPx(getActivity(), 5.0F) * 3) / 2;
    }

    private void initViews(View view) {
        vipUpgradeButton = view.findViewById(R.id.result_vip_upgrade_btn);
        vipUpgradeButton.setOnClickListener(v -> openVipPage(v));

        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.quick_search_result_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.quick_search_list);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
        // Banner placeholders, recognised by negative gender and an empty nickname, span both
        // columns; real users take one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                User user = users.get(position);
                return user.getGender() < 0 && AppHelper.isEmptyValue(user.getNickname()) ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(SmartUtil.dp2px(6)));

        adapter = new ResultAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void retryLoad(View view) {
        noDataView.setVisibility(View.GONE);
        refreshLayout.autoRefresh();
    }

    private void openVipPage(View view) {
        ((BaseActivity)getActivity()).launchActivity(getActivity(), VipActivity.class);
    }

    private void onRefreshRequested(RefreshLayout refreshLayout) {
        loadResults(true);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(layout -> onRefreshRequested(layout));
        refreshLayout.setOnLoadMoreListener(layout -> loadMore(layout));
        // The first load starts 150 ms after the listeners are set, through the same refresh path
        // as a pull.
        refreshLayout.postDelayed(() -> triggerRefresh(), 150);
    }

    public static QuickSearchFragment newInstance(int type) {
        QuickSearchFragment fragment = new QuickSearchFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    private class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {

        /**
         * Only newbies results or VIP users open the profile. Everyone else is sent to the VIP
         * page instead.
         */
        private void onAvatarClick(User user, View view) {
            if ("newbies".equals(filterType) || UserProfileManager.getInstance().getUserInfo().isVip()) {
                AppHelper.openUserPanel((BaseActivity)getActivity(), user, 0);
            } else {
                ((BaseActivity)getActivity()).launchActivityWithTransition(getActivity(), VipActivity.class, 2);
            }
        }

        private void onVipClick(View view) {
            ((BaseActivity)getActivity()).launchActivity(getActivity(), VipActivity.class);
        }

        /**
         * Returns a layout resource id rather than a small index, and onCreateViewHolder inflates
         * that id directly. For example, a placeholder with gender -1 maps to bannerLayouts[2],
         * the search banner.
         */
        @Override
        public int getItemViewType(int position) {
            User user = users.get(position);
            return user.getGender() < 0 && AppHelper.isEmptyValue(user.getNickname()) ?
                    bannerLayouts[3 + user.getGender()] : R.layout.l_quick_search_result;
        }

        @Override
        public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
            // Banner cells skip all the binding below and only open the VIP page when tapped.
            if (getItemViewType(position) == R.layout.l_quick_search_result) {
                // compute item width
                int width = computeItemWidth();
                // The avatar is 5dp narrower than the cell and about 1.42 times the cell width
                // tall. For example, a 517px cell at 3x density gives 502 by 735 pixels, the cast
                // truncating 735.95.
                holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(width - AppHelper.convertDpToPx
                        (getActivity(), 5), (int) (width*1.4235)));

                User user = users.get(position);
                ImageLoaderHelper.displayFaded(getActivity(), ImageUrls.getImageUrl(user.getHeadImage(), 1,
                        user.getId()), holder.avatar, AppHelper.convertDpToPx(getActivity(), 10), R.mipmap.a1, false);
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAvatarClick(user, v);
                    }
                });
                // The badge counts public photos beyond the first. For example, 4 photos show "3",
                // and 0 or 1 photo hides the badge.
                if(user.getPublicPhotoList().size() - 1 > 0){
                    holder.picCountLayout.setVisibility(View.VISIBLE);
                    holder.picCountText.setText(""+(user.getPublicPhotoList().size() - 1));
                }else {
                    holder.picCountLayout.setVisibility(View.GONE);
                }

                // Any positive hot level shows the fire animation; zero or below hides it.
                if (user.getHot() > 0) {
                    holder.fireAnimation.setVisibility(View.VISIBLE);
                } else {
                    holder.fireAnimation.setVisibility(View.GONE);
                }

                // Hot levels 1, 2 and 3 load the small, middle and big animation files from the
                // app assets.
                switch (user.getHot()) {
                    case 1:
                        holder.fireAnimation.setFile(PAGFile.Load(getActivity().getAssets(), "small.pag"));
                        break;
                    case 2:
                        holder.fireAnimation.setFile(PAGFile.Load(getActivity().getAssets(), "middle.pag"));
                        break;
                    case 3:
                        holder.fireAnimation.setFile(PAGFile.Load(getActivity().getAssets(), "big.pag"));
                        break;
                }
                holder.fireAnimation.setRepeatCount(0);
                holder.fireAnimation.play();
                holder.profileInfo.setText(user.getNickname());
                holder.ageText.setText(user.getAge() + "");
                holder.vipBadge.setVisibility(user.isVip() ? View.VISIBLE : View.GONE);
                if (user.isVip()) {
                    AnimationDrawable vipIc = (AnimationDrawable) getActivity().getResources().getDrawable(R.drawable.vip_anim);
                    holder.vipBadge.setImageDrawable(vipIc);
                    vipIc.start();
                }
                holder.vipLayout.setBackgroundResource(user.isVip()?R.drawable.vip_kuang:getResources().getColor(R.color.trans));
                holder.verifyBadge.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);

                // Distances strictly between 0 and 200 are shown in km. Otherwise the server's
                // addr is shown, and if that is empty, the profile's full location.
                if(user.getDistance() > 0  && user.getDistance() < 200){
                    holder.location.setText(AppHelper.formatDistance(user.getDistance())+"km");
                }else {
                    if(!AppHelper.isEmptyValue(user.getAddr())){
                        holder.location.setText(user.getAddr());
                    }else {
                        holder.location.setText(ProfileHelper.getFullLocation(user));
                    }
                }
            } else {
                holder.itemView.setOnClickListener(v -> onVipClick(v));
            }
        }

        @NonNull
        @Override
        public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is the layout id returned by getItemViewType.
            View view = LayoutInflater.from(getActivity()).inflate(viewType, null);
            return new ResultViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are parsed from the user id string, so placeholder ids such as -3 give negative
            // values.
            return Long.valueOf(users.get(position).getId());
        }
    }

    /**
     * Any type other than 0, 1 or 2 maps to an empty filter string.
     */
    private String typeToFilterValue(int type) {
        switch (type) {
            case 0: return "newbies";
            case 1: return "verified";
            case 2: return "last_login";
        }

        return "";
    }

    /**
     * One holder class serves both result cells and banners; only result cells have these fields
     * bound.
     */
    private static class ResultViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView profileInfo, location, ageText;
        ImageView vipBadge, verifyBadge;
        LinearLayout vipLayout, picCountLayout;
        TextView picCountText;
        PAGView fireAnimation;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.quick_search_result_avatar);
            profileInfo = (TextView) itemView.findViewById(R.id.quick_search_result_profile_info);
            location = (TextView) itemView.findViewById(R.id.quick_search_result_location);

            vipBadge = (ImageView) itemView.findViewById(R.id.quick_search_result_vip);
            verifyBadge = (ImageView) itemView.findViewById(R.id.quick_search_result_verify);
            vipLayout = (LinearLayout) itemView.findViewById(R.id.vip_is);
            picCountLayout = (LinearLayout) itemView.findViewById(R.id.show_pic_nun);
            picCountText = (TextView) itemView.findViewById(R.id.pic_num);
            ageText = (TextView) itemView.findViewById(R.id.age);
            fireAnimation = (PAGView) itemView.findViewById(R.id.fire_anim);
        }
    }
}
