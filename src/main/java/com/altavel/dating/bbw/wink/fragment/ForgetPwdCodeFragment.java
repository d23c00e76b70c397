/*
 * Collects a four-character password-reset code in four one-character boxes, then writes it to the
 * hosting ForgetPwdActivity and switches to the reset-password screen. onCreateView reads the
 * address from the activity's phone field before bindViews uses it. bindViews wires a watcher on
 * each box and starts the resend countdown. Every watcher calls checkCodeComplete, which fires
 * onCodeEntered once all boxes are full. countDownSeconds and countDownTask are shared by
 * startCountDown, the task itself and onCodeEntered, which stops the ticking before navigating
 * away.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.ForgetPwdActivity;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.ToastUtils;
public class ForgetPwdCodeFragment extends ToolbarFragment implements View.OnClickListener {

    /**
     * Seconds left before the resend button turns back to the main colour; startCountDown resets
     * it to 120 and each tick lowers it by one.
     */
    private int countDownSeconds = 120;
    private TextView resendCountDown;
    private View resendButton;

    private String email;
    private EditText codeInput1;
    private EditText codeInput2;
    private EditText codeInput3;
    private EditText codeInput4;

    /**
     * Posted on resendCountDown, so it runs on that view's UI thread. Each run reschedules itself
     * one second later until the count reaches zero.
     */
    private Runnable countDownTask = new Runnable() {
        @Override
        public void run() {
            // Stops ticking once the fragment is no longer added, because the update below needs
            // the activity.
            if (!isAdded()) {
                return;
            }

            // The first tick runs right after startCountDown posts it, so the label shows 119 at
            // once and reaches 0 about 119 seconds later.
            countDownSeconds -= 1;
            resendCountDown.setText(getActivity().getResources().getString(R.string.resend_email_time, countDownSeconds));

            if(countDownSeconds > 0) {
                resendCountDown.postDelayed(this, 1000);
            } else {
                // Only the background changes at zero; onClick handles the button the same whether
                // or not the countdown has finished.
                resendButton.setBackgroundResource(R.drawable.bg_main_color);
            }
        }
    };

    private Fragment nextFragment;

    /**
     * Builds the next screen up front and makes this instance its back target, so the reset
     * screen's back navigation can return here.
     */
    public ForgetPwdCodeFragment() {
        nextFragment = new ResetPasswordFragment();
        ((ResetPasswordFragment) nextFragment).setBackFragment(this);
    }

    /**
     * Each box must hold exactly one character. The check runs from every box's watcher, so the
     * boxes may be filled in any order. An empty box, or one holding two or more characters,
     * blocks completion.
     */
    private void checkCodeComplete() {
        if(codeInput1.getText().toString().length() == 1
                && codeInput2.getText().toString().length() == 1
                && codeInput3.getText().toString().length() == 1
                && codeInput4.getText().toString().length() == 1) {

            // Joins the boxes in order 1 to 4; for example, boxes holding "7", "0", "3" and "9"
            // give "7039".
            StringBuffer sb = new StringBuffer();
            sb.append(codeInput1.getText().toString())
                    .append(codeInput2.getText().toString())
                    .append(codeInput3.getText().toString())
                    .append(codeInput4.getText().toString());

            onCodeEntered(sb.toString());
        }
    }

    private void bindViews(View view) {
        codeInput1 = view.findViewById(R.id.forget_pwd_verify_code_1);
        codeInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus advances only when the box holds exactly one character, so clearing a box
                // leaves focus where it is.
                if(s.toString().length() == 1) {
                    codeInput2.requestFocus();
                }

                checkCodeComplete();
            }
        });

        codeInput2 = view.findViewById(R.id.forget_pwd_verify_code_2);
        codeInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length() == 1) {
                    codeInput3.requestFocus();
                }

                checkCodeComplete();
            }
        });

        codeInput3 = view.findViewById(R.id.forget_pwd_verify_code_3);
        codeInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length() == 1) {
                    codeInput4.requestFocus();
                }

                checkCodeComplete();
            }
        });

        codeInput4 = view.findViewById(R.id.forget_pwd_verify_code_4);
        codeInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last box has no box after it, so its watcher only checks for completion.
                checkCodeComplete();
            }
        });

        resendCountDown = view.findViewById(R.id.forget_pwd_verify_resend_count_down);

        resendButton = view.findViewById(R.id.forget_password_resend);
        resendButton.setOnClickListener(this);

        TextView sendText = view.findViewById(R.id.forget_pwd_verify_tip);
        // The tip shows the address read in onCreateView, which must therefore run before this
        // line.
        String sendMessage = getActivity().getResources().getString(R.string.send_verify_code_to, email);
        sendText.setText(sendMessage);

        // The countdown restarts each time the view is created.
        startCountDown();
    }

    private void startCountDown() {
        // Resets to 120 and greys the button; a pending tick is removed first, so one chain ticks.
        countDownSeconds = 120;
        resendButton.setBackgroundResource(R.drawable.bg_gray);
        resendCountDown.removeCallbacks(countDownTask);
        resendCountDown.post(countDownTask);
    }

    private void onCodeEntered(String code) {
        // The activity is null once the fragment is detached; the code is then not stored.
        ForgetPwdActivity activity = ((ForgetPwdActivity) getActivity());
        if(activity != null) {
            activity.verifyCode = code;
        }

        // Stops the ticking so the task does not keep posting while the next screen is shown.
        resendCountDown.removeCallbacks(countDownTask);
        // Navigation depends on the inherited resumed flag; when it is false, the code is stored
        // but the screen stays.
        if(resumed) {
            switchFragment(R.id.fragment_registration, nextFragment, true);
        }
    }

    /**
     * Sends the stored address to the same endpoint as the first request. Only success shows a
     * toast and restarts the countdown; the error callback does nothing.
     */
    public void requestResend() {
        RequestParams params = new RequestParams();
        params.put("email", email);
        ApiClient.getInstance().postWithContext(getActivity(), "base/forgot_pwd", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                ToastUtils.show(R.string.verify_code_sent);
                startCountDown();
            }

            @Override
            public void onError(JSONObject errorResponse) { }
        });
    }

    @Override
    protected void initNavigation() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the fragment set through setBackFragment, which is the start screen
                // when that screen created this one.
                switchFragment(R.id.fragment_registration, backFragment, false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.forget_password_resend) {
            requestResend();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_forget_pwd_code, container, false);

        titleViewId = R.id.toolbar_title;
        toolbar = view.findViewById(R.id.main_toolbar);

        if (getActivity() != null) {
            ForgetPwdActivity myActivity = (ForgetPwdActivity) getActivity();
            // The start screen stores the entered email in the activity's phone field, which is
            // why it is read as the email here.
            email = myActivity.phone;
        }

        bindViews(view);
        return view;
    }
}
