/*
 * Collects nickname, email and password for the first registration step, checks them locally, then
 * asks the server through base/check_email whether the email can be used. On a successful answer
 * it copies the three values into the activity's RegStore and switches to the next step. Each
 * input layout reports its text changes here, and the sign-up button's color tracks whether any
 * field is still empty. When the view is built, the fields are refilled from RegStore, so coming
 * back to this step shows what was typed before. One next-step fragment is created in the
 * constructor and reused on every forward move.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.RegStore;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.RegActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.input.SmartTextInputLayout;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Handles nickname, email and password input for the first registration step.
 */
public class AccountFragment extends ToolbarFragment implements View.OnClickListener, SmartTextInputLayout.TextChangeListener {

    private SmartTextInputLayout nicknameLayout;
    private SmartTextInputLayout emailLayout;
    private SmartTextInputLayout passwordLayout;
    private TextView signUpButton;
    /**
     * Created once per instance and reused, so each forward move shows the same step object, whose
     * back link points here.
     */
    private Fragment nextFragment;

    public AccountFragment() {
        // The next step gets its back target here, before any view exists, so its back button can
        // return to this same instance.
        nextFragment = new RegMoreFragment();

        ((RegMoreFragment) nextFragment).setBackFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_register, container, false);

        // Initializing title bar view
        super.titleViewId = R.id.toolbar_title;
        toolbar = view.findViewById(R.id.main_toolbar);

        // initViews needs the inflated view; it wires the listeners and then restores the fields
        // from RegStore.
        initViews(view);

