/*
 * Hosts the step-by-step registration flow. onCreate sets a white status bar colour before the
 * base class runs, makes the status bar transparent, inflates the layout, creates or reuses one
 * RegStore, and on first launch adds a RegisterStepFragment to the register container with slide
 * animations. Fragments share that store through getRegStore and report themselves through
 * setCurrentFragment.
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
import com.altavel.dating.bbw.wink.tool.WindowUtil;
import com.altavel.dating.bbw.wink.fragment.RegisterStepFragment;

public class RegisterActivity extends BaseActivity {

    private Fragment currentFragment;
    /**
     * Created in onCreate before RegisterStepFragment is added, so the fragment can read it as
     * soon as it attaches.
     */
    private RegStore regStore;

    private void addRegisterFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
        transaction.add(R.id.frag_register, new RegisterStepFragment());
        transaction.commit();
    }

    public RegStore getRegStore() {
        return regStore;
    }

    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return regStore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class sees white while it runs; the transparent
        // status bar call comes only after super.onCreate.
        statusBarColor = Color.WHITE;
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);

        setContentView(R.layout.activity_reg);
        regStore = (RegStore) getLastCustomNonConfigurationInstance();
        if (regStore == null) {
            regStore = new RegStore();
        }
        if (savedInstanceState == null) {
            addRegisterFragment();
        }
    }
}
