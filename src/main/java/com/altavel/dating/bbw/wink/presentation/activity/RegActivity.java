/*
 * Hosts the account registration flow. onCreate sets a white status bar colour before the base
 * class runs, inflates the layout, creates or reuses one RegStore, and on first launch adds an
 * AccountFragment to the registration container with slide animations. Fragments reach the shared
 * store through getRegStore and report themselves through setCurrentFragment.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.RegStore;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.fragment.AccountFragment;

public class RegActivity extends BaseActivity {

    private Fragment currentFragment;
    /**
     * Created in onCreate before the first fragment is added, so getRegStore is non-null from then
     * on.
     */
    private RegStore regStore;

    private void addRegisterFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
        fragmentTransaction.add(R.id.fragment_registration, new AccountFragment());
        fragmentTransaction.commit();
    }

    public RegStore getRegStore() {
        return regStore;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return regStore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        statusBarColor = Color.WHITE;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_reg);

        regStore = (RegStore) getLastCustomNonConfigurationInstance();
        if (regStore == null) {
            regStore = new RegStore();
        }
        if (savedInstanceState == null) {
            addRegisterFragment();
        }
    }
}
