/*
 * Base for screens that show one child fragment per tab. A subclass must have fragments, tabLayout
 * and containerId set by the time setupTabs uses them, and onViewReady runs first for that
 * purpose. The map's insertion order becomes the tab order. Selecting a tab adds its fragment to
 * the child fragment manager the first time and shows it after that, while unselecting hides it,
 * so each child keeps its state across switches.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.altavel.dating.bbw.wink.ui.listener.Refreshable;

import java.util.LinkedHashMap;
import java.util.Map;

public class TabFragment extends Fragment implements TabLayout.OnTabSelectedListener, Refreshable {
    protected int tabMode = TabLayout.MODE_FIXED;
    protected TabLayout tabLayout;
    protected int containerId;
    /**
     * Keyed by tab tag; a LinkedHashMap keeps insertion order, which setupTabs turns into tab
     * order.
     */
    protected Map<String, Fragment> fragments = new LinkedHashMap<>();
    /**
     * The fragment last shown by showFragment, used by refresh.
     */
    protected Fragment currentFragment;

    private void addTab(String tag, boolean active) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(createTabView(tag));
        tab.setTag(tag);
        tab.view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        tabLayout.addTab(tab, active);
    }

    /**
     * Casts without a check; it is only posted after showFragment has seen a Refreshable.
     */
    private void refreshCurrentFragment() {
        ((Refreshable) currentFragment).refresh();
    }

    @Override
    public void refresh() {
        if (currentFragment instanceof Refreshable) {
            ((Refreshable) currentFragment).refresh();
        }
    }

    protected Fragment getCurrentFragment() {
        // With no tab selected the position is -1, so getTabAt returns null and so does this
        // method.
        int index = tabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            return fragments.get(tab.getTag());
        } else {
            return null;
        }
    }

    protected View createTabView(String tag) {
        return new TextView(getContext());
    }

    protected void hideFragment(String tag) {
        Fragment fragment = fragments.get(tag);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A tab whose fragment was never shown has nothing in the manager, so nothing is hidden
        // and an empty transaction is committed.
        if (fm.getFragments().contains(fragment)) {
            ft.hide(fragment);
        }
        ft.commit();
    }

    protected void onViewReady(View view) {
        // Override to setup
    }

    protected void setupTabs(View view) {
        onViewReady(view);
        tabLayout.setTabMode(tabMode);
        // The listener is set before tabs are added, so adding the first tab as selected runs
        // onTabSelected and shows its fragment.
        tabLayout.setOnTabSelectedListener(this);
        // The counter starts at 1 and marks only the first key as active; with keys A, B and C
        // only A is selected.
        int i = 1;
        for (String key : fragments.keySet()) {
            addTab(key, i == 1);
            i++;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        onTabActivated(tab);
        String tag = (String) tab.getTag();
        showFragment(tag);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        onTabDeactivated(tab);
        String tag = (String) tab.getTag();
        hideFragment(tag);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Dont do anything
    }

    protected void onTabActivated(TabLayout.Tab tab) {
        // Let inherit to override
    }

    protected void onTabDeactivated(TabLayout.Tab tab) {
        // Let inherit to override
    }

    protected void showFragment(String tag) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        currentFragment = fragments.get(tag);
        if (!fm.getFragments().contains(currentFragment)) {
            ft.add(containerId, currentFragment);
        } else {
            ft.show(currentFragment);
        }
        ft.commit();

        // Refresh is posted rather than called so it runs after the commit, which itself executes
        // later on the main thread, once the fragment is attached.
        if (currentFragment instanceof Refreshable) {
            (new Handler()).post(this::refreshCurrentFragment);
        }
    }
}
