/*
 * Lets a signed-in user change their password using two inputs, each with a clear button shown
 * only while that input has focus. The submit button's background turns to the main colour once
 * both inputs are non-empty. On submit, validateInputs checks emptiness, length and equality; if
 * all pass, the stored session password and the new one are each hashed and posted to the
 * password-update endpoint. Only a success reply stores the new plain password in the session
 * manager under the current email and closes the screen. An error reply is handed to
 * showErrorResponse together with the tag.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.PasswordHasher;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ResetPasswordSettingActivity extends ToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
    /**
     * Label passed with failures to showErrorResponse.
     */
    private final String tag = "ResetPassword";
    private EditText confirmPasswordInput;
    private EditText newPasswordInput;
    private ImageView newPasswordClearButton;
    private ImageView confirmClearButton;
    private TextView resetButton;

    private void submitNewPassword() {
        if (validateInputs()) {
            String newPassword = newPasswordInput.getText().toString();
            RequestParams params = new RequestParams();
            // The old password is read from the session token, not typed by the user; both values
            // go through the same hasher before sending.
            params.put("old_pwd", PasswordHasher.hash(BBWinkApp.getSessionManager().getSessionToken().getPwd()));
            params.put("new_pwd", PasswordHasher.hash(newPassword));

            // newPassword is captured by the callback, so the value saved on success is exactly
            // the one that was sent, even if the inputs change meanwhile.
            ApiClient.getInstance().postWithContext(this, "settings/update_pwd", params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess2(JSONObject response) {
                    saveNewPassword(newPassword);
                }

                @Override
                public void onError(JSONObject errorResponse) {
                    showErrorResponse(tag, "Reset password failed", errorResponse);
                }
            });
        }
    }

    private void initViews() {
        newPasswordInput = findViewById(R.id.new_password_input);
        newPasswordInput.setOnFocusChangeListener(this);
        newPasswordInput.addTextChangedListener(this);

        newPasswordClearButton = findViewById(R.id.new_password_input_x);
        newPasswordClearButton.setOnClickListener(this);

        confirmPasswordInput = findViewById(R.id.confirm_password_input);
        confirmPasswordInput.setOnFocusChangeListener(this);
        confirmPasswordInput.addTextChangedListener(this);

        confirmClearButton = findViewById(R.id.confirm_password_input_x);
        confirmClearButton.setOnClickListener(this);

        resetButton = findViewById(R.id.password_reset_button);
        resetButton.setOnClickListener(this);
    }

    private void saveNewPassword(String newPassword) {
        // Re-saves the session token with the same email and the new unhashed password, so a later
        // change hashes the right old password in submitNewPassword.
        BBWinkApp.getSessionManager().saveSessionToken(BBWinkApp.getSessionManager().getSessionToken().getEmail(), newPassword);
        finish();
    }

    private boolean validateInputs() {
        // Length is measured in UTF-8 bytes, not characters, and only on the confirm field. Since
        // the next check requires both fields to be equal, the 6 to 16 byte range holds for the
        // new password too. For example, five ASCII characters give 5 bytes and are rejected,
        // while two three-byte characters give 6 and pass.
        if (AppHelper.isEmptyValue(newPasswordInput.getText().toString()) || AppHelper.isEmptyValue(confirmPasswordInput.getText().toString()) ||
            AppHelper.getUtf8ByteLength(confirmPasswordInput.getText().toString()) < 6 || AppHelper.getUtf8ByteLength(confirmPasswordInput.getText().toString()) > 16) {
            Dialogs.showMessageRes(this,R.string.wrong_password);
            return false;
        }
        // Reached only when both fields are non-empty and the confirm length is valid. Any
        // difference, even in case or trailing spaces, is rejected with its own message.
        if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            Dialogs.showMessageRes(this,R.string.password_need_same);
            return false;
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The same watcher is attached to both inputs, so the argument is ignored and both fields
        // are re-read on every edit. The button colour only signals state; clicks are still
        // validated in submitNewPassword.
        if (AppHelper.isEmptyValue(newPasswordInput.getText().toString()) ||
            AppHelper.isEmptyValue(confirmPasswordInput.getText().toString())) {
            resetButton.setBackgroundResource(R.drawable.bg_gray);
        } else {
            resetButton.setBackgroundResource(R.drawable.bg_main_color);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_password_input_x:
                // Clearing a field fires afterTextChanged, which turns the reset button grey
                // again.
                newPasswordInput.setText("");
                break;
            case R.id.confirm_password_input_x:
                confirmPasswordInput.setText("");
                break;
            case R.id.password_reset_button:
                submitNewPassword();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_password_reset);

        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.change_password);

        initViews();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.new_password_input:
                if (hasFocus) {
                    newPasswordClearButton.setVisibility(View.VISIBLE);
                } else {
                    newPasswordClearButton.setVisibility(View.GONE);
                }
                break;
            case R.id.confirm_password_input:
                if (hasFocus) {
                    confirmClearButton.setVisibility(View.VISIBLE);
                } else {
                    confirmClearButton.setVisibility(View.GONE);
                }
        }
    }
}
