/*
 * Drives one screen with a sign-in tab and a registration tab, switched by hiding one LinearLayout
 * and showing the other. Signing in validates the fields and posts the email and hashed password
 * to base/sign_in. When the reply has a token, the user is stored and HomeActivity opens, unless a
 * VPN is up for a non-tester. Registering first posts the email to base/check_email: success opens
 * RegisterActivity, and rate-limit errors start a ResendTimer. The timer's start time is saved in
 * PreferenceStore so onCreate can resume the countdown. Text watchers dim or brighten each panel's
 * action area as the fields change.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.AuthTokenStore;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.dialog.TipDialog;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.network.VpnChecker;
import com.altavel.dating.bbw.wink.notification.DeviceTokenUploader;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.PasswordHasher;
import com.altavel.dating.bbw.wink.tool.PreferenceStore;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.tool.WindowUtil;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Handles clicks itself through onClick, which dispatches on view id; bindViews registers this
 * activity as the listener for all eight clickable views.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener {

    private EditText regEmail;
    private EditText regPassword;
    private EditText loginEmail;
    private EditText loginPasswordInput;
    private TextView loginButton;
    private TextView regButton;
    private TextView forgetButton;
    private TextView registerTab;
    private TextView loginTab;
    private ImageView loginViewPass;
    private ImageView regViewPass;
    private ImageView loginBack;

    /**
     * Filled by validateLogin and read straight after by onClick to call signIn, so validateLogin
     * must run first or these hold stale values.
     */
    private String email;

    /**
     * Raw, untrimmed password text; the trimmed form is used only for the length check.
     */
    private String loginPassword;

    private LinearLayout loginLayout;

    private LinearLayout registerLayout;
    private LinearLayout regBackLayout;
    private LinearLayout loginBackLayout;
    /**
     * countTime and countType mirror the count_time and count_type entries in PreferenceStore and
     * are read once in onCreate to resume a countdown.
     */
    private long countTime;
    private String countType;
    private boolean canResend;
    /**
     * Current register-button countdown; replaced on each rate-limit error from checkEmail and
     * cancelled in onDestroy.
     */
    private ResendTimer resendTimer;
    /**
     * String resource from the tip extra; 0, the default when the extra is absent, means no
     * message is shown.
     */
    private int tipResId;
    /**
     * Set from the logout extra; it changes back navigation to restart WelcomeActivity in a
     * cleared task.
     */
    boolean fromLogout = false;

    /**
     * Checks the registration fields in order and stops at the first failure: empty email, bad
     * email format, empty password, then a password under 6 characters after trimming. Only the
     * format problem is shown inline; the others use a toast.
     */
    private boolean validateRegister() {
        String regEmailText = regEmail.getText().toString();
        String password = regPassword.getText().toString();

        if (AppHelper.isEmptyValue(regEmailText)) {
            ToastUtils.show(R.string.email_empty);
            return false;
        }
        //判断email是否正确
        if (!isValidEmail(regEmailText.trim())) {
            regErrorEmailLayout.setVisibility(View.VISIBLE);
            regErrorLine.setBackgroundColor(getResources().getColor(R.color.f244));
            return false;
        } else {
            // A valid email clears any inline error left from an earlier attempt.
            regErrorEmailLayout.setVisibility(View.GONE);
            regErrorLine.setBackgroundColor(getResources().getColor(R.color.gray_666666));
        }
        if (AppHelper.isEmptyValue(password)) {
            ToastUtils.show(R.string.password_empty);
            return false;
        }
        // Length is taken after trimming, so "  abc12  " (9 characters, 5 once trimmed) is
        // rejected.
        if (password.trim().length() < 6) {
            ToastUtils.show(R.string.password_least);
            return false;
        }
        return true;
    }

    /**
     * Styles the chosen tab as active (white bold text on the green background) and resets the
     * other to gray regular text on a transparent background; showing the matching panel is left
     * to the caller.
     */
    private void switchTab(TextView selectedTab, TextView unselectedTab) {

        selectedTab.setTextColor(getResources().getColor(R.color.white));
        selectedTab.setBackgroundResource(R.drawable.green_btn);
        selectedTab.setTypeface(Typeface.DEFAULT_BOLD);

        unselectedTab.setTextColor(getResources().getColor(R.color.gray_666666));
        unselectedTab.setBackgroundResource(R.color.trans);
        unselectedTab.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Builds a new TipDialog on each call and shows it with cancelling turned off, so neither the
     * back key nor a touch outside closes it.
     */
    private void showTipDialog(int resId) {
        TipDialog tipDialog = new TipDialog(this, resId);
        if (tipDialog.isShowing()) {
            tipDialog.dismiss();
        } else {
            tipDialog.setCancelable(false);
            tipDialog.setCanceledOnTouchOutside(false);
            tipDialog.show();
        }

    }

    /**
     * Asks the server whether the registration email may be used. The trimmed email and the raw
     * password are first copied into the static BBWinkApp.lastStatus and lastMessage fields, and
     * success opens RegisterActivity without extras.
     */
    private void checkEmail() {
        BBWinkApp.lastStatus = regEmail.getText().toString().trim();
        BBWinkApp.lastMessage = regPassword.getText().toString();
        RequestParams params = new RequestParams();
        params.put("email", regEmail.getText().toString().trim());
        ApiClient.getInstance().postWithContext(this, "base/check_email", params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess2(JSONObject json) {
                launchIntent(new Intent(SignInActivity.this, RegisterActivity.class));

            }

            @Override
            public void onError(JSONObject json) {
                int errorCode = json.optInt("error_code");
                if (errorCode == 170) { //can resend in 10 seconds
                    resendTimer = new ResendTimer(10 * 1000, 1 * 1000);
                    showTipDialog(R.string.real_email);
                    resendTimer.start();
                    // The countdown kind and its start time are persisted so onCreate can show the
                    // remaining seconds if the activity is created again.
                    PreferenceStore.putString("count_type", "short_t");
                    PreferenceStore.putLong("count_time", System.currentTimeMillis());
                } else if (errorCode == 171) {//can resend in 5 minutes
                    resendTimer = new ResendTimer(5 * 60 * 1000, 1 * 1000);
                    showTipDialog(R.string.short_time);
                    resendTimer.start();
                    PreferenceStore.putString("count_type", "long_t");
                    PreferenceStore.putLong("count_time", System.currentTimeMillis());
                } else if (errorCode == 998) {  //email has been detected
                    ToastUtils.show(R.string.detected);
                } else {
                    // Any other error code falls back to the generic fail message, tagged
                    // register.
                    showErrorResource("register", R.string.fail, json);
                }
            }
        });
    }

    /**
     * Sends the email and the PasswordHasher result rather than the typed password. The success
     * callback acts only when the reply carries a non-empty token; onError shows the login_fail
     * message.
     */
    private void signIn(final String email, final String password) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", PasswordHasher.hash(password));
        ApiClient.getInstance().postWithContext(this, "base/sign_in", params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess2(JSONObject json) {
                String token = json.optString("token");
                int vipStatus = json.optInt("vip_status", 0);
                json.optInt("is_tester", 0);
                // Without a token nothing happens: no message and no navigation.
                if (!AppHelper.isEmptyValue(token)) {
                    JSONObject bbwinker = json.optJSONObject("user");
                    // Profile and badge are stored before the VPN check, so they are set even when
                    // sign-in is then refused.
                    if (!AppHelper.isEmptyValue(bbwinker)) {
                        saveUser(bbwinker, vipStatus);
                        UserProfileManager.getInstance().getBadge().initData(bbwinker.optJSONObject("badge"));

                    }
                    boolean isVpnConnected = VpnChecker.isVpnConnected(SignInActivity.this);
                    // A missing user object counts as a non-tester, so with a VPN active and no
                    // user in the reply, sign-in is blocked.
                    if (isVpnConnected && (bbwinker == null || bbwinker.optInt("is_tester", 0) == 0)) {
                        Dialogs.showMessageRes(SignInActivity.this, R.string.turn_of_vpn);
                    } else {
                        // Only this branch stores the token and session; it then starts the IM
                        // service and the device-token sync before leaving for HomeActivity.
                        AuthTokenStore.saveToken(token);
                        BBWinkApp.getSessionManager().saveSessionToken(email, password);
                        BBWinkApp.getSessionManager().startImService();
                        DeviceTokenUploader.syncDeviceToken();
                        goHome();
                    }
                }
            }

            @Override
            public void onError(JSONObject json) {
                showErrorResource("Login", R.string.login_fail, json);
            }
        });
    }

    private void goHome() {
        launchActivity(this, HomeActivity.class);
    }

    /**
     * Prefills the login fields from the auth_token preference group. This runs inside bindViews,
     * before onCreate attaches the text watchers, so setText fires no watcher and
     * updateLoginButtonState is called directly to set the alpha.
     */
    private void restoreSavedCredentials() {
        savedEmail = BBWinkApp.getPreferenceStore().getString("auth_token", "email");
        if (!AppHelper.isEmptyValue(savedEmail)) {
            loginEmail.setText(savedEmail);
        }
        String pwd = BBWinkApp.getPreferenceStore().getString("auth_token", "password");
        if (!AppHelper.isEmptyValue(pwd)) {
            loginPasswordInput.setText(pwd);
        }
        updateLoginButtonState();
    }

    /**
     * Must run after setContentView. It looks up every view and registers the click listeners,
     * then restores credentials, which needs loginEmail, loginPasswordInput and loginBackLayout
     * already bound.
     */
    private void bindViews() {
        loginEmail = findViewById(R.id.login_email);
        loginPasswordInput = findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_button);
        loginViewPass = findViewById(R.id.view_pass);
        regEmail = findViewById(R.id.reg_email);
        regPassword = findViewById(R.id.reg_password);
        loginBack = findViewById(R.id.login_back);
        regViewPass = findViewById(R.id.reg_view_pass);
        regButton = findViewById(R.id.reg_button);
        forgetButton = findViewById(R.id.forget);
        registerTab = findViewById(R.id.register);
        loginTab = findViewById(R.id.login_input);
        registerLayout = findViewById(R.id.btn_register);
        loginLayout = findViewById(R.id.btn_login);
        regBackLayout = findViewById(R.id.reg_back);
        loginBackLayout = findViewById(R.id.log_back);
        regErrorEmailLayout = findViewById(R.id.reg_error_email);
        regErrorLine = findViewById(R.id.view_line);
        loginTab.setOnClickListener(this);
        loginBack.setOnClickListener(this);
        registerTab.setOnClickListener(this);
        loginViewPass.setOnClickListener(this);
        regViewPass.setOnClickListener(this);
        forgetButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        regButton.setOnClickListener(this);
        restoreSavedCredentials();
    }

    private void showPendingTip() {
        if (tipResId != 0) {
            Dialogs.showMessageRes(SignInActivity.this, tipResId);
        }
    }

    /**
     * Only dims the login area to 40% opacity; the button stays clickable and validateLogin still
     * guards the request. The length test here uses untrimmed text, unlike validateLogin.
     */
    private void updateLoginButtonState() {
        if (AppHelper.isEmptyValue(loginEmail.getText().toString()) || AppHelper.isEmptyValue(loginPasswordInput.getText().toString()) || loginPasswordInput.getText().toString().length() < 6) {
            loginBackLayout.setAlpha(0.4f);
        } else {
            loginBackLayout.setAlpha(1f);
        }
    }

    /**
     * Same visual rule for the registration area.
     */
    private void updateRegButtonState() {
        if (AppHelper.isEmptyValue(regEmail.getText().toString()) || AppHelper.isEmptyValue(regPassword.getText().toString()) || regPassword.getText().toString().length() < 6) {
            regBackLayout.setAlpha(0.4f);
        } else {
            regBackLayout.setAlpha(1f);
        }
    }

    /**
     * View.post defers the tip until the UI thread handles the posted message, after onCreate has
     * returned.
     */
    private void postShowTip() {
        loginButton.post(this::showPendingTip);
    }

    private String savedEmail;
    private LinearLayout regErrorEmailLayout;
    private View regErrorLine;

    /**
     * Builds a UserInfo from the user JSON, adds the VIP status that sits at the top level of the
     * reply, and makes it the current profile.
     */
    private void saveUser(JSONObject personal, int vipStatus) {
        if (!AppHelper.isEmptyValue(personal)) {
            UserInfo userInfo = new UserInfo();
            ProfileHelper.populateFromJson(userInfo, personal);
            userInfo.setVipStatus(vipStatus);
            UserProfileManager.getInstance().setUserInfo(userInfo);
        }
    }

    /**
     * Same checks as validateRegister, but every failure uses a toast. It also stores the trimmed
     * email and raw password in the fields that onClick passes to signIn.
     */
    private boolean validateLogin() {
        email = loginEmail.getText().toString().trim();
        loginPassword = loginPasswordInput.getText().toString();

        if (AppHelper.isEmptyValue(email)) {
            ToastUtils.show(R.string.email_empty);
            return false;
        }
        //判断email是否正确
        if (!isValidEmail(email.trim())) {
            ToastUtils.show(R.string.email_wrong);
            return false;
        }
        if (AppHelper.isEmptyValue(loginPassword)) {
            ToastUtils.show(R.string.password_empty);
            return false;
        }
        if (loginPassword.trim().length() < 6) {
            ToastUtils.show(R.string.password_least);
            return false;
        }
        return true;
    }

    public boolean isValidEmail(String email) {
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    @Override
    public void onBackPressed() {
        // After a logout, back starts WelcomeActivity with NEW_TASK and CLEAR_TASK, which empties
        // the current task so back cannot return here.
        if (fromLogout) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntentWithTransition(intent, 11);
        } else {
            super.onBackPressed();
            applyTransitionPreset(11);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_button:
                // validateLogin must run before signIn because it fills the email and
                // loginPassword fields passed here.
                if (validateLogin()) {
                    signIn(email, loginPassword);
                }
                break;
            case R.id.reg_button:
                if (validateRegister()) {
                    checkEmail();
                }
                break;
            case R.id.forget:
                launchActivity(this, ForgetPwdActivity.class);
                break;
            case R.id.login_back:
                onBackPressed();
                break;
            case R.id.login_input:
                // Switching tabs only swaps visibility; text typed in the hidden panel is kept.
                switchTab(loginTab, registerTab);
                loginLayout.setVisibility(View.VISIBLE);
                registerLayout.setVisibility(View.GONE);
                break;
            case R.id.register:
                switchTab(registerTab, loginTab);
                loginLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.view_pass:
                // The eye toggle does nothing on an empty field. It compares with the bare
                // visible-password value that this code sets, so any other type, including the
                // masked type set below, counts as hidden and is switched to visible.
                if (!AppHelper.isEmptyValue(loginPasswordInput.getText().toString())) {
                    if (loginPasswordInput.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                        loginPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        loginViewPass.setImageResource(R.mipmap.ico_view);
                    } else {
                        loginPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        loginViewPass.setImageResource(R.mipmap.ico_view_v);
                    }
                }
                break;
            case R.id.reg_view_pass:
                // Same toggle for the registration password.
                if (!AppHelper.isEmptyValue(regPassword.getText().toString())) {
                    if (regPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                        regPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        regViewPass.setImageResource(R.mipmap.ico_view);
                    } else {
                        regPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        regViewPass.setImageResource(R.mipmap.ico_view_v);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.at_login);
        fromLogout = getIntent().getBooleanExtra("logout", false);
        // tipResId must be set before postShowTip queues the tip.
        tipResId = getIntent().getIntExtra("tip", 0);
        bindViews();
        postShowTip();

        // Resumes a rate-limit countdown saved by checkEmail; a value other than short_t or long_t
        // leaves regButton as the layout defines it.
        countType = PreferenceStore.getString2("count_type");
        countTime = PreferenceStore.getLong2("count_time");
        long nowTime = System.currentTimeMillis();
        switch (countType) {
            case "short_t":  // 小于10S再次发送
                if (nowTime - countTime < 10 * 1000) {
                    //回复倒计时界面
                    resendTimer = new ResendTimer((10 * 1000) - (nowTime - countTime), 1 * 1000);
                    resendTimer.start();
                    // Example: a start 4,300 ms ago gives a 5,700 ms timer, and the label shows 10
                    // - 4 = 6s until the first tick.
                    regButton.setText((10 - ((nowTime - countTime) / 1000)) + "s");
                    regButton.setClickable(false);
                    regButton.setBackgroundResource(R.drawable.bg_gray);
                    canResend = false;
                } else {
                    //恢复默认发送的界面
                    regButton.setText(getResources().getString(R.string.reg_new));
                    regButton.setClickable(true);
                    canResend = true;
                    regButton.setBackgroundResource(R.drawable.green_btn);
                }

                break;
            case "long_t":  // 小于5分钟再次发送
                // Same as the short case with 300 seconds; 100,000 ms elapsed gives a 200,000 ms
                // timer and a 200s label.
                if (nowTime - countTime < 5 * 60 * 1000) {
                    //回复倒计时界面
                    resendTimer = new ResendTimer((5 * 60 * 1000) - (nowTime - countTime), 1 * 1000);
                    resendTimer.start();
                    regButton.setText((5 * 60 - ((nowTime - countTime) / 1000)) + "s");
                    regButton.setClickable(false);
                    regButton.setBackgroundResource(R.drawable.bg_gray);
                    canResend = false;
                } else {
                    //恢复默认发送的界面
                    regButton.setText(getResources().getString(R.string.reg_new));
                    regButton.setClickable(true);
                    regButton.setBackgroundResource(R.drawable.green_btn);
                    canResend = true;
                }
                break;
        }

        loginEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });

        regEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegButtonState();
            }
        });

        loginPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
                // Clearing the password resets the field to the visible type and icon, so the eye
                // toggle starts from the visible state when typing resumes.
                if (s.toString().length() > 0) {

                } else {
                    loginPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    loginViewPass.setImageResource(R.mipmap.ico_view_v);
                }
            }
        });

        regPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegButtonState();
                if (s.toString().length() > 0) {

                } else {
                    regPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    regViewPass.setImageResource(R.mipmap.ico_view_v);
                }
            }
        });


    }

    /**
     * Locks regButton behind a seconds label while the rate limit lasts and restores it when time
     * runs out, writing the outer activity's canResend and regButton directly.
     */
    private class ResendTimer extends CountDownTimer {
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            canResend = true;
            regButton.setClickable(true);
            regButton.setText(getResources().getString(R.string.reg_new));
            regButton.setBackgroundResource(R.drawable.green_btn);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // In the final second millisUntilFinished / 1000 is 0, so the label and green
            // background return early, but the button stays unclickable until onFinish.
            if (millisUntilFinished / 1000 != 0) {
                regButton.setText(millisUntilFinished / 1000 + "s");
                regButton.setClickable(false);
                regButton.setBackgroundResource(R.drawable.bg_gray);
            } else {
                regButton.setText(getResources().getString(R.string.reg_new));
                regButton.setBackgroundResource(R.drawable.green_btn);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks and onFinish from touching views of the destroyed
        // activity; the saved start time still lets a new instance resume the countdown.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        super.onDestroy();
    }
}
