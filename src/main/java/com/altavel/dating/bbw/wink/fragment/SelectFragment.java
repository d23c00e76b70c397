/*
 * Shows a two-column grid of members fetched page by page from the "select/list" endpoint, with
 * pull-to-refresh, load-more and a bottom-sheet gender filter. Refreshes and load-mores both go
 * through loadMembers, whose response handler fills the shared users list. refreshMemberList then
 * turns the change into adapter notifications, using itemCount as the size before the change. A
 * boost button widens or narrows as the list scrolls and opens the boost purchase screen. A filter
 * result, a result for request code 2006 or a LabelHolder event on EventBus clears the list and
 * starts a fresh refresh.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.LabelHolder;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.BuyBoostActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.refreshlist.LoadResultHandler;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.DeleteOptionsCallback;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.PanelLayoutHolder;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.libpag.PAGFile;
import org.libpag.PAGView;

public class SelectFragment extends Fragment {
    /**
     * These three are looked up from the dialog each time showGenderFilter runs, so they stay null
     * until the first dialog; markSelected and markUnselected skip null views.
     */
    private TextView maleButton;
    private TextView femaleButton;
    private TextView allButton;
    /**
     * One-based number of the page last requested; loadMembers moves it before the request and
     * steps it back when a later page comes back empty or fails.
     */
    private int page = 1;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView memberList;
    private MemberAdapter adapter;
    /**
     * Size of users after the last successful parse; refreshMemberList uses it as the start of the
     * inserted range, so it must be updated only after that call.
     */
    private int itemCount;
    private List<User> users = new ArrayList<>();

    /**
     * 0 means all, 1 female and 2 male, as in updateGenderButtons; only values above 0 are sent to
     * the server.
     */
    private int genderFilter;

    /**
     * One animator from 0 to 1, shared by both directions; animateBoostPanel swaps its update
     * listener before each run.
     */
    private ValueAnimator widthAnimator = ValueAnimator.ofFloat(0f, 1f);
    /**
     * Direction of the last animation started, not a measure of the button's current width.
     */
    private boolean panelExpanded = false;
    private PAGView boostAnim;
    /**
     * Raw "is_boost" value from the last refresh that returned items; an empty value means no
     * boost entry for the current user is added.
     */
    private String boostType;
    private View boostButton;
    private View boostText;

    private void initMemberList(View root) {
        refreshLayout = (SmartRefreshLayout) root.findViewById(R.id.select_layout);
        memberList = (RecyclerView) root.findViewById(R.id.select_list);
        GridLayoutManager layoutManager =
                new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
        memberList.setLayoutManager(layoutManager);

        adapter = new MemberAdapter();
        memberList.setAdapter(adapter);

        // Small scrolls within 20 pixels either way leave the boost button alone; a larger dy
        // above 20 widens it and below -20 narrows it.
        memberList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy < -20) {
                    animateBoostPanel(false);
                } else if (dy > 20) {
                    animateBoostPanel(true);
                }
            }
        });
    }

    /**
     * initMemberList must have run first, since this uses refreshLayout. The delayed autoRefresh
     * fires the refresh listener, which loads page 1 about 150 ms after the views are built.
     */
    private void initRefresh() {
        refreshLayout.setOnRefreshListener(this::onRefreshed);
        refreshLayout.setOnLoadMoreListener(this::onLoadMore);
        refreshLayout.postDelayed(this::startAutoRefresh, 150L);
    }

    private void initViews(View root) {
        initMemberList(root);
        initBoostAnim(root);
        View filterView = root.findViewById(R.id.quickmatch_toolbar_filter);
        filterView.setOnClickListener(this::onFilterClick);
    }

    /**
     * Uses request code 2; onActivityResult here reacts only to code 2006.
     */
    private void openBoost(View view) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.launchActivityWithTransition(getActivity(), BuyBoostActivity.class, 2);
    }

    private void onRefreshed(RefreshLayout layout) {
        loadMembers(true);
    }

    private void onLoadMore(RefreshLayout layout) {
        loadMembers(false);
    }

    private void startAutoRefresh() {
        refreshLayout.autoRefresh();
    }

    private void onFilterClick(View view) {
        showGenderFilter();
    }

    /**
     * With expand true the width follows the animated fraction, otherwise its complement, between
     * 45 and 201 dp. For example, halfway through expanding gives 45 + 156 × 0.5 = 123 dp, and a
     * quarter into collapsing gives 45 + 156 × 0.75 = 162 dp.
     */
    private void updateBoostWidth(boolean expand, ValueAnimator animation) {
        float itemWidth = (float) animation.getAnimatedValue();
        if (!expand) {
            itemWidth = 1f - itemWidth;
        }

        ViewGroup.LayoutParams lp = boostButton.getLayoutParams();
        lp.width = AppHelper.dpToPx(45f + 156f * itemWidth);
        boostButton.setLayoutParams(lp);
    }

    private void loadMembers(boolean refresh) {
        // A refresh always restarts at page 1; a load-more from page 3 asks for page 4.
        page = (refresh) ? 1 : page + 1;

        // The VIP flag only decides the page size below.
        boolean loggedInUserPlus = UserProfileManager.getInstance().getUserInfo().isVip();

        RequestParams params = new RequestParams();
        if (genderFilter > 0) {
            params.put("gender", genderFilter);
        }
        params.put("page", page);
        Log.i("SelectFragment", "current page: " + page);

        int per_page = 20;
        // non-VIP users request one extra result on the first page
        if (refresh && !loggedInUserPlus) {
            ++per_page;
        }
        params.put("per_page", per_page);

        // The handler captures refresh, so each response is applied as the kind of load that
        // requested it.
        LoadResultHandler handler = new LoadResultHandler(refreshLayout, refresh) {
            @Override
            public boolean hasNoMoreData(JSONObject data) {
                // A missing or empty "items" array counts as the end of the data.
                JSONArray items = data.optJSONArray("items");
                return (items == null || items.length() == 0);
            }

            @Override
            public void parseData(JSONObject data) {

                JSONArray items = data.optJSONArray("items");
                // A refresh clears the list even when no items arrive. itemCount is zeroed with
                // the list, so refreshMemberList falls into the full-notify branch.
                if (refresh) {
                    users.clear();
                    itemCount = 0;
                }
                // Only a response with items touches the boost button or adds the boost entry; an
                // empty refresh leaves only the cleared list.
                if (!AppHelper.isEmptyValue(items)) {
                    if (refresh) {
                        UserInfo info = UserProfileManager.getInstance().getUserInfo();
                        // boost result
                        boostType = data.optString("is_boost");
                        if (UserProfileManager.getInstance().isNotificationsEnabled()) {
                            boostButton.setVisibility(View.VISIBLE);
                        }
                        // The current user's own card is added only if the filter matches their
                        // gender or is set to all. Because the list was just cleared, that card
                        // comes before every server item.
                        if(!AppHelper.isEmptyValue(boostType)) {
                            if (info.getGender() == genderFilter || genderFilter == 0) {
                                User boostUser = new User(info.getId(), info.getNickname(), info.getHeadImage(), info.getGender());
                                boostUser.setAge(ProfileHelper.calculateAge(info.getBirthday()));
                                boostUser.setVipStatus(info.getVipStatus());
                                boostUser.setVerifyStatus(info.getVerifyStatus());
                                boostUser.setCountry(info.getCountry());
                                boostUser.setCity(info.getCity());
                                boostUser.setBoostType(boostType);

                                // Duplicates are judged by User.equals, both for the boost card
                                // and for server items, so a member already shown is not added
                                // twice.
                                if (!users.contains(boostUser)) {
                                    users.add(boostUser);
                                }
                            }
                        }
                    }
                    for (int i = 0; i < items.length(); i++) {
                        User member = new User();
                        JSONObject item = items.optJSONObject(i);
                        ProfileHelper.populateFromJson(member, item);
                        member.setAge(item.optInt("age"));
                        member.setBoostType(item.optString("type"));
                        if (!users.contains(member)) {
                            users.add(member);
                        }
                    }
                }

                // Must come before itemCount is updated. For example, with 40 shown and 20 new
                // users, itemCount is still 40, so rows 40 to 59 are reported as inserted.
                refreshMemberList(refresh);
                itemCount = users.size();
                // An empty later page steps page back. If page 4 is empty it becomes 3, so the
                // next load-more asks for page 4 again.
                if (hasNoMoreData(data) && page > 1) {
                    --page;
                }
            }

            @Override
            public void parseError(JSONObject errorResponse) {
                // A failed load-more is undone in the same way; itemCount is not changed, so the
                // next successful parse still counts from the last good size.
                if (page > 1) {
                    --page;
                }
                refreshMemberList(refresh);
            }
        };
        ApiClient.getInstance().postWithoutContext("select/list", params, handler);
    }

    /**
     * Any value other than 0, 1 or 2 leaves all three highlights as they were.
     */
    private void updateGenderButtons() {
        switch (genderFilter) {
            case 0:// all
                markSelected(allButton);
                markUnselected(femaleButton);
                markUnselected(maleButton);
                break;
            case 1:// female
                markUnselected(allButton);
                markSelected(femaleButton);
                markUnselected(maleButton);
                break;
            case 2:// male
                markUnselected(allButton);
                markUnselected(femaleButton);
                markSelected(maleButton);
                break;
        }
    }

    private void markSelected(TextView view) {
        if (view != null) {
            view.setTextColor(Color.WHITE);
            view.setBackgroundResource(R.drawable.bg_main_color);
        }
    }

    private void markUnselected(TextView view) {
        if (view != null) {
            view.setTextColor(Color.parseColor("#676767"));
            view.setBackgroundResource(R.drawable.bg_white_f5c);
        }
    }

    /**
     * A refresh or an empty list gets a full redraw; otherwise only growth is reported, and no
     * change or a shrink sends no notification.
     */
    private void refreshMemberList(boolean refresh) {
        if (itemCount == 0 || refresh) {
            adapter.notifyDataSetChanged();
        } else {
            final int now = users.size();
            final int diff = now - itemCount;
            if (diff > 0) {
                adapter.notifyItemRangeInserted(itemCount, diff);
            }
        }
    }

    /**
     * Holds the views of one l_select_member row so binding does not search the layout each time.
     */
    private static class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView profileInfoView;
        TextView locationView;
        ImageView vipView;
        ImageView verifyView;
        View boostIconView;
        View frameView;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.quick_search_result_avatar);
            profileInfoView = (TextView) itemView.findViewById(R.id.quick_search_result_profile_info);
            locationView = (TextView) itemView.findViewById(R.id.quick_search_result_location);
            vipView = (ImageView) itemView.findViewById(R.id.quick_search_result_vip);
            verifyView = (ImageView) itemView.findViewById(R.id.quick_search_result_verify);
            boostIconView = itemView.findViewById(R.id.quick_search_boost_icon);
            frameView = itemView.findViewById(R.id.quick_search_main_frame);
        }
    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder> {
        private void onAvatarClick(User user, View view) {
            BaseActivity activity = (BaseActivity) getActivity();
            AppHelper.openUserPanel(activity, user, 0);
        }

        private void adjustProfileWidth(User user, MemberViewHolder holder, int itemWidth) {
            limitTextWidth(user, holder.profileInfoView, itemWidth);
        }

        /**
         * Narrows the view only if it is wider than the item width minus 71 dp, or minus 111 dp
         * for a VIP. At a density of 1 with a 500 px item, a non-VIP name is capped at 429 px; it
         * is never widened.
         */
        private void limitTextWidth(User user, View tv, int itemWidth) {
            int targetWidth = itemWidth;
            targetWidth -= AppHelper.convertDpToPx(getActivity(), (user.isVip() ? 40 : 0) + 71);
            if (tv.getWidth() > targetWidth) {
                ViewGroup.LayoutParams lp = tv.getLayoutParams();
                lp.width = targetWidth;
                tv.setLayoutParams(lp);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
            User user = users.get(position);
            // A user with an empty id is not bound at all.
            if (AppHelper.isEmptyValue(user.getId())) {
                return;
            }

            // Width comes from the screen, not the parent, and height is 1.2 times it, so a 500 px
            // item is 600 px tall.
            int itemWidth = getItemWidth();
            // item height is 1.2 times its width
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(itemWidth, (int) (itemWidth * 1.2));
            holder.itemView.setLayoutParams(llp);

            ImageLoaderHelper.displayFaded(getActivity(), ImageUrls.buildImageUrl(user.getHeadImage(), 1, user.getId(), true),
                    holder.avatarView, AppHelper.convertDpToPx(getActivity(), 10), R.drawable.empty_img, false);
            holder.avatarView.setOnClickListener(view -> onAvatarClick(user, view));

            holder.profileInfoView.setText(user.getNickname() + ", " + user.getAge());
            holder.vipView.setVisibility(user.isVip() ? View.VISIBLE : View.GONE);
            holder.verifyView.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);
            holder.locationView.setText(ProfileHelper.getFullLocation(user));
            // The boost icon shows only when the boost type is exactly "boost"; other values,
            // including an empty one, hide it.
            holder.boostIconView.setVisibility("boost".equals(user.getBoostType()) ? View.VISIBLE : View.GONE);
            // Posted so it runs after layout, when the text view's measured width is known.
            holder.profileInfoView.post(() -> adjustProfileWidth(user, holder, itemWidth));
            holder.frameView.setBackgroundResource(user.isVip() ? R.drawable.bg_select_vip
                    : R.drawable.bg_select_nor);
        }

        @NonNull
        @Override
        public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row's size comes from the layout params set in
            // onBindViewHolder.
            return new MemberViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.l_select_member, null));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    private void animateBoostPanel(boolean expand) {
        // True only when the requested direction differs from the last one, so a stream of scroll
        // events in one direction starts the animator once.
        if (expand ^ panelExpanded) {
            panelExpanded = !panelExpanded;
            // The old listener holds the previous direction, so removing it keeps a single
            // direction driving the width.
            widthAnimator.removeAllListeners();
            widthAnimator.removeAllUpdateListeners();
            widthAnimator.addUpdateListener(animation -> updateBoostWidth(expand, animation));
            widthAnimator.start();
        }
    }

    private int getItemWidth() {
        // 12 dp of gaps are removed before halving. If LogUtils.getScreenWidth gives 1080 px and
        // 12 dp is 36 px, each column is (1080 − 36) / 2 = 522 px.
        int gaps = AppHelper.dpToPx(3f * 4);// gaps
        return (LogUtils.getScreenWidth(getActivity()) - gaps) / 2;
    }

    private void initBoostAnim(View root) {
        // The 200 ms duration is set once here and applies to every later expand or collapse.
        widthAnimator.setDuration(200L);
        boostAnim = root.findViewById(R.id.select_boost_anim);
        // Loads the boost.pag animation from the app assets and starts it as soon as the views are
        // built.
        boostAnim.setFile(PAGFile.Load(getActivity().getAssets(), "boost.pag"));
        boostAnim.setRepeatCount(0);
        boostAnim.play();

        boostButton = root.findViewById(R.id.select_boost_btn);
        boostButton.setOnClickListener(this::openBoost);

        boostText = root.findViewById(R.id.select_boost_text);
    }

    /**
     * The gender options only change genderFilter and the highlights. Done clears the list and
     * refreshes with the new filter. Close only dismisses, yet a choice already made stays in
     * genderFilter and applies to the next load.
     */
    public void showGenderFilter() {
        BaseDialog dialog = new BaseDialog.BaseDialogBuilder(getActivity())
                .setCancelable(true).setContentHolder(new PanelLayoutHolder(R.layout.d_gender_filter))
                .setGravity(BaseDialog.DialogGravity.BOTTOM).setOnClickListener(new DeleteOptionsCallback() {
                    @Override
                    public void onOptionClick(BaseDialog holder, View view) {
                        switch (view.getId()) {
                            case R.id.select_gender_all:

                                genderFilter = 0;

                                updateGenderButtons();
                                break;
                            case R.id.select_gender_close:
                                holder.dismiss();
                                break;
                            case R.id.select_gender_female:

                                genderFilter = 1;

                                updateGenderButtons();
                                break;
                            case R.id.select_gender_filter_done:
                                holder.dismiss();
                                // Clearing and notifying first empties the grid at once, before
                                // the refresh listener calls loadMembers(true).
                                users.clear();
                                adapter.notifyDataSetChanged();
                                refreshLayout.autoRefresh();
                                break;
                            case R.id.select_gender_male:

                                genderFilter = 2;

                                updateGenderButtons();
                                break;
                        }
                    }
                }).create();

        // The buttons are looked up after create so the highlight below reflects the current
        // filter before the dialog appears.
        allButton = (TextView) dialog.findView(R.id.select_gender_all);
        femaleButton = (TextView) dialog.findView(R.id.select_gender_female);
        maleButton = (TextView) dialog.findView(R.id.select_gender_male);

        updateGenderButtons();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for code 2006 resets the filter to all and reloads from page 1.
        if (resultCode == Activity.RESULT_OK && requestCode == 2006) {
            genderFilter = 0;
            users.clear();
            adapter.notifyDataSetChanged();
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Any LabelHolder posted on the default EventBus reloads the list; the handler runs on the
     * main thread, so the adapter can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBoostDone(LabelHolder holder) {
        users.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.autoRefresh();
    }

    // -------------------- Fragment lifecycle --------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_select_members, container, false);
        // EventBus rejects a second registration of the same subscriber, so the check covers a
        // later onCreateView on the same fragment instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // initViews must run before initRefresh, because it sets refreshLayout and the adapter
        // that the refresh path uses.
        initViews(rootView);
        initRefresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so no events arrive while the fragment has
        // no views.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
