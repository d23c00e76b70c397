/*
 * Settings menu screen where every row in a_setting_main is wired to the single onClick handler.
 * Depending on the row, that handler launches another activity, opens a web page screen, starts
 * logout, or shows a dialog for opening a user by id. onCreate also fills in the signed-in
 * account's email from the session token and the app version name. The search dialog reuses the
 * password dialog layout and its input field.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

public class SettingActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * Only the typed id is used; dialog and which come from the button callback. Empty text does
     * nothing. Otherwise, a User built from the text alone, with its other fields null or 0, is
     * passed to openUserPanel.
     */
    private void searchUser(View dialogView, DialogInterface dialog, int which) {
        EditText idText = dialogView.findViewById(R.id.password_dialog_input);
        if (!AppHelper.isEmptyValue(idText.getText().toString())) {
            AppHelper.openUserPanel(this, new User(idText.getText().toString(), null, null, 0), 0);
        }
    }

    private void showSearchUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // dialogView is captured by the OK lambda so that searchUser can read its input when OK is
        // pressed.
        final View dialogView = inflater.inflate(R.layout.l_dlg_password, null);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> SettingActivity.this.searchUser(dialogView, dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting_main);

        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.settings);

        findViewById(R.id.setting_privacy_policy).setOnClickListener(this);
        findViewById(R.id.setting_term_use).setOnClickListener(this);

        findViewById(R.id.setting_account_security).setOnClickListener(this);
        ((TextView)findViewById(R.id.setting_account_email)).setText(BBWinkApp.getSessionManager().getSessionToken().getEmail());
        findViewById(R.id.setting_about).setOnClickListener(this);

        ((TextView)findViewById(R.id.setting_version)).setText("Version " + AppHelper.getAppVersionName(this));

        findViewById(R.id.setting_logout).setOnClickListener(this);
        findViewById(R.id.setting_search_user).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two web page cases set intent; the other cases launch directly or do no
        // navigation.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.setting_about:
                launchActivity(SettingActivity.this, AboutActivity.class);
                break;
            case R.id.setting_account_security:
                launchActivity(SettingActivity.this, AccountActivity.class);
                break;
            case R.id.setting_logout:
                // Removing the listener first means repeated taps on the logout row cannot start
                // logout again from this screen.
                findViewById(R.id.setting_logout).setOnClickListener(null);
                BBWinkApp.getSessionManager().logout(this, true, null);
                break;
            case R.id.setting_search_user:
                showSearchUserDialog();
                break;

            case R.id.setting_term_use:
                intent = new Intent(SettingActivity.this, WebPageActivity.class);
                // The title extra is a string resource id passed as an int, not the text itself.
                intent.putExtra("url", "http://www.app-site.example/terms.html");
                intent.putExtra("title", R.string.term_of_use);
                launchIntent(intent);
                break;
            case R.id.setting_privacy_policy:
                intent = new Intent(SettingActivity.this, WebPageActivity.class);
                intent.putExtra("url", "http://www.app-site.example/privacy.html");
                // Unlike the terms of use case, no title extra is sent here.
                launchIntent(intent);
                break;
            default:
                break;
        }
    }
}
