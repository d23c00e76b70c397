/*
 * Shows a paged list of request records from a server endpoint named in the arguments, with
 * pull-to-refresh and load-more through SmartRefreshLayout. The arguments also give the
 * empty-state icon, text, button label and button action, plus a "params" bundle whose entries go
 * out with every page request. Its "type" entry decides whether rows show approve and reject
 * buttons or only a status word. Each page is parsed into Record objects in records, which backs
 * RequestAdapter. Approving or refusing posts to album/req and updates that row; approving also
 * adds the friend. A VIP change event reloads the list.
 */
package com.altavel.dating.bbw.wink.fragment;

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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.data.Shell;
import com.altavel.dating.bbw.wink.data.Vacant;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.model.Record;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.presentation.activity.UserInfoEditActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.SafeLinearLayoutManager;
import com.altavel.dating.bbw.wink.presentation.view.refreshlist.LoadResultHandler;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ClickThrottle;
import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.tool.ErrorUtils;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
public class RequestListFragment extends Fragment implements View.OnClickListener {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private TextView tryAgainButton;
    private LinearLayout noDataLayout;
    private TextView noDataReason;

    private RequestAdapter adapter;

    /**
     * Empty-state settings read from the arguments, with defaults for the icon and tip and 0 for
     * the button text and action.
     */
    private int noDataIconRes;
    private int noDataTipRes;
    private int noDataButtonTextRes;
    /**
     * 0 hides the try-again button; onClick launches profile editing for 1, finishes the activity
     * for 2 and reloads the list for any other value.
     */
    private int noDataAction;
    /**
     * Fixed at 9 in onCreateView and passed to AppHelper.clearBadge after each successful page.
     */
    private int fromType;

    private ImageView noDataIcon;

    /**
     * Shared by the paging handler, the adapter and handleRequest; its size is the adapter's item
     * count.
     */
    private ArrayList<Record> records = new ArrayList<>();

    private String service;
    /**
     * The 1-based page last asked for, moved back by one when a load-more returns nothing or
     * fails.
     */
    private int page;

    private int totalCount;

    /**
     * Taken from the "type" entry of the params bundle; onBindViewHolder compares it with "req".
     */
    private String type;

    /**
     * Reused for every page request: bundle entries are added once, and per_page and page are
     * overwritten on each load.
     */
    RequestParams params = new RequestParams();

