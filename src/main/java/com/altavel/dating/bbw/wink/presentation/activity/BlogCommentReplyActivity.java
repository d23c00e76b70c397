/*
 * Lets the user write a reply to a comment on a moment. The moment id and the "at" reply target
 * come from the intent, and the text is posted to "comment/post". A counter shows the length
 * against a limit of 500. The send menu item posts only non-empty text, and a successful post
 * closes the screen.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class BlogCommentReplyActivity extends ToolbarActivity implements TextWatcher {

    private EditText contentInput;
    private TextView countTip;

    private String momentId;
    private String replyTo;

    private void postComment() {
        RequestParams params = new RequestParams();
        params.put("content", contentInput.getText().toString());
        params.put("moment_id", momentId);
        // The "at" extra passes through unchanged as the request's "at" parameter.
        params.put("at", replyTo);
        ApiClient.getInstance().postWithContext(this, "comment/post", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                finishActivity();
            }

            @Override
            public void onError(JSONObject response) {
                showErrorResource("ReplyComment", R.string.post_comment_error, response);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the about-edit layout, so its input and tip views act as the comment field and
        // the length counter.
        setContentView(R.layout.a_user_about_edit);

        toolbarId = R.id.main_toolbar;
        menuResId = R.menu.m_send;
        titleViewId = R.id.toolbar_title;

        Intent intent = getIntent();
        momentId = intent.getStringExtra("moment_id");
        replyTo = intent.getStringExtra("at");

        initToolbarTitleRes(R.string.reply_comment);

        contentInput = findViewById(R.id.profile_edit_about_input);
        contentInput.addTextChangedListener(this);
        countTip = findViewById(R.id.profile_edit_about_tip);
        countTip.setText(getResources().getString(R.string.word_count, 0, 500));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send:
                // Empty text is ignored, but the tap is still reported as handled.
                if (!AppHelper.isEmptyValue(contentInput.getText())) {
                    postComment();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The counter shows the current length out of 500, for example "12/500" in the word_count
        // format.
        countTip.setText(getResources().getString(R.string.word_count, s.length(), 500));
        // Over the limit: warn and cut the text back without re-triggering this watcher
        if (s.length() > 500) {
            contentInput.removeTextChangedListener(this);
            Dialogs.showMessageRes(this, R.string.comment_exceed_words);
            // Keeps the first 500 characters. For example, pasting text of 520 characters leaves
            // 500, the limit.
            contentInput.setText(s.subSequence(0, 500));
            contentInput.addTextChangedListener(this);
            countTip.setText(getResources().getString(R.string.word_count, contentInput.getText().length(), 500));
        }
    }
}
