/*
 * Shows an editable nickname field, prefilled from the "text" extra, under a toolbar title taken
 * from the "title" extra. As the user types, the TextWatcher callbacks update a character count
 * and cut the input back to 12 characters. The save view checks the trimmed text and, if it
 * passes, returns it to the caller with RESULT_OK under the same "text" key. The toolbar done
 * action returns the trimmed text directly.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.tool.Validator;

public class UserNickEditActivity extends ToolbarActivity implements TextWatcher {
    private EditText nickInput;
    private TextView countView;
    private TextView saveView;
    private String originalNick;


    @Override
    protected void applySlideTransition() {
        applyTransitionPreset(3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_nick_edit);
        // The toolbar view ids are assigned before initToolbarTitleRes runs, the same order the
        // other toolbar screens here use.
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        Intent intent = getIntent();
        // With no "title" extra the toolbar falls back to R.string.about_me.
        int title = intent.getIntExtra("title", R.string.about_me);
        intent.getIntExtra("tip", R.string.intro_you_self);
        // This may be null when the caller passes no text; the empty check below guards the
        // prefill and the count.
        originalNick = intent.getStringExtra("text");
        initToolbarTitleRes(title);
        nickInput = findViewById(R.id.nick);
        countView = findViewById(R.id.count);
        saveView = findViewById(R.id.save);
        if (!AppHelper.isEmptyValue(originalNick)) {
            nickInput.setText(originalNick);
            // The count starts at the prefilled length, so "Anna" shows "4". With no text the
            // count view keeps its layout default.
            countView.setText(originalNick.length() + "");
        }
        // The watcher is attached only after the prefill, so setText above does not run
        // afterTextChanged or its over-limit dialog.
        nickInput.addTextChangedListener(this);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejects text that Validator flags, or text under 3 characters after trimming.
                // For example, "  ab " trims to "ab", length 2, so it shows the toast and the
                // screen stays open.
                if(Validator.isBlankOrInvalid(nickInput.getText().toString()) || nickInput.getText().toString().trim().length() < 3){
                    ToastUtils.show(R.string.nick_format_wrong);

                }else{
                    Intent intent = new Intent();
                    // Spaces are trimmed only here, so the 12-character cap applies to the
                    // untrimmed text.
                    intent.putExtra("text", nickInput.getText().toString().trim());
                    setResult(Activity.RESULT_OK, intent);
                    finishActivity();
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only action_done is handled here; every other menu item goes to the base class.
        if (id != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }
        // Unlike the save view, this path returns the trimmed text without the length or Validator
        // check.
        Intent intent = new Intent();
        intent.putExtra("text", nickInput.getText().toString().trim());
        setResult(Activity.RESULT_OK, intent);
        finishActivity();
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Input is capped at 12 characters; longer text is cut back to its first 12.
        if(editable.length() > 12){
            // Removing the watcher keeps the setText below from calling afterTextChanged again
            // while the text is being replaced; it is re-added straight after.
            nickInput.removeTextChangedListener(this);
            // The message appears before the text is cut. Pasting 15 characters shows the dialog
            // once and then keeps the first 12.
            Dialogs.showMessageRes(this, R.string.nick_me_exceed_words);
            nickInput.setText(editable.subSequence(0, 12));
            nickInput.addTextChangedListener(this);
        }
        // This reads the field itself, so after truncation it reports what the field now holds.
        countView.setText(nickInput.getText().length() + "");

    }
}
