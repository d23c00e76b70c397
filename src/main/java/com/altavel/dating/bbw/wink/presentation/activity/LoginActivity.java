/*
 * Signs a user in by email and password and then opens the home screen. The form is prefilled from
 * stored credentials, and the button background switches between gray and the main color depending
 * on whether both fields hold text. A tap runs validateInput, which fills the email and password
 * fields, and then signIn posts the email and the hashed password to base/sign_in. On a reply with
 * a token, the user profile and badge data are stored. Then either a VPN message is shown, or the
 * token and session are saved, the IM service is started, the device token is synced, and
 * HomeActivity is launched.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altavel.dating.bbw.wink.AuthTokenStore;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.network.VpnChecker;
import com.altavel.dating.bbw.wink.notification.DeviceTokenUploader;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.input.SmartTextInputLayout;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.PasswordHasher;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class LoginActivity extends ToolbarActivity implements View.OnClickListener, SmartTextInputLayout.TextChangeListener {
	private TextView loginButton;
	private SmartTextInputLayout emailLayout;
	private View forgetPasswordView;
	private SmartTextInputLayout passwordLayout;
	/**
	 * validateInput writes these and onClick reads them right after, so they hold the last
	 * submitted input.
	 */
	private String email, password;
	
	private void signIn(final String email, final String password) {
		RequestParams params  = new RequestParams();
		params.put("email", email);
		// Only the hashed password goes to the server; the raw one is kept for saveSessionToken
		// below.
		params.put("password", PasswordHasher.hash(password));
		ApiClient.getInstance().postWithContext(this, "base/sign_in", params, new ApiClient.ApiCallback() {
			@Override
			public void onSuccess2(JSONObject resObj) {
				String token = resObj.optString("token");
				int vipStatus = resObj.optInt("vip_status", 0);
				resObj.optInt("is_tester", 0);

				// With an empty token nothing more happens: no message and no navigation.
				if (!AppHelper.isEmptyValue(token)) {
					JSONObject userObj = resObj.optJSONObject("user");
					if (!AppHelper.isEmptyValue(userObj)) {
						// The profile and badge are stored before the VPN check, so they are set
						// even when the login stops at the message.
						saveUser(userObj, vipStatus);
						// Initialize badge info list
						UserProfileManager.getInstance().getBadge().initData(userObj.optJSONObject("badge"));
					}

					// A missing user object counts as a non-tester; while a VPN is connected, only
					// an is_tester other than 0 lets the login go on, otherwise the message is
					// shown and no token is saved.
					if (VpnChecker.isVpnConnected(LoginActivity.this) && (userObj == null || userObj.optInt("is_tester", 0) == 0)) {
						Dialogs.showMessageRes(LoginActivity.this, R.string.turn_of_vpn);
					} else {
						AuthTokenStore.saveToken(token);
						BBWinkApp.getSessionManager().saveSessionToken(email, password);
						BBWinkApp.getSessionManager().startImService();
						DeviceTokenUploader.syncDeviceToken();
						goHome();
					}
				}
			}

			@Override
			public void onError(JSONObject resObj) {
				// Failure reporting goes to the base activity under the "Login" tag, with
				// login_fail as the message resource.
				showErrorResource("Login", R.string.login_fail, resObj);
			}
		});
	}

	private void goHome() {
		launchActivity(this, HomeActivity.class);
	}

	private void initViews() {
		emailLayout = findViewById(R.id.login_email_layout);
		emailLayout.setTextChangeListener(this);
		
		passwordLayout = findViewById(R.id.login_password_layout);
		passwordLayout.setTextChangeListener(this);

		loginButton = findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);

		forgetPasswordView = findViewById(R.id.login_forget_password);
		forgetPasswordView.setOnClickListener(this);

		// Both fields are prefilled from values stored under auth_token; an empty value leaves the
		// field as it was laid out.
		String email = BBWinkApp.getPreferenceStore().getString("auth_token", "email");
		if (!AppHelper.isEmptyValue(email)) {
			emailLayout.setInputText(email);
		}

		String password = BBWinkApp.getPreferenceStore().getString("auth_token", "password");
		if (!AppHelper.isEmptyValue(password)) {
			passwordLayout.setInputText(password);
		}

		TextView signInLink = findViewById(R.id.login_sign_up);
		SpannableStringBuilder spannableStrBuilder = new SpannableStringBuilder(getResources().getString(R.string.no_account_sign_up_now));
		// The clickable range runs over characters 23 to 34 of the resource text, so that text
		// must be at least 35 characters long or setSpan throws.
		spannableStrBuilder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				launchActivity(LoginActivity.this, RegActivity.class);
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				// Only the color is changed here.
				ds.setColor(getResources().getColor(R.color.main_color));
			}
		}, 23, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		signInLink.setText(spannableStrBuilder);
		signInLink.setMovementMethod(LinkMovementMethod.getInstance());
		signInLink.setHighlightColor(Color.TRANSPARENT);
	}

	private void saveUser(JSONObject userObj, int vipStatus) {
		// Repeats the caller's empty check, so the method can also be called on its own.
		if (!AppHelper.isEmptyValue(userObj)) {
			UserInfo user = new UserInfo();
			ProfileHelper.populateFromJson(user, userObj);
			user.setVipStatus(vipStatus);

			UserProfileManager.getInstance().setUserInfo(user);
		}
	}

	private boolean validateInput() {
		// The email is trimmed but the password is not, so spaces inside or around a password are
		// sent as typed.
		email = emailLayout.getInputText().trim();
		password = passwordLayout.getInputText();
		
		// Fields are checked in order and only the first empty one gets an error.
		if (AppHelper.isEmptyValue(email)) {
			emailLayout.setError(R.string.email_empty);
			return false;
		}

		if (AppHelper.isEmptyValue(password)) {
			passwordLayout.setError(R.string.password_empty);
			return false;
		}
		return true;
	}

	@Override
	public void onTextChanged() {
		// Raw, untrimmed text is read here, so an email of only spaces turns the button to the
		// main color while validateInput still rejects it on tap.
		String inputEmail = emailLayout.getEditText().getText().toString();
		String inputPwd = passwordLayout.getEditText().getText().toString();
		if (AppHelper.isEmptyValue(inputEmail) || AppHelper.isEmptyValue(inputPwd)) {
			loginButton.setBackgroundResource(R.drawable.bg_gray);
		} else {
			loginButton.setBackgroundResource(R.drawable.bg_main_color);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login_button:
			// validateInput must run first because it fills the email and password fields passed
			// to signIn.
			if (validateInput()) {
				signIn(email, password);
			}
			break;
		case R.id.login_forget_password:
			launchIntent(new Intent(this, ForgetPwdActivity.class));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// statusBarColor is set before super.onCreate, and the toolbar ids before setupToolbar, so
		// both values are in place when those base calls run.
		statusBarColor = Color.WHITE;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_login);
		
		toolbarId = R.id.main_toolbar;
		titleViewId = R.id.toolbar_title;
		setupToolbar();
		
		initViews();
	}
}
