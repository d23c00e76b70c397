/*
 * Shows two tabbed panes, received and sent requests, in one container and switches between them
 * by hiding and showing fragments instead of replacing them. Fragments are kept in a map under the
 * same tags used with the fragment manager. This lets initFragments reuse restored instances, and
 * lets showFragment add each fragment only the first time it is shown. Every tab click restyles
 * the tab labels, then shows the chosen fragment and hides the other, each in its own committed
 * transaction.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.fragment.RequestListFragment2;
import com.altavel.dating.bbw.wink.fragment.RequestTabFragment;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestActivity extends BaseActivity implements View.OnClickListener {
    private Fragment currentFragment;
    private Map<String, Fragment> fragments = new LinkedHashMap<>();
    private LinearLayout backLayout;
    private TextView receivedTab;
    private TextView sentTab;

    private void selectReceivedTab() {
        sentTab.setTextColor(getResources().getColor(R.color.gray_666666));
        receivedTab.setTextColor(getResources().getColor(R.color.f1a1a1a));
        receivedTab.setTypeface(null, Typeface.BOLD);
        sentTab.setTypeface(null, Typeface.NORMAL);
    }

    private void selectSentTab() {
        sentTab.setTextColor(getResources().getColor(R.color.f1a1a1a));
        receivedTab.setTextColor(getResources().getColor(R.color.gray_666666));
        sentTab.setTypeface(null, Typeface.BOLD);
        receivedTab.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Looks up fragments by tag first, so that after the activity is recreated with restored
     * fragments, those instances are reused instead of new copies being stacked in req_frame.
     */
    private void initFragments() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment received = fm.findFragmentByTag("Received");
        Fragment sent = fm.findFragmentByTag("Sent");
        fragments.put("Received", received != null ? received : new RequestTabFragment());
        fragments.put("Sent", sent != null ? sent : new RequestListFragment2());
    }

    private void initViews() {
        backLayout = findViewById(R.id.req_back);
        receivedTab = findViewById(R.id.received);
        sentTab = findViewById(R.id.sent);

        backLayout.setOnClickListener(this);
        receivedTab.setOnClickListener(this);
        sentTab.setOnClickListener(this);

        initFragments();

        selectReceivedTab();
        // On a fresh start Sent has not been added yet, so hiding it commits an empty transaction.
        showFragment("Received");
        hideFragment("Sent");
    }

    protected void hideFragment(String tag) {
        Fragment fragment = fragments.get(tag);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A fragment that was never shown was never added, so hiding it is skipped; the
        // transaction is still committed, empty.
        if (fm.getFragments().contains(fragment))
            ft.hide(fragment);
        ft.commit();
    }

    protected void showFragment(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        currentFragment = fragments.get(tag);
        // On first display the fragment is added with its tag, which is what later
        // findFragmentByTag calls rely on. For example, the first tap on Sent adds it to
        // req_frame, and later taps only show it.
        if (!fm.getFragments().contains(currentFragment)) {
            ft.add(R.id.req_frame, currentFragment, tag);
        } else {
            ft.show(currentFragment);
        }
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.req_back:
                finishActivity();
                applySlideTransition();
                break;
            case R.id.received:
                selectReceivedTab();
                showFragment("Received");
                hideFragment("Sent");
                break;
            case R.id.sent:
                selectSentTab();
                showFragment("Sent");
                hideFragment("Received");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fade transition is applied before super.onCreate, not after it.
        applyFadeTransition();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_request);
        initViews();
    }
}
