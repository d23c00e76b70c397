/*
 * First step of password reset. The user types an email, and the send button turns from grey to
 * the main colour while the field is not empty. A click validates the address and posts it to
 * base/forgot_pwd. On success, the address goes into the activity's phone field and the code-entry
 * fragment prepared in the constructor replaces this one. On failure, the server's error code is
 * mapped to a message shown on the input.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.network.ApiErrorMessages;
import com.altavel.dating.bbw.wink.presentation.activity.ForgetPwdActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.input.SmartTextInputLayout;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ForgetPwdStartFragment extends ToolbarFragment implements View.OnClickListener {

    private View sendButton;
    private SmartTextInputLayout emailLayout;
    private Fragment nextFragment;

    /**
     * Creates the code screen once and links its back navigation to this instance.
     */
    public ForgetPwdStartFragment() {
        nextFragment = new ForgetPwdCodeFragment();
        ((ForgetPwdCodeFragment) nextFragment).setBackFragment(this);
    }

    private void bindViews(View view) {
        sendButton = view.findViewById(R.id.forget_password_button);
        sendButton.setOnClickListener(this);

        emailLayout = view.findViewById(R.id.forget_password_email_layout);
        // Re-evaluates the button colour on every text change in the email field.
        emailLayout.setTextChangeListener(() -> updateButtonBackground());
    }

    private void updateButtonBackground() {
        // The colour is only a hint; a click still goes through validateEmail.
        if(!AppHelper.isEmptyValue(emailLayout.getInputText())) {
            sendButton.setBackgroundResource(R.drawable.bg_main_color);
        } else {
            sendButton.setBackgroundResource(R.drawable.bg_gray);
        }
    }

    private void goToNextStep() {
        ForgetPwdActivity activity = (ForgetPwdActivity) getActivity();
        if(activity != null) {
            // The code fragment later reads this field as the email address for its tip and its
            // resend request.
            activity.phone = emailLayout.getInputText();
        }

        // Switches only while the inherited resumed flag is set, since the response can arrive
        // after the user has left.
        if(resumed) {
            switchFragment(R.id.fragment_registration, nextFragment, true);
        }
    }

    /**
     * The empty check runs first, so an empty field shows the empty message rather than the format
     * message. Either failure sets an error on the layout and returns false.
     */
    private boolean validateEmail() {
        if(AppHelper.isEmptyValue(emailLayout.getInputText())) {
            emailLayout.setError(R.string.email_empty);
            return false;
        }

        if(!AppHelper.isValidEmail(emailLayout.getInputText())) {
            emailLayout.setError(R.string.email_format_error);
            return false;
        }

        return true;
    }

    @Override
    protected void initNavigation() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving from this first step closes the whole activity instead of switching
                // fragments.
                getActivity().finish();
                ((BaseActivity) getActivity()).applyTransitionPreset(8);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.forget_password_button) {
            if(validateEmail()) {
                sendResetEmail();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_forget_pwd_start, container, false);

        titleViewId = R.id.toolbar_title;
        toolbar = view.findViewById(R.id.main_toolbar);

        bindViews(view);
        return view;
    }

    public void sendResetEmail() {
        RequestParams params = new RequestParams();
        // Sends the text as it stands in the field, after validateEmail has accepted it.
        params.put("email", emailLayout.getInputText());
        ApiClient.getInstance().postWithContext(getActivity(), "base/forgot_pwd", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                goToNextStep();
            }

            @Override
            public void onError(JSONObject response) {
                // A response without error_code is treated as code 0 before it is mapped to a
                // string resource.
                int errorCode = response.optInt("error_code", 0);
                int message = ApiErrorMessages.getErrorMessageRes(errorCode);
                emailLayout.setError(message);
            }
        });
    }
}
