/*
 * Hosts three child list fragments behind a custom-styled TabLayout and shows one at a time in a
 * single content frame. Each tab's localized title is both its tag and its key in the fragment
 * map, so a selection shows the matching child and a deselection hides the previous one. A "new"
 * dot on each tab reflects the profile manager's badge counts. The dots are redrawn when the view
 * is created and whenever a Vacant event arrives over EventBus, which is registered only while the
 * view exists. Children that implement Refreshable are refreshed just after being shown.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Vacant;
import com.altavel.dating.bbw.wink.model.Badge;
import com.altavel.dating.bbw.wink.ui.listener.Refreshable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LinksFragment extends ToolbarFragment implements TabLayout.OnTabSelectedListener {
    private Fragment currentFragment;
    private TabLayout tabLayout;
    /**
     * LinkedHashMap keeps insertion order, so tab positions 0, 1 and 2 follow the put order in
     * initTabs (visitor, likes, flirter), which is the position mapping getBadgeCount relies on.
     */
    private Map<String, Fragment> fragments = new LinkedHashMap<>();

    /**
     * The title doubles as the tag so onTabSelected and onTabUnselected can find the matching
     * fragment in the map.
     */
    private void addTab(String s, boolean select) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(createTabView(s));
        tab.setTag(s);
        tab.view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        tabLayout.addTab(tab, select);
    }

    /**
     * Maps a tab position to its unread count: 1 gives likes, 2 gives flirts, and any other value,
     * including position 0 for the visitor tab, gives views.
     */
    private int getBadgeCount(int count) {
        Badge b = UserProfileManager.getInstance().getBadge();
        switch (count) {
            case 1:
                return b.getNewLikeMeCount();

            case 2:
                return b.getNewFlirtMeCount();

            default:
                return b.getNewViewedMeCount();
        }
    }

    private void initTabs(View v) {
        // raw numbers are drawable resource ids for the empty-state image
        if (fragments.isEmpty()) {
            // The map is filled only while empty, so a view recreated for the same fragment
            // instance reuses the same child instances instead of building new ones beside those
            // the child manager already holds.
            fragments.put(getString(R.string.visitor), TrackListFragment.newInstance("link/view_list", 4, true, R.string.no_viewed_me_t, R.string.no_viewed_me,
                    2131231252,
                    R.string.viewed_me_tip, R.string.see_visitors));
            fragments.put(getString(R.string.likes), new LikerListFragment());
            fragments.put(getString(R.string.flirter), TrackListFragment.newInstance("link/flirt_list", 2, true, R.string.no_flirt_me_t, R.string.no_flirt_me,
                    2131231248,
                    R.string.flirt_me_tip, R.string.see_flirts));
        }

        tabLayout = (TabLayout) v.findViewById(R.id.links_tabs);
        // The listener is set before any tab is added, so selecting the first tab as it is added
        // reaches onTabSelected and shows its fragment.
        tabLayout.setOnTabSelectedListener(this);

        // Counting from 1 makes only the first key added get select=true.
        int index = 1;
        for (String key : fragments.keySet()) {
            addTab(key, index == 1);
            ++index;
        }
    }

    private void selectTab(int i) {
        // Expects i to be an existing tab position between 0 and the tab count minus 1.
        tabLayout.getTabAt(i).select();
    }

    private void refreshCurrentFragment() {
        // Reached only through showFragment, which posts this call only after checking that
        // currentFragment is Refreshable.
        Refreshable s = (Refreshable) currentFragment;
        s.refresh();
    }

    private void updateBadges() {
        // Does nothing before onCreateView has built the tabs, for example when a badge event
        // comes early, and handles only the three-tab layout from initTabs.
        if (tabLayout == null || tabLayout.getTabCount() != 3) {
            return;
        }

        for (int i = 0; i < 3; ++i) {
            TabLayout.Tab at = tabLayout.getTabAt(i);
            if (at != null) {
                View view = at.getCustomView();
                View v = view.findViewById(R.id.tab_new);
                // For example, a likes count of 3 at position 1 shows the dot, while a count of 0
                // removes it with GONE.
                int visible = getBadgeCount(i) > 0 ? View.VISIBLE : View.GONE;
                v.setVisibility(visible);
            }
        }
    }

    /**
     * May be called before the view exists. With tabs present, the selection is posted to run
     * after the pending layout; otherwise it is retried once after 500 ms, and selectTab still
     * needs tabLayout to be set by then.
     */
    public void selectTabAt(final int index) {
        Runnable r = () -> selectTab(index);
        if (tabLayout != null) {
            tabLayout.post(r);
        } else {
            new Handler().postDelayed(r, 500);
        }
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    protected void showFragment(String key) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Set before the commit so that the posted refresh below acts on the fragment just chosen.
        currentFragment = fragments.get(key);
        // The first showing adds the child to the content frame; later showings only unhide it,
        // which keeps its existing state.
        if (!fm.getFragments().contains(currentFragment)) {
            ft.add(R.id.links_content_frame, currentFragment);
        } else {
            ft.show(currentFragment);
        }

        ft.commit();

        if (currentFragment instanceof Refreshable) {
            // Posted so the refresh runs after the current tab callback has returned, not inside
            // it.
            new Handler().post(() -> refreshCurrentFragment());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeChange(Vacant vacant) {
        updateBadges();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_links, container, false);
        // Guarded because onCreateView can run again for the same instance, and EventBus rejects a
        // second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initTabs(view);
        updateBadges();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView so that no badge events touch views that
        // have been torn down.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.getUserVisibleHint() && currentFragment instanceof Refreshable) {
            Log.i("LinkFr", "On Resume and visible now");
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Selected style: main color, bold, 24sp and a visible indicator; onTabUnselected reverts
        // each of these settings.
        View v = tab.getCustomView();
        TextView textView = (TextView) v.findViewById(R.id.tab_title);
        textView.setTextColor(getResources().getColor(R.color.main_color));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(24);
        v.findViewById(R.id.tab_indicator).setVisibility(View.VISIBLE);
        showFragment((String) tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View v = tab.getCustomView();
        TextView textView = (TextView) v.findViewById(R.id.tab_title);
        textView.setTextColor(getResources().getColor(R.color.f1a1a1a));
        textView.setTypeface(Typeface.DEFAULT);
        textView.setTextSize(20);
        v.findViewById(R.id.tab_indicator).setVisibility(View.GONE);
        hideFragment((String) tab.getTag());
    }

    protected View createTabView(String s) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the TabLayout takes ownership of the view through
        // setCustomView.
        View v = inflater.inflate(R.layout.l_link_tab_view, null);
        TextView textView = (TextView) v.findViewById(R.id.tab_title);
        textView.setText(s);
        return v;
    }

    /**
     * Hides the fragment only if it was already added; otherwise the transaction commits with
     * nothing in it.
     */
    protected void hideFragment(String key) {
        Fragment f = fragments.get(key);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.getFragments().contains(f)) {
            ft.hide(f);
        }
        ft.commit();
    }
}
