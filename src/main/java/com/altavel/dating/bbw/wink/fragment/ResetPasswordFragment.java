/*
 * Final step of the forgotten-password flow: the user enters and confirms a new password. The
 * input is checked locally, then sent with the host ForgetPwdActivity's phone and verification
 * code to the base/set_pwd endpoint. The reset button's color shows whether both fields are
 * filled, but every tap still goes through validateInputs first. On success an OK dialog closes
 * the activity.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.ForgetPwdActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.input.SmartTextInputLayout;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.altavel.dating.bbw.wink.tool.PasswordHasher;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ResetPasswordFragment extends ToolbarFragment implements SmartTextInputLayout.TextChangeListener {
    private SmartTextInputLayout passwordInput;
    private SmartTextInputLayout confirmInput;
    private View resetButton;

    private void bindViews(View root) {
        passwordInput = root.findViewById(R.id.forget_password_pwd_layout);
        passwordInput.setTextChangeListener(this);
        confirmInput = root.findViewById(R.id.forget_password_pwd_confirm_layout);
        confirmInput.setTextChangeListener(this);
        resetButton = root.findViewById(R.id.forget_password_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    submitReset();
                }
            }
        });
    }

    /**
     * The new password is hashed by PasswordHasher before it goes into the request; the activity's
     * phone field is sent under the email key.
     */
    private void submitReset() {
        RequestParams params = new RequestParams();
        params.put("email", ((ForgetPwdActivity) getActivity()).phone);
        params.put("verify_code", ((ForgetPwdActivity) getActivity()).verifyCode);
        params.put("new_pwd", PasswordHasher.hash(passwordInput.getEditText().getText().toString()));
        ApiClient.getInstance().postWithContext(getActivity(), "base/set_pwd", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                Dialogs.showOkDialog(getActivity(), "Password is reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping OK finishes the whole activity, ending the flow.
                        getActivity().finish();
                    }
                });
            }

            @Override
            public void onError(JSONObject response) {
                // Failure is logged and the user is told why the reset did not succeed.
                LogUtils.logError("ResetPwd", R.string.fail, response);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so only one error shows at a time. Length
     * is counted in UTF-8 bytes and must be 6 to 16 inclusive: "abc" is 3 bytes and fails, and six
     * characters of 3 bytes each make 18 bytes and also fail.
     */
    private boolean validateInputs() {
        if (AppHelper.isEmptyValue(passwordInput.getEditText().getText().toString())
                || AppHelper.getUtf8ByteLength(passwordInput.getEditText().getText().toString()) < 6
                || AppHelper.getUtf8ByteLength(passwordInput.getEditText().getText().toString()) > 16) {
            passwordInput.setError(R.string.wrong_password);
            return false;
        }

        if (AppHelper.isEmptyValue(confirmInput.getEditText().getText().toString())
                || AppHelper.getUtf8ByteLength(confirmInput.getEditText().getText().toString()) < 6
                || AppHelper.getUtf8ByteLength(confirmInput.getEditText().getText().toString()) > 16) {
            confirmInput.setError(R.string.wrong_password);
            return false;
        }

        // A mismatch is reported on the first password field, not on the confirmation.
        if (!passwordInput.getEditText().getText().toString().equals(confirmInput.getEditText().getText().toString())) {
            passwordInput.setError(R.string.password_need_same);
            return false;
        }

        return true;
    }

    @Override
    public void onTextChanged() {
        // Only the background changes; the button stays clickable either way.
        if (!AppHelper.isEmptyValue(passwordInput.getEditText().getText().toString())
                && !AppHelper.isEmptyValue(confirmInput.getEditText().getText().toString())) {
            resetButton.setBackgroundResource(R.drawable.bg_main_color);
        } else {
            resetButton.setBackgroundResource(R.drawable.bg_gray);
        }
    }

    @Override
    protected void initNavigation() {
        // Same back behavior as the base class but without setting the navigation icon: it returns
        // to backFragment in the registration container, or removes this fragment if none was set.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(R.id.fragment_registration, backFragment, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.f_forget_pwd_reset, container, false);
        // Toolbar and title id must be set before the base class's onActivityCreated, which
        // installs the toolbar.
        titleViewId = R.id.toolbar_title;
        toolbar = root.findViewById(R.id.main_toolbar);
        bindViews(root);
        return root;
    }
}
