/*
 * Edits one block of text of at most 260 characters and returns it to the caller. The caller can
 * set the title, the tip resource and the starting text through extras. The save button and the
 * done menu item both put the current text under the text key with RESULT_OK and finish.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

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

public class UserAboutEditActivity extends ToolbarActivity implements TextWatcher {
    private EditText aboutInput;
    private TextView saveButton;
    private String initialText;
    private TextView countView;

    @Override
    protected void applySlideTransition() {
        applyTransitionPreset(3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_about_edit);
        // Toolbar ids are assigned before initToolbarTitleRes is called below.
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        Intent intent = getIntent();
        int title = intent.getIntExtra("title", R.string.about_me);
        int tip = intent.getIntExtra("tip", R.string.intro_you_self);
        initialText = intent.getStringExtra("text");
        initToolbarTitleRes(title);
        aboutInput = (EditText) findViewById(R.id.profile_edit_about_input);
        countView = (TextView) findViewById(R.id.count);

        saveButton = (TextView) findViewById(R.id.save);
        // With no starting text, the counter keeps its layout value until the first edit.
        if (!AppHelper.isEmptyValue(initialText)) {
            aboutInput.setText(initialText);
            countView.setText(initialText.length() + "");
        }
        aboutInput.addTextChangedListener(this);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("text", aboutInput.getText().toString());
                setResult(RESULT_OK, intent);
                finishActivity();
            }

        });

        TextView tips = (TextView) findViewById(R.id.profile_edit_about_tip);
        tips.setText(tip);
    }

    /**
     * The done menu item returns the same result as the save button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            Intent intent = new Intent();
            intent.putExtra("text", aboutInput.getText().toString());
            setResult(RESULT_OK, intent);
            this.finishActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Longer input, such as a 300-character paste, is cut to its first 260 characters and a dialog
     * explains the limit. The watcher is removed around setText so the truncating change does not
     * re-enter this method.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 260) {
            aboutInput.removeTextChangedListener(this);
            Dialogs.showMessageRes(this, R.string.about_me_exceed_words);
            aboutInput.setText(s.subSequence(0, 260));
            aboutInput.addTextChangedListener(this);
        }
        // The counter is read back from the field, so after truncation it shows 260.
        countView.setText(aboutInput.getText().length() + "");
    }
}
