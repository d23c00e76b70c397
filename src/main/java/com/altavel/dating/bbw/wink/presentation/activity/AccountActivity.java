/*
 * Account security screen: shows the session's email, opens the password reset screen, and deletes
 * the account after a confirmation. Deletion posts to "base/remove_account" through ApiClient. On
 * success it logs out through the session manager; an error leaves the user on this screen with
 * nothing shown. Both clickable rows route through the single onClick switch.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class AccountActivity extends ToolbarActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_security_change_password:
                launchActivity(this, ResetPasswordSettingActivity.class);
                break;
            case R.id.account_security_delete_account:
                // The negative listener does nothing, so cancelling only closes the dialog and the
                // account is untouched.
                Dialogs.showConfirmDialog(this, getResources().getString(R.string.sure_delete_account), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                break;
            default:
                break;
        }
    }

    /**
     * Sends an empty parameter set. postWithContext is given this activity as its context.
     */
    private void deleteAccount() {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().postWithContext(this, "base/remove_account", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject result) {
                // Runs only after the server call succeeds; the arguments true and null are passed
                // to logout as they stand.
                BBWinkApp.getSessionManager().logout(AccountActivity.this, true, null);
            }

            @Override
            public void onError(JSONObject error) {
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_account_security);
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.account_security);
        TextView tvEmail = findViewById(R.id.account_security_email);
        // Needs a logged-in session; a null session token would throw here.
        tvEmail.setText(BBWinkApp.getSessionManager().getSessionToken().getEmail());

        findViewById(R.id.account_security_change_password).setOnClickListener(this);
        findViewById(R.id.account_security_delete_account).setOnClickListener(this);
    }
}
