/*
 * Shows a paged feed of moments (Blog objects) in a RecyclerView inside a pull-to-refresh layout,
 * loading 20 per page from the server. listType picks the source: type 3 lists one user's moments
 * from "moment/user" by user id, and the other types post to "moment/list" with a filter that
 * setFilter can change. Responses are added to the shared blogs list, which the adapter reads
 * directly, and an empty Blog is added as a placeholder row when nothing is left to show.
 * previousCount holds the list size after the last update, so a load-more announces only the
 * appended rows. Deletes, results from the comment and post screens, and block events remove or
 * replace rows in place.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.TitleHolder;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.Blog;
import com.altavel.dating.bbw.wink.presentation.activity.BlogCommentActivity;
import com.altavel.dating.bbw.wink.presentation.activity.PostBlogActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.BlogView;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.refreshlist.LoadResultHandler;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentListFragment extends Fragment implements View.OnClickListener, BlogView.OnMomentActionListener,
        AdapterView.OnItemClickListener {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View createButton;

    /**
     * Server "type" value sent for lists other than type 3; set from listType in onCreateView and
     * changed by setFilter.
     */
    private String filter;
    private String userId;
    /**
     * Number of the last page asked for; it is raised before a load-more request and lowered again
     * when that page is empty or fails, so the next load-more asks for the same page.
     */
    private int page = 1;
    private MomentAdapter adapter;
    /**
     * Read from the "type" argument: 1 starts on "new" with follow controls, 2 starts on
     * "followed", 3 lists one user's moments.
     */
    private int listType;
    /**
     * Backing list for the adapter; each change here is followed by a matching notify call and,
     * except for plain replacements, a new previousCount.
     */
    private List<Blog> blogs = new ArrayList<>();
    /**
     * Size of blogs after the last change; updateList uses it as the start of the inserted range.
     */
    private int previousCount;


    /**
     * When the user swipes down to refresh the list.
     *
     * @param layout The layout that is pulling to refresh.
     */
    private void onRefresh(RefreshLayout layout) {
        // A refresh goes back to page 1 and replaces the rows.
        loadMoments(true);
    }

    /**
     * When the user swipes up to load more.
     *
     * @param layout The layout that is pulling to load more.
     */
    private void onLoadMore(RefreshLayout layout) {
        // Asks for the next page and appends its rows.
        loadMoments(false);
    }

    /**
     * Automatically refresh the list. Will make it appear to refresh normally, and
     * will trigger any on refresh listeners.
     */
    private void autoRefresh() {
        refreshLayout.autoRefresh();
    }

    private void onDeleteConfirmed(String momentId, int position, DialogInterface dialog, int which) {
        // Only the id and position are used; the dialog arguments are ignored.
        deleteMoment(momentId, position);
    }

    private void loadMoments(final boolean refresh){
        // The page is moved before the request, so after page 1 a load-more asks for page 2; the
        // callbacks undo the increment when that page brings nothing.
        if(refresh){
            page = 1;
        } else {
            page += 1;
        }
        RequestParams params = new RequestParams();
        Log.i("MomentList", "type = " + filter);
        params.put("per_page", 20);
        params.put("page", page);
        // A user's list is queried by user id alone; the filter is not sent.
        if (listType == 3)
            params.put("query_uid", userId);
        else {
            params.put("type", filter);
            // Nearby sends longitude as lx and latitude as ly when a location is known, and
            // otherwise only the type.
            if ("nearby".equals(filter)) {
                Location location = BBWinkApp.getLocationService().currentLocation();
                if (location != null) {
                    params.put("lx", location.getLongitude());
                    params.put("ly", location.getLatitude());
                }
            }
        }
        // The handler gets the refresh layout and the refresh flag; its overrides below fill blogs
        // from the response.
        ApiClient.getInstance().postWithoutContext(listType == 3 ? "moment/user" : "moment/list", params,
                new LoadResultHandler(refreshLayout, refresh) {
                    @Override
                    public boolean hasNoMoreData(JSONObject response) {
                        // A missing or empty "moments" array counts as the end of the data.
                        JSONArray array = response.optJSONArray("moments");
                        return array == null || array.length() == 0;
                    }

                    @Override
                    public void parseData(JSONObject response) {
                        JSONArray array = response.optJSONArray("moments");
                        // A refresh clears the old rows, so an empty refresh response shows the
                        // "no topic" view instead of the previous list.
                        if (refresh) {
                            blogs.clear();
                            previousCount = 0;
                        }
                        if (!AppHelper.isEmptyValue(array)) {
                            // The author object is read once per response and shared by all its
                            // moments.
                            JSONObject author = response.optJSONObject("author");
                            for (int idx = 0; idx < array.length(); idx++) {
                                JSONObject momentJson = array.optJSONObject(idx);
                                // a user's moments come with one shared author object
                                if (listType == 3) {
                                    try {
                                        momentJson.put("author", author);
                                    } catch (JSONException e) {
                                        Log.e("MomentList", "parse author failed", e);
                                    }
                                }
                                Blog moment = new Blog();
                                moment.initData(momentJson);
                                // Follow controls are shown only on list type 1.
                                moment.setFollowShow(listType == 1);
                                if (moment.isFollowed()) {
                                    UserProfileManager.getInstance().markPassed(moment.getSenderId());
                                }
                                blogs.add(moment);
                            }
                        }
                        // A placeholder is added only when the list is still empty after this
                        // page, for example after a refresh that returned nothing; an empty Blog
                        // is drawn as the "no topic" view.
                        if (blogs.size() == 0) {
                            addPlaceholder();
                        }
                        updateList(refresh);
                        // Recorded after notifying, so the next load-more inserts from here.
                        previousCount = blogs.size();
                        // Example: page 3 comes back empty, page drops to 2, and the next
                        // load-more asks for page 3 again.
                        if (hasNoMoreData(response) && page > 1) {
                            page--;
                        }
                    }

                    @Override
                    public void parseError(JSONObject response) {
                        // A failed request also rolls the page back, but never below 1.
                        if (page > 1) {
                            page--;
                        }
                        if (blogs.size() == 0) {
                            addPlaceholder();
                        }
                        updateList(refresh);
                    }
                });
    }

    /**
     * The list type is stored under "type" and read in onCreateView.
     */
    public static MomentListFragment newInstance(int listType) {
        MomentListFragment ret = new MomentListFragment();
        Bundle args = new Bundle();
        args.putInt("type", listType);
        ret.setArguments(args);
        return ret;
    }

    public static MomentListFragment newUserInstance(int listType, String uid) {
        MomentListFragment ret = newInstance(listType);
        // The user id joins the same argument bundle and is sent as query_uid for list type 3.
        ret.getArguments().putString("user_id", uid);
        return ret;
    }

    private void initViews(View root){
        refreshLayout = root.findViewById(R.id.moment_layout);
        recyclerView = root.findViewById(R.id.moment_list);
        createButton = root.findViewById(R.id.moment_create);
        createButton.setOnClickListener(this);
        // The adapter has no copy of its own; it reads blogs directly.
        adapter = new MomentAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void updateList(boolean refresh){
        // A refresh, or a list that had at most one row (possibly the placeholder), is redrawn
        // whole; otherwise only new rows are announced, e.g. previousCount 20 and 40 rows inserts
        // 20 rows from position 20, and no growth sends nothing.
        if(previousCount <= 1 || refresh) {
            adapter.notifyDataSetChanged();
        } else if(blogs.size() > previousCount){
            adapter.notifyItemRangeInserted(previousCount, blogs.size() - previousCount);
        }
    }

    private void addPlaceholder() {
        blogs.add(new Blog());
    }

    private void removeBlog(int position) {
        blogs.remove(position);
        // Rows below the removed one move up, so their range is rebound and each BlogView gets its
        // new index.
        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, blogs.size() - position);
        previousCount = blogs.size();
    }

    private void deleteMoment(final String momentId, final int position) {
        RequestParams params = new RequestParams();
        // The row is removed only after the server confirms the delete.
        params.put("moment_id", momentId);
        ApiClient.getInstance().postWithContext(getActivity(), "delete_moment", params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess2(JSONObject object) {
                // The list may have changed before the server answers, so the row is looked up
                // again by its moment id.
                for (int i = 0; i < blogs.size(); i++) {
                    if (AppHelper.objectsEqual(momentId, blogs.get(i).getMomentId())) {
                        removeBlog(i);
                        return;
                    }
                }
            }

            @Override
            public void onError(JSONObject object) {
            }
        });
    }

    private View createNoTopicView() {
        View noTopic = LayoutInflater.from(getActivity()).inflate(R.layout.l_no_topic, null);
        TextView info = noTopic.findViewById(R.id.no_topic_tip);
        info.setText(R.string.no_topic_here);
        return noTopic;
    }

    private void setupListeners() {
        refreshLayout.setOnRefreshListener(l -> onRefresh(l));
        refreshLayout.setOnLoadMoreListener(l -> onLoadMore(l));
        // The first load runs 150 ms after the view is created, through autoRefresh and so through
        // the refresh listener.
        refreshLayout.postDelayed(() -> autoRefresh(), 150);
    }

    public void openComments(Blog blog, int index) {
        // The row index travels with the moment so the comment screen's result can find the row
        // again under request code 6001.
        Intent commentIntent = new Intent(getActivity(), BlogCommentActivity.class);
        commentIntent.putExtra("moment_data", blog);
        commentIntent.putExtra("index", index);
        ((BaseActivity) getActivity()).launchIntentForResult(commentIntent, 6001, 1);
    }

    public void setFilter(String pluralTab) {
        // Tab labels map to server type values; an unknown label keeps the previous filter but
        // still refreshes.
        switch (pluralTab) {
            case "New":
                filter = "new";
                break;
            case "Men":
                filter = "male";
                break;
            case "Women":
                filter = "female";
                break;
            case "Nearby":
                filter = "nearby";
                break;
        }
        refreshLayout.autoRefresh();
    }

    @Override
    public void onDeleteMoment(String momentId, int index) {
        // Confirming deletes the moment; cancelling just closes the dialog.
        Dialogs.showConfirmDialog(getActivity(), getResources().getString(R.string.sure_delete_moment),
                (dialog, which) -> onDeleteConfirmed(momentId, index, dialog, which), (dialog, which) -> {
            dialog.dismiss();
        });
    }

    @Override
    public void onMomentClick(int position) {
        openComments(blogs.get(position), position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 6001:
                // From the comment screen, a "delete" action removes the row at the returned
                // index, and anything else replaces it with the returned moment; the index
                // defaults to 0.
                int index = data.getIntExtra("index", 0);
                if ("delete".equals(data.getStringExtra("action"))) {
                    blogs.remove(index);
                    adapter.notifyItemRemoved(index);
                    adapter.notifyItemRangeChanged(index, blogs.size() - index);
                    previousCount = blogs.size();
                } else {
                    Blog moment = (Blog) data.getSerializableExtra("moment_data");
                    blogs.set(index, moment);
                    adapter.notifyItemChanged(index);
                }
                break;
            // A successful post from the create screen reloads from page 1.
            case 6004:
                loadMoments(true);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlockEvent(TitleHolder holder) {
        Iterator<Blog> iterator = blogs.iterator();
        int position = 0;
        while (iterator.hasNext()) {
            Blog blog = iterator.next();
            if (AppHelper.objectsEqual(holder.title, blog.getSenderId())) {
                iterator.remove();
                adapter.notifyItemRemoved(position);
                adapter.notifyItemRangeChanged(position, blogs.size() - position);
            } else {
                position++;
            }
        }
        previousCount = blogs.size();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.moment_create:
                Intent intent = new Intent(getActivity(), PostBlogActivity.class);
                ((BaseActivity) getActivity()).launchIntentForResult(intent, 6004, 2);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.f_blog_list, container, false);
        // The guard avoids registering twice, which EventBus rejects, when the view is created
        // again before onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Bundle arg = getArguments();
        // Arguments must exist, as they do when the fragment is built by newInstance.
        listType = arg.getInt("type");
        userId = arg.getString("user_id", "");
        // Type 1 starts on "new", type 2 on "followed", and others get an empty filter, which type
        // 3 never sends.
        filter = listType == 1 ? "new" :
                (listType == 2 ? "followed" : "");
        initViews(root);
        setupListeners();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Placeholder rows have no moment id and are not opened.
        if (AppHelper.isEmptyValue(blogs.get(position).getMomentId()))
            return;
        openComments(blogs.get(position), position);
    }

    private static class MomentViewHolder extends RecyclerView.ViewHolder {

        MomentViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private class MomentAdapter extends RecyclerView.Adapter<MomentViewHolder> {

        public MomentAdapter() {
            super();
        }

        @NonNull
        @Override
        public MomentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0:
                    // View type 0 is the "no topic" placeholder, and type 1 is a BlogView, built
                    // in its type 3 variant for a user's list.
                    view = createNoTopicView();
                    break;
                case 1:
                    view =  listType == 3 ? new BlogView(getActivity(), 3)
                            : new BlogView(getActivity());
                    break;
            }
            return new MomentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MomentViewHolder momentViewHolder, int i) {
            Blog blog = blogs.get(i);
            // Placeholder rows are left unbound, since their view is the "no topic" layout.
            if (!AppHelper.isEmptyValue(blog.getMomentId())) {
                ((BlogView) momentViewHolder.itemView).setIndex(i);
                ((BlogView) momentViewHolder.itemView).setMoment(blog);
                ((BlogView) momentViewHolder.itemView).setCallBack(MomentListFragment.this);
            }
        }

        @Override
        public int getItemCount() {
            return blogs.size();
        }

        // an empty Blog stands for the "no topic" placeholder row
        @Override
        public int getItemViewType(int position) {
            Blog blog = blogs.get(position);
            // A row is the placeholder only when both its moment id and sender id are empty.
            return AppHelper.isEmptyValue(blog.getMomentId()) &&
                    AppHelper.isEmptyValue(blog.getSenderId()) ? 0 : 1;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions.
            return position;
        }
    }
}