    private boolean resumed = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_request_list, container, false);

        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        // Fixed here on each view creation, not read from the arguments.
        fromType = 9;

        if (getArguments() != null) {
            service = getArguments().getString("service");
            noDataIconRes = getArguments().getInt("no_data_icon", R.mipmap.no_match_icon);
            noDataTipRes = getArguments().getInt("no_data_tip", R.string.no_req);
            noDataButtonTextRes = getArguments().getInt("no_data_but_text", 0);
            noDataAction = getArguments().getInt("no_data_action", 0);

            Bundle paramBundle = getArguments().getBundle("params");
            // Every bundle value is sent as its toString form; the "type" value is also kept in
            // the type field.
            if (paramBundle != null && paramBundle.size() > 0) {
                for (String key : paramBundle.keySet()) {
                    if ("type".equals(key)) {
                        type = (String) paramBundle.get(key);
                    }
                    params.put(key, paramBundle.get(key).toString());
                }
            }
        }

        // initViews must run first, since setupRefresh and bindNoDataView use the views it finds,
        // and bindNoDataView's listener replaces the one initViews sets.
        initViews(view);
        setupRefresh();
        bindNoDataView(view);

        return view;
    }

    private void onRefresh(RefreshLayout refreshLayout) {
        loadRequests(true);
    }

    private void onLoadMore(RefreshLayout refreshLayout) {
        loadRequests(false);
    }

    private void triggerRefresh() {
        // autoRefresh makes the layout call the refresh listener, which leads to
        // loadRequests(true).
        refreshLayout.autoRefresh();
    }

    private void reload() {
        resetAndRefresh();
    }

    private void loadRequests(boolean refresh) {
        // From page 3, a load-more asks for page 4; a refresh always asks for page 1.
        page = refresh ? 1 : (page + 1);
        params.put("per_page", "20");
        params.put("page", Integer.valueOf(page).toString());
        LoadResultHandler handler = new LoadResultHandler(refreshLayout, refresh) {
            @Override
            public boolean hasNoMoreData(JSONObject result) {
                JSONArray jsonArray = result.optJSONArray("items");
                // Missing or empty "items" counts as the end of the data.
                return jsonArray == null || jsonArray.length() == 0;
            }

            @Override
            public void parseData(JSONObject result) {
                AppHelper.clearBadge(getActivity(), fromType, null);
                // optInt gives 0 when "count" is missing.
                totalCount = result.optInt("count");
                JSONArray jsonArray =  result.optJSONArray("items");

                // A refresh always clears the current records, so an empty or missing "items"
                // array leads to the empty state. A load-more only appends.
                if (refresh) {
                    records.clear();
                }
                if (!AppHelper.isEmptyValue(jsonArray)) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.optJSONObject(i);

                        // Empty entries are skipped, so the row count can be lower than the array
                        // length.
                        if (AppHelper.isEmptyValue(json)) {
                            continue;
                        }

                        User user = User.fromJSON(json);
                        user.setAddr(json.optString("addr"));
                        // Stored as read; onBindViewHolder multiplies it by 1000, treating it as
                        // seconds.
                        long time = json.optLong("add_time");

                        records.add(new Record(user, time));
                    }
                }

                // records is already updated when this returns early, so only the view steps are
                // skipped.
                if (recyclerView == null) {
                    return;
                }

                updateEmptyState();
                // For example, if page 4 comes back empty, page drops back to 3, so the next
                // load-more asks for page 4 again.
                boolean noMoreData = jsonArray == null || jsonArray.length() == 0;
                finishLoading(true, noMoreData, refresh);
                if (noMoreData && page > 1) {
                    page -= 1;
                }
            }

            @Override
            public void parseError(JSONObject error) {
                if (recyclerView == null) {
                    return;
                }

                // A failed request leaves records as they were and rolls the page back the same
                // way, except that page 1 stays 1.
                finishLoading(false, false, refresh);
                updateEmptyState();
                if (page > 1) {
                    page -= 1;
                }
                ErrorUtils.showError(error, R.string.network_error);
            }
        };

        // Every request goes to the endpoint from the "service" argument with the shared params.
        ApiClient.getInstance().postWithoutContext(service, params, handler);
    }

    public static RequestListFragment newInstance(Bundle bundle) {
        RequestListFragment fragment = new RequestListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void refreshItem(int position) {
        // Rebinds only one row, used after approving or refusing a request.
        adapter.notifyItemChanged(position);
    }

    private void resetAndRefresh() {
        // Hiding the empty view and clearing rows before autoRefresh stops old rows or a stale
        // empty state from showing while the reload runs.
        noDataLayout.setVisibility(View.GONE);
        records.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.autoRefresh();
    }

    private void updateEmptyState() {
        // Read from the adapter, so it reflects records as parseData just left them.
        boolean hasItems = adapter.getItemCount() > 0;
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    }

    private void finishLoading(boolean success, boolean noMoreData, boolean refresh) {
        if (refresh) {
            refreshLayout.finishRefresh(success);
            UserProfileManager.getInstance().getUserInfo().isVip();
        } else {
            // Non-VIP users cannot load further pages
            refreshLayout.finishLoadMore(100, success, noMoreData || !UserProfileManager.getInstance().getUserInfo().isVip());
        }
    }

    private class RequestAdapter extends RecyclerView.Adapter<RequestViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull final RequestViewHolder holder, final int position) {
            final Record record = records.get(position);
            final User user = record.getPeople();
            // Builds the avatar URL from the head image and user id, with size argument 1.
            String img_url = ImageUrls.getImageUrl(user.getHeadImage(), 1, user.getId());
            // Seconds to milliseconds: an add_time of 1500 becomes 1500000.
            String dt = DateTimeUtils.formatTimestamp(record.getTime() * 1000L);

            ImageLoaderHelper.displayPlain(getActivity(), img_url, holder.avatarView, 0, false);
            holder.nickView.setText(user.getNickname());
            // An addr from the response is shown when present; otherwise ProfileHelper builds the
            // location from the user.
            if (!AppHelper.isEmptyValue(user.getAddr())) {
                holder.ageGenderView.setText(user.getAge() + " / " + user.getAddr());
            } else {
                holder.ageGenderView.setText(user.getAge() + " / " + ProfileHelper.getFullLocation(user));
            }
            holder.timeView.setText(dt);
            // For "req" lists, status 1 shows the buttons and statuses 2 and 3 show Rejected or
            // Approved; any other status changes neither view.
            if (type.equals("req")) {
                switch (user.getReqStatus()) {
                    case 1: {
                        holder.buttonsFrame.setVisibility(View.VISIBLE);
                        holder.reqAnswerView.setVisibility(View.GONE);
                        break;
                    }
                    case 2: {
                        holder.buttonsFrame.setVisibility(View.GONE);
                        holder.reqAnswerView.setVisibility(View.VISIBLE);
                        holder.reqAnswerView.setText("Rejected");
                        break;
                    }
                    case 3: {
                        holder.buttonsFrame.setVisibility(View.GONE);
                        holder.reqAnswerView.setVisibility(View.VISIBLE);
                        holder.reqAnswerView.setText("Approved");
                        break;
                    }
                }
            } else {
                // Other lists never show buttons and only show the status word, including Pending
                // for status 1.
                holder.buttonsFrame.setVisibility(View.GONE);
                holder.reqAnswerView.setVisibility(View.VISIBLE);
                switch (user.getReqStatus()) {
                    case 1: {
                        holder.reqAnswerView.setText("Pending");
                        break;
                    }
                    case 2: {
                        holder.reqAnswerView.setText("Rejected");
                        break;
                    }
                    case 3: {
                        holder.reqAnswerView.setText("Approved");
                        break;
                    }
                }
            }

            // The listeners hold the record bound to this row; handleRequest looks its index up
            // again, so a stale position does not matter.
            holder.rejectButton.setOnClickListener((v) -> onRefuseClick(user, position, record, v));
            holder.approveButton.setOnClickListener((v) -> onApproveClick(user, position, record, v));
            holder.itemView.setOnClickListener((v) -> onItemClick(user, v));
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @NonNull
        @Override
        public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new RequestViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.private_req_item,null));
        }

        private void onRefuseClick(User user, int position, Record record, View view) {
            // A tap is ignored when ClickThrottle.isDebounced() returns true.
            if (ClickThrottle.isDebounced()) {
                return;
            }

            handleRequest(user.getNickname(), user.getHeadImage(), user.getId(), user.getGender(), "refuse", position, record);
        }

        private void onApproveClick(User user, int position, Record record, View view) {
            if (ClickThrottle.isDebounced()) {
                return;
            }

            handleRequest(user.getNickname(), user.getHeadImage(), user.getId(), user.getGender(), "approve", position, record);
        }

        private void onItemClick(User user, View v) {
            try {
                // Any exception from opening the user panel is logged instead of reaching the
                // caller.
                AppHelper.openUserPanel((BaseActivity) getActivity(), user, 0);
            } catch (Exception e) {
                Log.e("RecordList", "Open user details error", e);
            }
        }
    }

    private static class RequestViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;

        ImageView avatarView;

        TextView nickView;

        TextView ageGenderView;

        TextView reqAnswerView;

        TextView rejectButton;

        TextView approveButton;

        RelativeLayout buttonsFrame;

        public RequestViewHolder(@NonNull View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.item_time);

            avatarView = itemView.findViewById(R.id.item_avatar);

            nickView = itemView.findViewById(R.id.item_nick);

            ageGenderView = itemView.findViewById(R.id.item_age_gender);

            reqAnswerView = itemView.findViewById(R.id.req_answer);

            rejectButton = itemView.findViewById(R.id.reject);
            approveButton = itemView.findViewById(R.id.approve);
            buttonsFrame = itemView.findViewById(R.id.btn_show);
        }
    }

    private void handleRequest(final String nickname, final String headImage,
                               final String user_id, final int user_gender,
                               final String action, final int position,
                               final Record record) {

        // Built from the row's user before the request, so addFriend can save it when approval
        // succeeds.
        final Friend friend = new Friend(user_id, nickname, headImage, user_gender);
        RequestParams params = new RequestParams();
        params.put("request_id", user_id);
        params.put("action", action);
        ApiClient.getInstance().postWithoutContext("album/req", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                // Refuse sets request status 2, deal status 3 and updates stored chat messages;
                // approve sets request status 3, deal status 2 and calls addFriend.
                if (action.equals("refuse")) {
                    record.getPeople().setReqStatus(2);
                    friend.setDeal_status(3);
                    BBWinkApp.getChatDatabase().updateMessageDealStatusByType(friend.getId(), String.valueOf(4), 3);
                } else {
                    record.getPeople().setReqStatus(3);
                    friend.setDeal_status(2);
                    addFriend(friend);
                }
                // A refresh may have moved or replaced the record, so its current index is looked
                // up; the updated record is put there and refreshItem rebinds just that row.
                int index = records.indexOf(record);
                if (index >= 0) {
                    records.set(index, record);
                    refreshItem(index);
                }
            }

            @Override
            public void onError(JSONObject error) {
                // On error the row is left unchanged and only a toast is shown.
                ToastUtils.show("failed");
            }
        });
    }

    private static void addFriend(final Friend friend) {
        RequestParams params = new RequestParams();
        params.put("friend_id", friend.getId());
        // The date sent is the current time, formatted with DateTimeUtils.dateTimeFormat.
        params.put("date", DateUtils.format(new Date(), DateTimeUtils.dateTimeFormat));
        ApiClient.getInstance().postWithoutContext("base/add_friend", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                // optInt gives 0 when is_limit is missing, so only an explicit 1 skips saving the
                // friend and sending the chat message.
                int is_limit = response.optInt("is_limit");
                if (is_limit != 1) {
                    BBWinkApp.getChatDatabase().saveFriend(friend);
                    AppHelper.sendChatMessage(friend, "5", 5, new HashMap<>(), 1);
                }
            }

            @Override
            public void onError(JSONObject response) {
                ErrorUtils.showError(response, R.string.network_error);
            }
        });
    }

    private void openEditProfile(View view) {
        // The button opens profile editing when its label resource is the edit-profile string,
        // and otherwise falls back to onClick. Because bindNoDataView sets this listener after
        // the one from initViews, it replaces that earlier listener.
        if (noDataButtonTextRes == R.string.edit_profile) {
            ((BaseActivity)getActivity()).launchActivity(getActivity(), UserInfoEditActivity.class);
        } else {
            onClick(view);
        }
    }

    private void bindNoDataView(View view) {
        noDataIcon.setImageResource(noDataIconRes);
        noDataReason.setText(noDataTipRes);
        // The button shows only when an action is set, and its label changes only when a text
        // resource is given.
        tryAgainButton.setVisibility(noDataAction == 0 ? View.GONE : View.VISIBLE);
        if (noDataButtonTextRes != 0) {
            tryAgainButton.setText(noDataButtonTextRes);
        }

        // This listener replaces the one initViews set; openEditProfile still reaches onClick for
        // other labels.
        tryAgainButton.setOnClickListener((v) -> openEditProfile(v));
    }

    private void setupRefresh() {
        refreshLayout.setOnRefreshListener((l) -> onRefresh(l));
        refreshLayout.setOnLoadMoreListener((l) -> onLoadMore(l));
        // The first load starts 150 ms later through autoRefresh, after the view has been posted.
        refreshLayout.postDelayed(() -> triggerRefresh(), 150L);
    }

    private void initViews(View view) {
        refreshLayout = view.findViewById(R.id.track_list_layout);
        recyclerView = view.findViewById(R.id.track_list);
        noDataLayout = view.findViewById(R.id.track_list_no_data);
        noDataReason = view.findViewById(R.id.track_list_no_data_reason);
        noDataIcon = view.findViewById(R.id.track_list_no_data_icon);

        tryAgainButton = view.findViewById(R.id.track_list_no_data_try_again);
        tryAgainButton.setOnClickListener(this);

        SafeLinearLayoutManager mLayoutManager = new SafeLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false,
                () -> { this.reload();});
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new RequestAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.track_list_no_data_try_again) {
            // Reached either directly or through openEditProfile when the button label is not the
            // edit-profile string.
            switch (noDataAction) {
                case 1: {
                    ((BaseActivity)getActivity()).launchActivity(getActivity(), UserInfoEditActivity.class);
                    break;
                }
                case 2: {
                    getActivity().finish();
                    break;
                }
                default: {
                    // Shows the list again before refreshing, so the empty view does not linger
                    // during the reload.
                    noDataLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    refreshLayout.autoRefresh();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the guarded registration in onCreateView, so a later onCreateView can register
        // again.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewBadge(Vacant ev) {
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipStatusChange(Shell ev) {
        // Reloads only when the user is now VIP, which also lets load-more go past the first page,
        // since finishLoading checks VIP.
        if (UserProfileManager.getInstance().getUserInfo().isVip()) {
            resetAndRefresh();
        }
    }
}
