/*
 * Shows the users who liked one moment as a vertical list, each row with an avatar, nickname, an
 * age and location line, a verified badge and a follow toggle. newInstance stores the moment id in
 * the arguments, and onCreateView reads it back, builds the list, wires swipe-to-refresh and
 * starts the first load with the spinner shown. Each load posts to the moment/like_list endpoint
 * and turns the returned items into User objects in the shared likers list. It then redraws the
 * adapter, which reads that same list by position.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentLikerFragment extends Fragment {

    private SwipeRefreshLayout swipeLayout;
    private RecyclerView likerList;

    /**
     * Page number sent with the next request. It is reset to 1 on refresh and advanced by one
     * otherwise.
     */
    private int page = 1;
    private String momentId;
    private LikerAdapter adapter;

    /**
     * Backing list shared by the response callback and the adapter. Rows are stored in response
     * order, and each adapter position indexes straight into it.
     */
    private List<User> likers = new ArrayList<>();

    /**
     * A pull gesture always reloads from the first page rather than appending.
     */
    private void setupRefresh() {
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLikers(true);
            }
        });
    }

    private void initViews(View view) {
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.moment_liker_swipe_layout);
        likerList = (RecyclerView) view.findViewById(R.id.moment_liker_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        likerList.setLayoutManager(layoutManager);

        adapter = new LikerAdapter();
        likerList.setAdapter(adapter);
    }

    /**
     * Builds a request for 20 likers of the current moment. The callback captures isRefresh to
     * decide whether the old rows are dropped.
     */
    private void loadLikers(boolean isRefresh) {
        // For example, page 3 with isRefresh false becomes 4, and any page with isRefresh true
        // becomes 1.
        page = isRefresh ? 1 : (page + 1);

        RequestParams params = new RequestParams();
        params.put("per_page", 20);
        params.put("moment_id", momentId);
        params.put("page", page);

        ApiClient.getInstance().postWithoutContext("moment/like_list", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                JSONArray array = response.optJSONArray("items");
                // Old rows are cleared only when the refresh actually returned items, so an empty
                // or missing items array leaves the current list on screen.
                if (!AppHelper.isEmptyValue(array)) {
                    if (isRefresh) {
                        likers.clear();
                    }

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        User user = new User();
                        ProfileHelper.populateFromJson(user, object);
                        // Age and follow state are read here on top of what populateFromJson fills
                        // in. Any is_followed value above zero counts as followed.
                        user.setAge(object.optInt("age"));
                        user.setFollowed(object.optInt("is_followed") > 0);

                        likers.add(user);
                    }
                }
                // This runs whether or not items were present, so a successful response always
                // stops the spinner.
                adapter.notifyDataSetChanged();
                stopRefreshing();
            }

            @Override
            public void onError(JSONObject response) {
                // The error path also stops the spinner and leaves the list untouched.
                stopRefreshing();
                LogUtils.logError("MomentLiker", R.string.load_moment_liker_failed, response);
            }
        });
    }

    /**
     * The null check lets a network callback call this even when swipeLayout was never assigned.
     */
    private void stopRefreshing() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_blog_likers, container, false);
        // The key must match the one written by newInstance, which supplies the arguments this
        // line reads.
        momentId = getArguments().getString("_id");
        initViews(view);
        setupRefresh();

        // The spinner is shown by hand because calling loadLikers directly does not go through the
        // refresh listener.
        swipeLayout.setRefreshing(true);
        loadLikers(true);

        return view;
    }

    public static MomentLikerFragment newInstance(String momentId) {
        MomentLikerFragment fragment = new MomentLikerFragment();
        Bundle args = new Bundle();
        args.putString("_id", momentId);
        fragment.setArguments(args);
        return fragment;
    }

    private class LikerAdapter extends RecyclerView.Adapter<LikerViewHolder> {

        /**
         * Sends add when the user is not followed yet and delete when they are. The local flag is
         * flipped and the button restyled only after the server reports success, so a failed call
         * leaves both unchanged.
         */
        private void toggleFollow(User user, View followButton) {
            RequestParams params = new RequestParams();
            params.put("to", user.getId());
            params.put("type", user.isFollowed() ? "delete" : "add");
            ApiClient.getInstance().postWithContext(getActivity(), "follow/action", params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess2(JSONObject response) {
                    user.setFollowed(!user.isFollowed());
                    LogUtils.updateFollowButton(getActivity(), user.isFollowed(), followButton);
                }

                @Override
                public void onError(JSONObject response) {
                    LogUtils.logError("MomentLiker", R.string.follow_action_error, response);
                }
            });
        }

        /**
         * Builds the second line of a row. For example, age 28 with location Paris gives "28 yrs /
         * Paris", and age 28 with an empty location gives just "28 yrs".
         */
        private String buildProfileText(User user) {
            StringBuffer sb = new StringBuffer();
            sb.append(Integer.valueOf(user.getAge()).toString()).append(" yrs");
            String location = ProfileHelper.getFullLocation(user);
            if (!AppHelper.isEmptyValue(location)) {
                sb.append(" / ").append(location);
            }
            return sb.toString();
        }

        @Override
        public void onBindViewHolder(@NonNull LikerViewHolder holder, int position) {
            final User user = likers.get(position);
            ImageLoaderHelper.displayCircleOptional(getActivity(), ImageUrls.
                    getImageUrl(user.getHeadImage(), 1, user.getId()), holder.avatar, R.mipmap.pic_default, false);
            holder.nickname.setText(user.getNickname());
            holder.profile.setText(buildProfileText(user));
            holder.verifyBadge.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);
            LogUtils.updateFollowButton(getActivity(), user.isFollowed(), holder.followButton);
            // The current user's own row gets no follow button.
            holder.followButton.setVisibility(AppHelper.isCurrentUser(user.getId()) ? View.GONE : View.VISIBLE);
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's button is passed along so the callback restyles the button of
                    // the row that was clicked.
                    toggleFollow(user, holder.followButton);
                }
            });
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.openUserPanel((BaseActivity) getActivity(), user, 0);
                }
            });
        }

        @NonNull
        @Override
        public LikerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.l_blog_liker_item, parent, false);
            return new LikerViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return likers.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }
    }

    private class LikerViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nickname, profile;
        View verifyBadge, followButton;

        public LikerViewHolder(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.moment_liker_item_avatar);
            nickname = (TextView) itemView.findViewById(R.id.moment_liker_item_nickname);
            profile = (TextView) itemView.findViewById(R.id.moment_liker_item_profile);
            verifyBadge = itemView.findViewById(R.id.moment_liker_item_verify);
            followButton = itemView.findViewById(R.id.moment_liker_follow_button);
        }
    }
}
