/*
 * Shows the comments on one moment in a pull-to-refresh list, and handles posting, replying and
 * deleting through ApiClient. onCreateView reads the moment id stored by newInstance, sets up the
 * list and starts the first load. Tapping a reply link stores the target's id and nick and inserts
 * a bold "@nick: " prefix through the host activity; postComment strips that prefix, sends the
 * text, puts a locally built copy at the top and clears the reply target. Long-pressing a row
 * opens a delete sheet that ends in deleteComment. The host activity is cast to
 * BlogCommentActivity and BaseActivity, so it must be both.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altavel.dating.bbw.wink.ActionCallback;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.BlogComment;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.presentation.activity.BlogCommentActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.BottomDialogBuilder;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.DeleteOptionsCallback;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.altavel.dating.bbw.wink.emoji.EmoticonUtils;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
public class BlogCommentFragment extends Fragment {

    /**
     * Read from the "_id" argument in onCreateView and sent as moment_id with every request.
     */
    private String momentId;

    private SwipeRefreshLayout swipeLayout;

    private RecyclerView commentList;


    /**
     * The adapter's backing list, shared by loading, posting and deleting; a LinkedList so
     * postComment can put new comments first with offerFirst.
     */
    private LinkedList<BlogComment> comments = new LinkedList<>();

    private CommentAdapter adapter;


    /**
     * Reply target, set by a reply-link tap and cleared only after a successful post, so a failed
     * post keeps it for the next try.
     */
    private String replyToId;
    private String replyToNick;

    /**
     * The position is the one read when the row was long-pressed; the comment is removed from
     * wherever it then sits only after the server confirms.
     */
    final void deleteComment(int position) {
        // position must still be a valid index when this runs, or get throws.
        final BlogComment comment = comments.get(position);
        if (AppHelper.isEmptyValue(comment))
            return;

        RequestParams params = new RequestParams();
        params.put("moment_id", momentId);
        params.put("comment_id", comment.getCommentId());
        Log.i("BlogComment", "moment_id" + momentId);
        Log.i("BlogComment", "comment_id" + comment.getCommentId());
        ApiClient.getInstance().postWithContext(getActivity(), "delete_comment", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject jsonObject) {
                // Looks the comment up again, so a list reloaded or prepended in between does not
                // change which row is removed.
                int index = comments.indexOf(comment);
                if (index >= 0) {
                    comments.remove(index);
                    adapter.notifyItemRemoved(index);
                }

                ((BlogCommentActivity) getActivity()).updateCommentCount(-1);
            }

            @Override
            public void onError(JSONObject jsonObject) {
                LogUtils.logError("BlogComment", R.string.delete_comment_failed, jsonObject);
            }
        });
    }


    class CommentLongClickListener implements View.OnLongClickListener {

        /**
         * Adapter position read at long-press time and handed unchanged to deleteComment if delete
         * is chosen.
         */
        final int position;

        CommentLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            BottomDialogBuilder.create(getActivity(), R.layout.p_delete_options, new DeleteOptionsListener(),
                    true).show();
            // Returns false, so the long press is not reported as consumed.
            return false;
        }

        class DeleteOptionsListener implements DeleteOptionsCallback {

            @Override
            public void onOptionClick(BaseDialog dialog, View v) {
                dialog.dismiss();
                // Any other option only closes the sheet.
                if (v.getId() == R.id.delete_options_delete) {
                    deleteComment(position);
                }
            }
        }
    }

    class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull CommentViewHolder holder, final int position) {
            final BlogComment comment = comments.get(position);
            // 2131231031: placeholder image resource
            ImageLoaderHelper.displayCircle(getActivity(), ImageUrls.buildImageUrl(comment.getSenderAvatar(), 1,
                    comment.getSenderId(), true), holder.avatarView, 2131231031);
            holder.nickView.setText(comment.getSenderNick());
            String text = comment.getContent();
            // replyAt holds the replied-to user's nick; the "reply at" label and the name show
            // only when it is non-empty.
            boolean hasReplyName = !AppHelper.isEmptyValue(comment.getReplyAt());
            holder.replyAtView.setVisibility(hasReplyName ? View.VISIBLE : View.GONE);
            holder.replyNameView.setVisibility(hasReplyName ? View.VISIBLE : View.GONE);
            if (hasReplyName)
                holder.replyNameView.setText(comment.getReplyAt() + ":");
            EmoticonUtils.setEmojiText(holder.contentView, text);
            // createTime is in seconds and the formatter takes milliseconds; the long literal
            // keeps the product in long arithmetic, so 1,700,000,000 becomes 1,700,000,000,000
            // without overflow.
            holder.timeView.setText(DateUtils.format(comment.getCreateTime() * 1000L, DateTimeUtils.timeFormat));
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String headImage = comment.getSenderAvatar();
                    // For the user's own comments the avatar comes from the current profile rather
                    // than the one stored with the comment.
                    if (AppHelper.isCurrentUser(comment.getSenderId())) {
                        headImage = UserProfileManager.getInstance().getUserInfo().getHeadImage();
                    }
                    User user = new User(comment.getSenderId(), comment.getSenderNick(), headImage, 0);
                    AppHelper.openUserPanel((BaseActivity) getActivity(), user, 0);
                }
            });
            // Users cannot reply to their own comments.
            holder.replyLinkView.setVisibility(AppHelper.isCurrentUser(comment.getSenderId()) ? View.GONE : View.VISIBLE);
            holder.replyLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For nick "Ann" this builds "@Ann: "; postComment later removes "@Ann:" and
                    // trims the leftover space.
                    String replyText = "@" + comment.getSenderNick() + ": ";
                    SpannableString spannable = new SpannableString(replyText);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, replyText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    ((BlogCommentActivity) getActivity()).insertReplyPrefix(spannable);
                    // The target is stored only here; the prefix in the input is just text, so
                    // removing it by hand still leaves the post marked as a reply.
                    replyToId = comment.getSenderId();
                    replyToNick = comment.getSenderNick();
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The position is read when the press happens, not taken from bind time,
                    // because rows shift after prepends and removals without being rebound.
                    // NO_POSITION means the row is being laid out or removed, so the press is
                    // ignored.
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION)
                        return false;
                    return new CommentLongClickListener(current).onLongClick(v);
                }
            });

        }

        @NonNull
        @Override
        public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.l_blog_comment_item, parent,
                    false);
            return new CommentViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public long getItemId(int position) {
            // The comment id is parsed as a long; a non-numeric id makes Long.valueOf throw
            // NumberFormatException.
            return Long.valueOf(comments.get(position).getCommentId());
        }
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;

        TextView nickView;

        TextView contentView;

        TextView timeView;


        View replyLinkView;

        TextView replyAtView;

        TextView replyNameView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.moment_comment_sender_headimg);
            nickView = itemView.findViewById(R.id.moment_comment_sender_nick);
            contentView = itemView.findViewById(R.id.moment_comment_text);
            timeView = itemView.findViewById(R.id.moment_comment_time);

            replyLinkView = itemView.findViewById(R.id.moment_comment_reply_link);
            replyAtView = itemView.findViewById(R.id.moment_comment_reply_at);
            replyNameView = itemView.findViewById(R.id.moment_comment_reply_name);
        }
    }

    private void setupRefresh() {
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComments(true);
            }
        });
    }

    private void initViews(View v) {
        swipeLayout = v.findViewById(R.id.moment_comment_swipe_layout);
        commentList = v.findViewById(R.id.moment_comment_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false);
        commentList.setLayoutManager(layoutManager);

        adapter = new CommentAdapter();
        commentList.setAdapter(adapter);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // The 600 ms animations apply to notifyItemRemoved after a delete; posting and reloading
        // use notifyDataSetChanged.
        animator.setAddDuration(600);
        animator.setRemoveDuration(600);
        commentList.setItemAnimator(animator);
    }

    private void loadComments(boolean isRefresh) {
        RequestParams params = new RequestParams();
        params.put("moment_id", momentId);
        // Only the first page of 30 comments is ever requested, so each load replaces the list
        // with that page.
        params.put("per_page", 30);
        params.put("page", 1);
        ApiClient.getInstance().request(null, 0, 0, "comment/list", "GET", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject jsonObject) {
                JSONArray items = jsonObject.optJSONArray("comments");
                // A missing or empty array keeps the current list on screen instead of clearing
                // it.
                if (!AppHelper.isEmptyValue(items)) {
                    comments.clear();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        BlogComment comment = new BlogComment();
                        comment.initData(item);
                        comments.add(comment);
                    }
                    adapter.notifyDataSetChanged();
                }
                // The spinner is stopped on both success and error, so a pull-to-refresh always
                // ends.
                stopRefreshing();
            }

            @Override
            public void onError(JSONObject jsonObject) {
                stopRefreshing();
                LogUtils.logError("BlogComment", R.string.load_moment_comment_failed, jsonObject);
            }
        });
    }

    public static BlogCommentFragment newInstance(String momentId) {
        BlogCommentFragment fragment = new BlogCommentFragment();
        Bundle args = new Bundle();
        args.putString("_id", momentId);
        fragment.setArguments(args);
        return fragment;
    }

    private void scrollToTop() {
        commentList.scrollToPosition(0);
    }

    private void stopRefreshing() {
        // swipeLayout is null until initViews has run.
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_blog_comment_list, container, false);
        momentId = getArguments().getString("_id");

        initViews(v);
        setupRefresh();
        // Setting refreshing here only shows the spinner; the first load is started directly
        // because this does not fire onRefresh.
        swipeLayout.setRefreshing(true);
        loadComments(true);
        return v;
    }

    public void postComment(final String commentText, final ActionCallback callback) {
        RequestParams params = new RequestParams();
        String content = commentText;
        // strip the "@nick:" reply prefix from the text
        if (!AppHelper.isEmptyValue(replyToNick))
            content = commentText.replace("@" + replyToNick + ":", "").trim();
        params.put("content", content);
        params.put("moment_id", momentId);
        if (!AppHelper.isEmptyValue(replyToId))
            params.put("at", replyToId);
        // Final copy of the text actually sent, so the local comment shows the same content as the
        // server received.
        final String sentContent = content;
        ApiClient.getInstance().postWithContext(getActivity(), "comment/post", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject jsonObject) {
                String commentId = jsonObject.optString("id");
                BlogComment comment = new BlogComment();
                comment.setCommentId(commentId);
                comment.setContent(sentContent);
                // Seconds since the epoch, the same unit the server uses for createTime, which
                // onBindViewHolder multiplies by 1000.
                comment.setCreateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000);
                comment.setSenderId(UserProfileManager.getInstance().getUserInfo().getId());
                comment.setSenderNick(UserProfileManager.getInstance().getUserInfo().getNickname());
                comment.setSenderAvatar(UserProfileManager.getInstance().getUserInfo().getHeadImage());
                // Read before the reply target is cleared below, so the new row shows the nick it
                // was sent to.
                comment.setReplyAt(replyToNick);
                comments.offerFirst(comment);
                // A full refresh, not notifyItemInserted, so the add animation set in initViews
                // does not play for the new row.
                adapter.notifyDataSetChanged();

                if (callback != null)
                    callback.onAction();

                // The new comment is at index 0, so scrolling to the top brings it into view.
                scrollToTop();
                // Cleared so the next post is not sent as a reply or stripped of a prefix.
                replyToId = "";
                replyToNick = "";
            }

            @Override
            public void onError(JSONObject jsonObject) {
                ((BaseActivity) getActivity()).showErrorResource("BlogComment", R.string.post_comment_error, jsonObject);
            }
        });
    }
}
