/*
 * Shows a paged list of replies to the user's moments, backed by the "moment/msg_list" endpoint,
 * with pull-to-refresh and load-more from SmartRefreshLayout. Shortly after the screen opens, an
 * automatic refresh loads page 1. Each later load-more asks for the next page of 15, and the page
 * counter steps back when a page comes back empty or fails. Opening the screen resets the
 * new-moment badge. The clear menu action asks the server to clear the list and then empties it
 * locally. Each row opens either the moment's comments or a reply page for the sender.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.model.Blog;
import com.altavel.dating.bbw.wink.model.ReplyComment;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.refreshlist.LoadResultHandler;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
public class CommentReplyActivity extends ToolbarActivity {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView replyList;
    /**
     * Page last requested from the server, starting at 1; loadMessages moves it before each
     * request and LoadResultHandler moves it back on empty pages or errors.
     */
    private int currentPage = 1;
    private ReplyAdapter replyAdapter;
    private List<ReplyComment> replies = new ArrayList<>();
    /**
     * Number of replies before the latest page was added; refreshListView uses it as the insertion
     * start.
     */
    private int lastListSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_my_comment_reply);
        initViews();
        bindRefresh();
        openMomentTab();
    }

    private void clearMessages() {
        RequestParams params = new RequestParams();
        // The local list is only emptied once the server reports success; on error the rows stay
        // and a message is shown.
        ApiClient.getInstance().postWithContext(this, "moment/clear_msg_list", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject jsonObject) {
                replies.clear();
                replyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(JSONObject jsonObject) {
                showErrorResource("MyCommentReply", R.string.clear_comment_list_failed, jsonObject);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_clear) {
            return super.onOptionsItemSelected(item);
        }

        clearMessages();
        return true;
    }

    private void bindRefresh() {
        refreshLayout.setOnRefreshListener(this::refreshFirstPage);
        refreshLayout.setOnLoadMoreListener(this::loadNextPage);
        // The 150 ms delay lets the layout attach first; autoRefresh then fires the refresh
        // listener, which loads page 1.
        refreshLayout.postDelayed(this::startAutoRefresh, 150);
    }

    private void initViews() {
        toolbarId = R.id.main_toolbar;
        menuResId = R.menu.m_empty;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.comments);

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.comment_reply_layout);
        replyList = (RecyclerView) findViewById(R.id.comment_reply_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        replyList.setLayoutManager(layoutManager);
        replyAdapter = new ReplyAdapter();
        replyList.setAdapter(replyAdapter);
    }

    private void refreshFirstPage(RefreshLayout refreshLayout) {
        loadMessages(true);
    }

    private void loadNextPage(RefreshLayout refreshLayout) {
        loadMessages(false);
    }

    private void startAutoRefresh() {
        refreshLayout.autoRefresh();
    }

    /**
     * Advances the page before building the request, so "page" always carries the page being
     * fetched.
     */
    private void loadMessages(boolean isFirstPage) {
        if (isFirstPage) {
            currentPage = 1;
        } else {
            currentPage++;
        }

        RequestParams params = new RequestParams();
        params.put("per_page", 15);
        params.put("page", currentPage);
        LoadResultHandler handler = new LoadResultHandler(refreshLayout, isFirstPage) {
            @Override
            public boolean hasNoMoreData(JSONObject jsonObject) {
                JSONArray msgList = jsonObject.optJSONArray("msg");
                return msgList == null || msgList.length() == 0;
            }

            @Override
            public void parseData(JSONObject jsonObject) {
                JSONArray msgList = jsonObject.optJSONArray("msg");
                if (!AppHelper.isEmptyValue(msgList)) {
                    // On a refresh, the old rows are dropped only when the new first page has
                    // entries.
                    if (isFirstPage) {
                        replies.clear();
                        lastListSize = 0;
                    }

                    for (int i = 0; i < msgList.length(); i++) {
                        JSONObject entity = msgList.optJSONObject(i);
                        ReplyComment replyComment = new ReplyComment();
                        replyComment.initData(entity);
                        replies.add(replyComment);
                    }
                    replyAdapter.notifyDataSetChanged();

                }
                // Must run before lastListSize is updated, because it uses the old size to find
                // where new rows begin.
                refreshListView(isFirstPage);
                lastListSize = replies.size();

                // an empty page does not advance the page counter
                if (hasNoMoreData(jsonObject) && currentPage > 1) {
                    currentPage--;
                }
            }

            @Override
            public void parseError(JSONObject jsonObject) {
                // A failed load-more is undone the same way, so the failed page is retried next
                // time; page 1 is never taken below 1.
                if (currentPage > 1) {
                    currentPage--;
                }
            }
        };
        ApiClient.getInstance().postWithoutContext("moment/msg_list", params, handler);
    }

    private void openMomentTab() {
        UserProfileManager.getInstance().getBadge().setNewMomentCount(0);
        // Clears the same badge whose count was just set to 0.
        AppHelper.clearBadge(this, 7, null);
    }

    private class ReplyAdapter extends RecyclerView.Adapter<ReplyViewHolder> {

        @NonNull
        @Override
        public ReplyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(CommentReplyActivity.this).inflate(R.layout.l_blog_reply_item, null);
            return new ReplyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ReplyViewHolder holder, int position) {
            ReplyComment comment = replies.get(position);
            holder.senderName.setText(comment.getSenderNick());
            // The server time is in seconds and is scaled to milliseconds for formatting.
            holder.createTime.setText(DateUtils.format(comment.getCreateTime() * 1000L, DateTimeUtils.monthDayTimeFormat));
            holder.commentContent.setText(comment.getContent());
            ImageLoaderHelper.displayCircleOptional(CommentReplyActivity.this, ImageUrls.getImageUrl(comment.getSenderAvatar(), 1, comment.getSenderId()), holder.avatar, 2131231031, false);
            // The moment belongs to the signed-in user, so its image URL and the "@" nickname line
            // use that user's id and nickname, not the sender's.
            ImageLoaderHelper.displayFaded(CommentReplyActivity.this, ImageUrls.getImageUrl(comment.getMainImage(), 6, UserProfileManager.getInstance().getUserInfo().getId()), holder.mainPhoto, 0, R.drawable.empty_img, false);
            holder.nickname.setText("@ " + UserProfileManager.getInstance().getUserInfo().getNickname());
            holder.momentContent.setText(comment.getMomentContent());
            // Listeners are set again on every bind so a recycled holder opens the comment now
            // shown, not an earlier one.
            holder.itemView.findViewById(R.id.user_moment_info_frame).setOnClickListener(view -> openCommentDetail(comment, view));
            holder.replyButton.setOnClickListener(view -> openReplyPage(comment, view));
        }

        private void openCommentDetail(ReplyComment comment, View view) {
            Intent intent = new Intent(CommentReplyActivity.this, BlogCommentActivity.class);
            // Only the moment id is filled in on a new Blog; the comment screen receives just that
            // id in the "moment_data" extra.
            Blog moment = new Blog();
            moment.setMomentId(comment.getMomentId());
            intent.putExtra("moment_data", moment);
            launchIntent(intent);
        }

        private void openReplyPage(ReplyComment comment, View view) {
            Intent intent = new Intent(CommentReplyActivity.this, BlogCommentReplyActivity.class);
            // Sends the sender's id as "at" so the reply is aimed at that person on that moment.
            intent.putExtra("at", comment.getSenderId());
            intent.putExtra("moment_id", comment.getMomentId());
            launchIntent(intent);
        }

        @Override
        public int getItemCount() {
            return replies.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    private static class ReplyViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar, vipIcon, verifyIcon, mainPhoto;
        TextView senderName, createTime, momentContent, nickname, commentContent;
        View replyButton;

        public ReplyViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.moment_sender_avatar);
            senderName = (TextView) itemView.findViewById(R.id.moment_sender_name);
            commentContent = (TextView) itemView.findViewById(R.id.moment_comment_content);

            vipIcon = (ImageView) itemView.findViewById(R.id.moment_sender_vip);
            verifyIcon = (ImageView) itemView.findViewById(R.id.moment_sender_verify);

            mainPhoto = (ImageView) itemView.findViewById(R.id.user_moment_main_photo);
            momentContent = (TextView) itemView.findViewById(R.id.user_moment_content);
            nickname = (TextView) itemView.findViewById(R.id.user_moment_nickname);
            createTime = (TextView) itemView.findViewById(R.id.moment_create_time);

            replyButton = itemView.findViewById(R.id.reply_button);
        }
    }

    /**
     * A first page, or a list that was empty before, gets a full redraw; otherwise only the new
     * tail is announced. Example: with 15 rows before and 30 after, it notifies 15 items inserted
     * at position 15. If the size did not grow, nothing is announced.
     */
    private void refreshListView(boolean isFirstPage) {
        if (lastListSize == 0 || isFirstPage) {
            replyAdapter.notifyDataSetChanged();
        } else {
            int currentDataKeys = replies.size();
            if (currentDataKeys > lastListSize) {
                replyAdapter.notifyItemRangeInserted(lastListSize, currentDataKeys - lastListSize);
            }
        }
    }
}
