/*
 * Hosts the password-reset flow: on first creation it adds ForgetPwdStartFragment into the
 * fragment_registration container, and it keeps phone and verifyCode as public fields that survive
 * recreation through the saved-instance bundle.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.fragment.ForgetPwdStartFragment;

public class ForgetPwdActivity extends BaseActivity {

    /**
     * Public so other code can read and set them during the flow; onSaveInstanceState writes them
     * and onCreate restores them.
     */
    public String phone;
    public String verifyCode;

    private void addRegistrationFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
        ForgetPwdStartFragment fragment = new ForgetPwdStartFragment();
        transaction.add(R.id.fragment_registration, fragment);
        transaction.commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        statusBarColor = Color.WHITE;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_reg);
        // Added only on first creation; after recreation the fragment manager restores the
        // fragment already added, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            addRegistrationFragment();
        } else {
            phone = savedInstanceState.getString("phone");
            verifyCode = savedInstanceState.getString("verifyCode");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("phone", phone);
        outState.putString("verifyCode", verifyCode);
    }
}
