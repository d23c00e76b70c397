/*
 * Landing screen that gates sign-in and sign-up behind a terms agreement stored in the preference
 * store. The tip text carries two clickable links that open WebPageActivity, and tapping the check
 * icon toggles and saves the agreement. A Reserved event re-reads the stored flag, so the icon
 * follows changes made in the agreement dialog. On Android 13 and later it also asks for
 * notification permission if not yet granted.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.dialog.AgreementDialog;
import com.altavel.dating.bbw.wink.data.Reserved;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.text.span.ClickableLinkSpan;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    private View background;
    private View logoBackground;

    private LinearLayout signUpButton;
    private TextView signInButton;
    private TextView bottomTip;
    private ImageView agreeIcon;

    /**
     * Whether the user accepted the terms; stored under "flags"/"flag_agreement" as 1 or 0.
     */
    private boolean agreed;
    /**
     * Set from the "vpn" extra in onCreate before initViews, which reads it.
     */
    private boolean vpnRequested;
    private void showProgressDialog() {
        Dialog progressDialog = new AgreementDialog(this);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            // The agreement dialog cannot be dismissed by back or by tapping outside it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private void initViews() {
        background = findViewById(R.id.welcome_bg);
        logoBackground = findViewById(R.id.welcome_logo_bg);
        signUpButton = findViewById(R.id.welcome_sign_up);
        signUpButton.setOnClickListener(this);
        signInButton = findViewById(R.id.welcome_sign_in);
        signInButton.setOnClickListener(this);
        bottomTip = findViewById(R.id.welcome_bottom_tip);
        agreeIcon = findViewById(R.id.welcome_agree_icon);
        agreeIcon.setOnClickListener(this);

        // Offsets 33-45 and 50-64 are character positions in the welcome_bottom_tip string and
        // must match every translation of it; each range gets a click handler and green color.
        SpannableStringBuilder spanStr = new SpannableStringBuilder(getResources().getString(R.string.welcome_bottom_tip));

        spanStr.setSpan(new ClickableLinkSpan((view) -> {
            openTermsPage(view);
        }),33,45, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), 33, 45, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        spanStr.setSpan(new ClickableLinkSpan((view) -> {
            openPrivacyPage(view);
        }),50,64, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), 50, 64, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        bottomTip.setText(spanStr);

        bottomTip.setMovementMethod(LinkMovementMethod.getInstance());
        // Any stored value other than 1, including an absent one, counts as not agreed.
        agreed = BBWinkApp.getPreferenceStore().getInt("flags", "flag_agreement") == 1;
        updateAgreeIcon();
        if (vpnRequested) {
            // Posted so the message dialog appears after the screen has been laid out.
            bottomTip.post(this::showVpnTip);
        }
        if (!BBWinkApp.isConnected()) {
            AppHelper.checkNewVersion(this);
        }
    }

    private void openTermsPage(View view) {
        Intent intent = new Intent(WelcomeActivity.this, WebPageActivity.class);
        intent.putExtra("url", "http://www.homepage.example/terms.html");
        intent.putExtra("title",R.string.term_of_use);
        launchIntent(intent);
    }

    private void openPrivacyPage(View view) {
        Intent intent = new Intent(WelcomeActivity.this, WebPageActivity.class);
        intent.putExtra("url", "http://www.homepage.example/privacy.html");
        // No title extra is passed, so WebPageActivity shows its default privacy policy title.
        launchIntent(intent);
    }

    private void showVpnTip() {
        Dialogs.showMessageRes(this, R.string.turn_of_vpn);
    }

    private void updateAgreeIcon() {
        agreeIcon.setImageResource(agreed ? R.drawable.ic_login_check : R.drawable.ic_login_uncheck);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Agree(Reserved reserved) {
        // Re-reads the stored flag rather than toggling, so the icon matches whatever was last
        // saved; the Reserved payload itself is not used.
        agreed = BBWinkApp.getPreferenceStore().getInt("flags", "flag_agreement") == 1;
        updateAgreeIcon();
    }

    @Override
    public void onClick(View v) {
        // Sign-in opens LoginActivity and sign-up opens SignInActivity, both only after agreement;
        // otherwise the agreement dialog is shown.
        switch (v.getId()) {
            case R.id.welcome_sign_in:
                if (agreed) {
                    launchIntent(new Intent(WelcomeActivity.this, LoginActivity.class));
                } else {
                    showProgressDialog();
                }
                break;
            case R.id.welcome_sign_up:
                if (agreed) {
                    launchIntent(new Intent(WelcomeActivity.this, SignInActivity.class));
                } else {
                    showProgressDialog();
                }
                break;
            case R.id.welcome_agree_icon:
                agreed = !agreed;
                // The toggle is saved at once, so the choice persists across launches.
                BBWinkApp.getPreferenceStore().putInt("flags", "flag_agreement", agreed ? 1 : 0);
                updateAgreeIcon();
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().getBooleanExtra("hasTransition", false);
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.a_welcome);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        vpnRequested = getIntent().getBooleanExtra("vpn",false);
        initViews();

        // Notification permission needs a runtime request from Android 13; it is requested with
        // code 1000 only when not already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{POST_NOTIFICATIONS}, 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
