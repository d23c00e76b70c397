/*
 * Shows one moment (a Blog) together with tabs for its comments and its likers, plus an emoji
 * keyboard for writing comments. The activity is opened with either a serialized Blog under
 * "moment_data" or only a "moment_id". In the id-only case, the details are fetched from
 * "moment/detail". switchFragment adds each tab's fragment the first time it is shown and hides
 * the other one after that. The send button passes text to BlogCommentFragment.postComment, and a
 * successful post increases the comment count shown on the tab. On leaving, the blog and its list
 * index are returned to the caller. A successful delete returns the index with action "delete"
 * instead.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.ActionCallback;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.emoji.EmoticonSpanFilter;
import com.altavel.dating.bbw.wink.emoji.EmoticonUtils;
import com.altavel.dating.bbw.wink.fragment.BlogCommentFragment;
import com.altavel.dating.bbw.wink.fragment.MomentLikerFragment;
import com.altavel.dating.bbw.wink.model.Blog;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.BlogView;
import com.altavel.dating.bbw.wink.presentation.view.EmojiKeyboard;
import com.altavel.dating.bbw.wink.presentation.view.dialog.BottomDialogBuilder;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.DeleteOptionsCallback;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import sj.keyboard.widget.EmoticonsEditText;
import sj.keyboard.widget.FuncLayout;

import com.altavel.dating.bbw.wink.tool.KeyboardUtils;
public class BlogCommentActivity extends ToolbarActivity implements View.OnClickListener,
        BlogView.OnLikeActionListener, FuncLayout.OnFuncKeyBoardListener, TextWatcher {

    private BlogCommentFragment commentFragment;
    private MomentLikerFragment likeFragment;

    private TextView commentTab;
    private TextView likeTab;

    private TextView sendButton;

    private BlogView blogView;
    private EmojiKeyboard emojiKeyboard;

    /**
     * Replaced in onCreate by the object from the intent, or by an id-only Blog. The back result
     * sends this object, and updateCommentCount changes it.
     */
    private Blog blog = new Blog();
    /**
     * The position of this moment in the caller's list. It is sent back unchanged so the caller
     * can find the entry to update or remove.
     */
    private int listIndex;

    private String momentId;

    private void initEmojiKeyboard() {
        emojiKeyboard = findViewById(R.id.moment_comment_emoji_bar);

        emojiKeyboard.getEtChat().addEmoticonFilter(new EmoticonSpanFilter());
        emojiKeyboard.getBtnSend().setOnClickListener(this);

        emojiKeyboard.setAdapter(EmoticonUtils.getPageSetAdapter(this,
                EmoticonUtils.createEmoticonClickListener(emojiKeyboard.getEtChat())));

        emojiKeyboard.addOnFuncKeyBoardListener(this);

        emojiKeyboard.getEtChat().addTextChangedListener(this);
    }

    private void initViews() {
        blogView = findViewById(R.id.moment_comment_moment_detail);
        blogView.setMoment(blog);
        blogView.setOnLikeActionListener(this);

        commentTab = findViewById(R.id.moment_comment_tab_comments);
        commentTab.setText(getResources().getString(R.string.comments_num, blog.getCommentCount()));
        commentTab.setOnClickListener(this);

        likeTab = findViewById(R.id.moment_comment_tab_likes);
        likeTab.setText(getResources().getString(R.string.likes_num, blog.getLikeCount()));
        likeTab.setOnClickListener(this);

        sendButton = findViewById(R.id.message_send_button);
        sendButton.setOnClickListener(this);
    }

    /**
     * The fetched moment replaces the blog field. It updates the header view, both tab counts,
     * the title and the menu, which now knows the moment's author.
     */
    private void loadMoment(String momentId) {
        RequestParams params = new RequestParams();
        params.put("moment_id", momentId);
        ApiClient.getInstance().postWithoutContext("moment/detail", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                blog = new Blog();
                blog.initData(response.optJSONObject("moment"));
                blogView.setMoment(blog);
                commentTab.setText(getResources().getString(R.string.comments_num, blog.getCommentCount()));
                likeTab.setText(getResources().getString(R.string.likes_num, blog.getLikeCount()));
                setTitleView(blog.getSenderNick());
                menuResId = UserProfileManager.getInstance().getUserInfo().getId().equals(blog.getSenderId())
                        ? R.menu.m_delete : R.menu.m_more;
                invalidateOptionsMenu();
            }

            @Override
            public void onError(JSONObject response) {
                showErrorResource("BlogComment", R.string.load_moment_failed, response);
            }
        });
    }

    private void deleteMoment() {
        RequestParams params = new RequestParams();
        params.put("moment_id", blog.getMomentId());
        // Sends the calling activity together with the request, unlike loadMoment. On success, the
        // caller receives the list index and action "delete", then this screen closes.
        ApiClient.getInstance().postWithContext(this, "delete_moment", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                Intent data = new Intent();
                data.putExtra("index", listIndex);
                data.putExtra("action", "delete");
                setResult(RESULT_OK, data);
                finishActivity();
            }

            @Override
            public void onError(JSONObject response) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_blog_comment);

        Intent intent = getIntent();
        // The Blog arrives serialized under "moment_data". When that extra is absent or empty, the
        // "moment_id" extra is used to build a Blog that holds only the id.
        blog = (Blog) intent.getSerializableExtra("moment_data");
        listIndex = intent.getIntExtra("index", 0);

        if (AppHelper.isEmptyValue(blog)) {
            momentId = intent.getStringExtra("moment_id");
            if (AppHelper.isEmptyValue(momentId)) {
                finishActivity();
            }
            blog = new Blog();
            blog.setMomentId(momentId);
        } else {
            momentId = blog.getMomentId();
        }

        // The moment's author gets the delete menu, and everyone else gets the more menu with
        // block and report options. This must be set before the toolbar is initialised from
        // menuResId.
        if (UserProfileManager.getInstance().getUserInfo().getId().equals(blog.getSenderId())) {
            menuResId = R.menu.m_delete;
        } else {
            menuResId = R.menu.m_more;
        }
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitle(blog.getSenderNick());

        // Both fragments are created up front for the same moment id. switchFragment then adds or
        // shows them.
        commentFragment = BlogCommentFragment.newInstance(blog.getMomentId());
        likeFragment = MomentLikerFragment.newInstance(blog.getMomentId());

        initViews();
        initEmojiKeyboard();

        // Opened by id only: fetch the moment details from the server
        if (AppHelper.isEmptyValue(blog.getSenderId())) {
            loadMoment(momentId);
        }

        // The comments tab is shown first, with the likes fragment as the one to hide.
        switchFragment(commentFragment, likeFragment);
    }

    private void switchFragment(Fragment target, Fragment relatived) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds a fragment the first time it is shown and only shows it after that, so each tab
        // keeps its state while switching. The other fragment is hidden only once it has been
        // added.
        if (!fm.getFragments().contains(target)) {
            transaction.add(R.id.moment_comment_content, target);
        } else {
            transaction.show(target);
        }
        if (relatived != null && fm.getFragments().contains(relatived)) {
            transaction.hide(relatived);
        }
        transaction.commit();

        // The comment input bar is visible only while the comments fragment is shown.
        emojiKeyboard.setBottomWidgetVisible(target instanceof BlogCommentFragment);
    }

    @Override
    protected void onBeforeBack() {
        // Runs before leaving, so the caller gets the possibly updated blog, including its comment
        // count, together with its index.
        Intent data = new Intent();
        data.putExtra("moment_data", blog);
        data.putExtra("index", listIndex);
        setResult(RESULT_OK, data);
    }

    /**
     * Adds delta to the stored count and redraws the comments tab label. The send path calls it
     * with 1 after a successful post.
     */
    public void updateCommentCount(int delta) {
        blog.setCommentCount(blog.getCommentCount() + delta);
        commentTab.setText(getResources().getString(R.string.comments_num, blog.getCommentCount()));
    }

    public void insertReplyPrefix(SpannableString ss) {
        final EmoticonsEditText editText = emojiKeyboard.getEtChat();
        // Inserts the "@nick: " reply prefix at the start of the text, not at the cursor.
        editText.getText().insert(0, ss);
        if (!editText.isFocused()) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            // If the field has no focus, it is made focusable. After 200 ms it gets focus, the
            // cursor moves to the end and the keyboard opens.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                    editText.setSelection(editText.getText().length());
                    KeyboardUtils.show(BlogCommentActivity.this, emojiKeyboard.getEtChat());
                }
            }, 200);
        }
    }

    @Override
    public void OnFuncClose() {

    }

    @Override
    public void OnFuncPop(int height) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The send button is grey while the input is empty and uses the main colour once it has
        // text.
        if (AppHelper.isEmptyValue(s.toString())) {
            sendButton.setTextColor(getResources().getColor(R.color.gray_bfbfbf));
        } else {
            sendButton.setTextColor(getResources().getColor(R.color.main_color));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_send_button:
                // Empty input sends nothing. After a successful post, the count increases by one,
                // the input is cleared, the keyboard hides and an open emoji panel is reset.
                if (!AppHelper.isEmptyValue(emojiKeyboard.getEtChat().getEditableText().toString())) {
                    if (commentFragment != null) {
                        commentFragment.postComment(emojiKeyboard.getEtChat().getText().toString(), new ActionCallback() {
                            @Override
                            public void onAction() {
                                updateCommentCount(1);
                                emojiKeyboard.getEtChat().setText("");
                                KeyboardUtils.hide(BlogCommentActivity.this);
                                if (emojiKeyboard.isShown()) {
                                    emojiKeyboard.reset();
                                }
                            }
                        });
                    }
                }
                break;
            case R.id.moment_comment_tab_comments:
                commentTab.setTextColor(getResources().getColor(R.color.black_333333));
                likeTab.setTextColor(Color.parseColor("#909090"));
                findViewById(R.id.moment_comment_tab_comments_indicator).setVisibility(View.VISIBLE);
                findViewById(R.id.moment_comment_tab_likes_indicator).setVisibility(View.GONE);
                switchFragment(commentFragment, likeFragment);
                emojiKeyboard.setBottomWidgetVisible(true);
                break;
            case R.id.moment_comment_tab_likes:
                likeTab.setTextColor(getResources().getColor(R.color.black_333333));
                commentTab.setTextColor(Color.parseColor("#909090"));
                findViewById(R.id.moment_comment_tab_comments_indicator).setVisibility(View.GONE);
                findViewById(R.id.moment_comment_tab_likes_indicator).setVisibility(View.VISIBLE);
                switchFragment(likeFragment, commentFragment);
                emojiKeyboard.setBottomWidgetVisible(false);
                break;
            // Reached through the more-options sheet, whose callback passes the clicked view to
            // onClick.
            case R.id.report_options_block:
                AppHelper.blockUser(this, blog.getSenderId(), blog.getSenderNick());
                break;
            case R.id.report_options_report:
                AppHelper.openReport(this, blog.getSenderId());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Deleting needs confirmation. The negative button does nothing, so the moment
                // stays.
                Dialogs.showConfirmDialog(this, getResources().getString(R.string.sure_delete_moment), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMoment();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                return true;
            case R.id.action_more_action:
                DeleteOptionsCallback moreOptionsCallback = new DeleteOptionsCallback() {
                    @Override
                    public void onOptionClick(BaseDialog dialog, View v) {
                        // The sheet closes first, and then the chosen option is handled by the
                        // same onClick switch.
                        dialog.dismiss();
                        onClick(v);
                    }
                };
                BottomDialogBuilder.create(
                        this,
                        R.layout.p_report_options,
                        moreOptionsCallback,
                        true
                ).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open emoji or keyboard panel when the screen pauses.
        emojiKeyboard.reset();
    }
}
