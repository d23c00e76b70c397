/*
 * Hosts the verification flow in one frame and picks the fragment from the cached user's verify
 * status. A status of 3 or 4 shows VerifyResultFragment; any other value shows
 * VerifyIntroFragment. Activity results that arrive through onResult are passed on to each
 * attached fragment that implements ActivityResultListener.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.fragment.VerifyIntroFragment;
import com.altavel.dating.bbw.wink.fragment.VerifyResultFragment;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.base.ActivityResultListener;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;

import java.util.List;

public class VerificationActivity extends BaseActivity implements ActivityResultListener {
    private void showVerificationFragment() {
        Fragment fragment;
        UserInfo userInfo = UserProfileManager.getInstance().getUserInfo();
        // The status is read once from the cached profile when the activity is created; a later
        // change needs a new activity to show a different fragment.
        switch (userInfo.getVerifyStatus()) {
            case 3:
            case 4:
                fragment = new VerifyResultFragment();
                break;
            default:
                fragment = new VerifyIntroFragment();
                break;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace leaves a single fragment in the frame, dropping any fragment restored there
        // after recreation.
        fragmentTransaction.replace(R.id.activity_verification_frame, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onResult(int requestCode, Intent data) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Every fragment in the manager that implements the listener gets the result, not only the
        // one in the frame.
        for(Fragment f : fragments){
            if(f instanceof ActivityResultListener){
                ((ActivityResultListener) f).onResult(requestCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition preset is applied after super.onBackPressed.
        applyTransitionPreset(8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_verification);
        showVerificationFragment();
    }
}