        return view;
    }

    @Override
    protected void initNavigation() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On this first step, back closes the whole registration activity instead of
                // switching to another fragment.
                getActivity().finish();
                ((BaseActivity) getActivity()).applyTransitionPreset(8);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Validation runs first, so the network check is made only for input that passes every
        // local rule.
        switch (view.getId()) {
            case R.id.sign_up_button:
                // When valid, perform the necessary actions
                if (validateInputs()) {
                    checkEmailAndContinue();
                }
        }
    }

    /**
     * Check email availability then proceed to next step.
     */
    private void checkEmailAndContinue() {
        RequestParams params = new RequestParams();
        // The email is read from the field at request time, not from RegStore, because RegStore is
        // filled only after the server answers.
        params.put("email", (emailLayout.getEditText()).getText().toString());
        ApiClient.getInstance().postWithContext(getActivity(), "base/check_email", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject resObj) {
                // Only a successful check stores the values and moves on; the fields are read
                // again at that moment.
                storeInfoAndGoNext();
            }

            @Override
            public void onError(JSONObject resErrObj) {
                // Every error response is shown as the email already being taken, whatever its
                // cause.
                emailLayout.setError(R.string.email_exists);
            }
        });
    }


    /**
     * Store input values and navigate to next registration step.
     */
    private void storeInfoAndGoNext() {
        // RegStore belongs to the hosting RegActivity and outlives this fragment, so later steps
        // read these values from it.
        RegStore regStore = ((RegActivity) getActivity()).getRegStore();

        regStore.email = emailLayout.getEditText().getText().toString();
        regStore.password = passwordLayout.getEditText().getText().toString();
        regStore.nickname = nicknameLayout.getEditText().getText().toString();

        // The switch happens only while the inherited resumed flag is true; otherwise the values
        // are still stored but the step does not change.
        if (resumed) {
            switchFragment(R.id.fragment_registration, nextFragment, true);
        }
    }

    /**
     * Each field is refilled only when RegStore holds a non-empty value for it, so an empty store
     * leaves the layouts as they are.
     */
    private void restoreFields() {
        RegStore regStore = ((RegActivity) getActivity()).getRegStore();

        if (!AppHelper.isEmptyValue(regStore.nickname))
            nicknameLayout.setInputText(regStore.nickname);

        if (!AppHelper.isEmptyValue(regStore.email))
            emailLayout.setInputText(regStore.email);

        if (!AppHelper.isEmptyValue(regStore.password))
            passwordLayout.setInputText(regStore.password);
    }

    /**
     * Setup views, listeners and validation callbacks.
     */
    private void initViews(View view) {
        nicknameLayout = view.findViewById(R.id.sign_up_name_layout);
        nicknameLayout.setTextChangeListener(this);

        emailLayout = view.findViewById(R.id.sign_up_email_layout);
        emailLayout.setTextChangeListener(this);

        passwordLayout = view.findViewById(R.id.sign_up_password_layout);
        passwordLayout.setTextChangeListener(this);

        signUpButton = view.findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(this);

        // This runs after all three layouts are found and needs the RegActivity host.
        restoreFields();
    }

    /**
     * Validate all registration input fields.
     *
     * @return true when all inputs are valid.
     */
    private boolean validateInputs() {
        // The checks run in a fixed order (nickname, then email, then password) and stop at the
        // first failure, so only one field shows an error at a time.
        String nickname = nicknameLayout.getEditText().getText().toString();
        String email = emailLayout.getEditText().getText().toString();
        String password = passwordLayout.getEditText().getText().toString();

        if (AppHelper.isEmptyValue(nickname)) {
            nicknameLayout.setError(R.string.nickname_empty);
            return false;
        }

        // The limit counts Java characters, so a 16-letter nickname passes and a 17-letter one
        // fails.
        if (nicknameLayout.getEditText().getText().toString().length() > 16) {
            nicknameLayout.setError(R.string.nickname_exceed_words);
            return false;
        }

        // The whole nickname may contain only the letters A-Z and a-z, underscore, hyphen or
        // whitespace; for example Mary Ann and Jo-Ann pass, while Mary2 fails because of the
        // digit.
        if (!nicknameLayout.getEditText().getText().toString().matches("[A-Za-z_\\-\\s]+")) {
            nicknameLayout.setError(R.string.nickname_format_error);
            return false;
        }

        if (AppHelper.isEmptyValue(email)) {
            emailLayout.setError(R.string.email_empty);
            return false;
        }

        if (!AppHelper.isValidEmail(email)) {
            emailLayout.setError(R.string.email_format_error);
            return false;
        }

        if (AppHelper.isEmptyValue(password)) {
            passwordLayout.setError(R.string.password_empty);

            return false;
        }

        // The password bounds use AppHelper.getUtf8ByteLength rather than the character count, and
        // the allowed range is 6 to 16 inclusive.
        if (AppHelper.getUtf8ByteLength(password) < 6) {
            passwordLayout.setError(R.string.password_less_6_char);
            return false;
        }

        if (AppHelper.getUtf8ByteLength(password) > 16) {
            passwordLayout.setError(R.string.password_more_16_char);
            return false;
        }

        return true;
    }

    @Override
    public void onTextChanged() {
        String email = this.emailLayout.getEditText().getText().toString();
        String password = this.passwordLayout.getEditText().getText().toString();
        String nickname = this.nicknameLayout.getEditText().getText().toString();

        // valid is true when at least one field is empty, and that case gets the gray background;
        // only when all three fields are filled does the button get the main color. The button
        // stays clickable either way, since onClick validates on its own.
        boolean valid = AppHelper.isEmptyValue(email) || AppHelper.isEmptyValue(password) || AppHelper.isEmptyValue(nickname);

        // Update sign-up button color accordingly.
        if (!valid)
            signUpButton.setBackgroundResource(R.drawable.bg_main_color);
        else
            signUpButton.setBackgroundResource(R.drawable.bg_gray);
    }

    @Override
    public void onStart() {
        // After the super call, this step registers itself as the activity's current fragment each
        // time it starts, including when it is reached again from the next step.
        super.onStart();
        ((RegActivity) getActivity()).setCurrentFragment(this);
    }
}
