/*
 * Final registration step: it collects two free-text profile fields, then posts the sign-up
 * request. The request is built from the values earlier steps left in the activity's RegStore,
 * plus the compressed avatar file. A response that carries both a user id and a token triggers
 * several steps: the session, token and a local UserInfo are stored, the two texts go out as a
 * separate profile post, and the screen changes. That screen is the home screen, or the login
 * screen after a dialog when a VPN is detected. The sign-up button submits only when both texts
 * are non-empty, while the toolbar skip item submits regardless.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.AuthTokenStore;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.network.VpnChecker;
import com.altavel.dating.bbw.wink.model.RegStore;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.notification.DeviceTokenUploader;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.LoginActivity;
import com.altavel.dating.bbw.wink.presentation.activity.RegActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FileUtils;
import com.altavel.dating.bbw.wink.tool.PasswordHasher;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class RegLastFragment extends ToolbarFragment {
  private EditText aboutMeInput;
  private TextView aboutMeCount;
  private EditText aboutMyMatchInput;
  private TextView aboutMyMatchCount;
  private TextView signUpButton;

  /**
   * Wires both text fields to live remaining-character counters and to the button colour, and
   * makes the sign-up button submit only when both texts are non-empty.
   */
  private void bindViews(View rootView) {
    aboutMeInput = (EditText) rootView.findViewById(R.id.sign_up_about_me);
    aboutMeInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable timestamp) {
        updateSubmitButtonState();
        // The remaining count is 500 minus the current length, e.g. 120 typed characters shows
        // 380; the value is not clamped, so past 500 it shows a negative number.
        aboutMeCount.setText(Integer.valueOf(500 - timestamp.toString().length()).toString());
      }
    });

    aboutMeCount = (TextView) rootView.findViewById(R.id.sign_up_about_me_count);

    aboutMyMatchInput = (EditText) rootView.findViewById(R.id.sign_up_about_my_match);
    aboutMyMatchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable timestamp) {
        updateSubmitButtonState();
        aboutMyMatchCount.setText(Integer.valueOf(500 - timestamp.toString().length()).toString());
      }
    });

    aboutMyMatchCount = (TextView) rootView.findViewById(R.id.sign_up_about_my_match_count);

    signUpButton = (TextView) rootView.findViewById(R.id.sign_up_button);
    signUpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View showLoginBtn) {
        // This is the same both-non-empty rule that updateSubmitButtonState uses for the colour; a
        // tap with either field empty does nothing.
        if (!AppHelper.isEmptyValue(aboutMeInput.getText().toString())
            && !AppHelper.isEmptyValue(aboutMyMatchInput.getText().toString())) {
          submitRegistration();
        }
      }
    });
  }

  /**
   * Confirm action of the VPN warning dialog; it opens LoginActivity through the hosting
   * BaseActivity.
   */
  private void goToLogin(DialogInterface d, int which) {
    ((BaseActivity) getActivity()).launchIntent(new Intent(getActivity(), LoginActivity.class));
  }

  /**
   * Builds a multipart request from RegStore; country, state and city are sent only when set, and
   * the avatar file is checked and compressed in place before being attached.
   */
  private void submitRegistration() {
    RegStore store = ((RegActivity) getActivity()).getRegStore();
    RequestParams params = new RequestParams();
    params.put("email", store.email);
    // The password goes out hashed by PasswordHasher, while the plain value stays in RegStore and
    // is later passed to the session manager by loginWithStoredCredentials.
    params.put("password", PasswordHasher.hash(store.password));
    params.put("gender", store.gender);
    params.put("nickname", store.nickname);
    params.put("birthday", store.birthday);
    if (!AppHelper.isEmptyValue(store.country)) {
      params.put("country", store.country.id);
    }
    if (!AppHelper.isEmptyValue(store.state)) {
      params.put("state", store.state.id);
    }
    if (!AppHelper.isEmptyValue(store.city)) {
      params.put("city", store.city.id);
    }
    // for avatar
    params.put("headimg", "avatar_image");
    // store.avatarUrl is the file path written by RegMoreFragment's pick callback; the "headimg"
    // value above names the part, "avatar_image", under which this file is attached.
    File file = new File(store.avatarUrl);
    try {
      FileUtils.checkFile(file);
      FileUtils.compressImage(file);
      params.put("avatar_image", file);
    } catch (FileNotFoundException e) {
      // If the file check or compression throws FileNotFoundException, an error message is shown
      // and the method returns before any request is sent.
      Dialogs.showMessageRes(getActivity(), R.string.photo_upload_error);
      return;
    }

    ApiClient.getInstance().postWithContext(getActivity(), "base/sign_up", params, new ApiClient.ApiCallback() {

      @Override
      public void onSuccess2(JSONObject jo) {
        // Missing keys fall back to "", so an absent id or token fails the emptiness check below
        // and is reported as a registration error with the response.
        String userId = jo.optString("user_id", "");
        String token = jo.optString("token", "");
        String headerImg = jo.optString("headimg", "");

        if (!AppHelper.isEmptyValue(userId) && !AppHelper.isEmptyValue(token)) {
          onRegistrationSuccess(userId, token, headerImg);
        } else {
          showError("RegLastFragment", R.string.register_error, jo);
        }
      }

      @Override
      public void onError(JSONObject errorResponse) {
        showError("RegLastFragment", R.string.register_error, errorResponse);
      }
    });

  }

  /**
   * Stores conversations reset, session, push token, auth token and profile before choosing where
   * to go. A detected VPN sends the user to login after a dialog and skips the reg_time flag and
   * IM service start that the home path performs.
   */
  private void onRegistrationSuccess(String userId, String token, String headerImg) {
    ConversationManager.getInstance().clear();
    loginWithStoredCredentials();
    DeviceTokenUploader.syncDeviceToken();
    AuthTokenStore.saveToken(token);
    saveUserInfo(userId, headerImg);
    if (VpnChecker.isVpnConnected(getActivity())) {
      Dialogs.showOkDialog(getActivity(), getString(R.string.turn_of_vpn), (d, which) -> goToLogin(d, which));
    } else {
      BBWinkApp.getPreferenceStore().putLong("flags", "reg_time", System.currentTimeMillis());
      BBWinkApp.getSessionManager().startImService();
      goToHome();
    }
  }

  /**
   * Saves the email and the unhashed password from RegStore through the session manager, not the
   * hashed value sent to the server.
   */
  private void loginWithStoredCredentials() {
    RegStore store = ((RegActivity) getActivity()).getRegStore();
    BBWinkApp.getSessionManager().saveSessionToken(store.email, store.password);
  }

  /**
   * Builds the local profile from RegStore plus the two texts. It then posts the texts to
   * "base/profile" when at least one is non-empty, which the skip path can reach with one empty.
   * The post has a null callback, so its result is not handled here.
   */
  private void saveUserInfo(String userId, String headerImg) {
    RegStore store = ((RegActivity) getActivity()).getRegStore();
    UserInfo userInfo = new UserInfo();
    userInfo.setId(userId);
    userInfo.setGender(store.gender);
    userInfo.setNickname(store.nickname);
    userInfo.setBirthday(store.birthday);
    userInfo.setCountry(store.country);
    userInfo.setDistrict(store.state);
    userInfo.setCity(store.city);
    userInfo.setHeadImage(headerImg);
    userInfo.setAboutMe(aboutMeInput.getText().toString());
    userInfo.setAboutMyMatch(aboutMyMatchInput.getText().toString());
    UserProfileManager.getInstance().setUserInfo(userInfo);
    if (!AppHelper.isEmptyValue(aboutMeInput.getText().toString())
            || !AppHelper.isEmptyValue(aboutMyMatchInput.getText().toString())) {
      RequestParams params = new RequestParams();
      params.put("uid", userId);
      params.put("about_me", aboutMeInput.getText().toString());
      params.put("about_my_match", aboutMyMatchInput.getText().toString());
      ApiClient.getInstance().postWithoutContext("base/profile", params, null);
    }
  }

  private void goToHome() {
    ((BaseActivity) getActivity()).launchIntent(new Intent(getActivity(), HomeActivity.class));
  }

  /**
   * Back navigation returns to backFragment, which RegMoreFragment sets to itself when it creates
   * this fragment.
   */
  @Override
  protected void initNavigation() {
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switchFragment(R.id.fragment_registration, backFragment, false);
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.f_register_last, container, false);

    // Title view id, skip menu and toolbar are assigned before initMenu and bindViews run.
    titleViewId = R.id.toolbar_title;
    menuRes = R.menu.m_skip;

    toolbar = rootView.findViewById(R.id.main_toolbar);
    initMenu();
    bindViews(rootView);

    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Skip submits without the non-empty check the button applies; empty texts are then stored as
    // empty in UserInfo, and no profile post follows unless one field is filled.
    if (item.getItemId() == R.id.action_skip) {
      submitRegistration();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Only switches the background between the main colour and gray; it does not disable the button,
   * whose click handler checks the same condition itself.
   */
  public void updateSubmitButtonState() {
    if (!AppHelper.isEmptyValue(aboutMeInput.getText().toString())
            && !AppHelper.isEmptyValue(aboutMyMatchInput.getText().toString())) {
      signUpButton.setBackgroundResource(R.drawable.bg_main_color);
    } else {
      signUpButton.setBackgroundResource(R.drawable.bg_gray);
    }
  }

}
