/*
 * Top-level match screen with two tabs, "search" (gallery, a QuickSearchFragment2) and "tapit"
 * (nearby, a QuickMatchFragment2). It shows and hides them in one child frame using tagged
 * transactions, so the instances can be found again when the view is recreated. The toolbar opens
 * the filter dialog, the map screen and the match list, and shows a new-match dot driven by Vacant
 * events. The selected tab decides filterType, which is passed to the map, the dialog and the
 * SubjectHolder events. Refresh requests from the dialog or a Stub event go to whichever child is
 * active. Picker results are fed into the open dialog for VIP users, while other users are sent to
 * the VIP page.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Stub;
import com.altavel.dating.bbw.wink.data.SubjectHolder;
import com.altavel.dating.bbw.wink.data.Vacant;
import com.altavel.dating.bbw.wink.model.Badge;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.MapActivity;
import com.altavel.dating.bbw.wink.presentation.activity.MatchListActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.SearchFilterDialog;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuickMatchFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    private Fragment currentFragment;
    /**
     * Keys are the tab tags "search" and "tapit", which are also the fragment tags used in
     * showFragment, so onCreateView can recover restored children by the same names.
     */
    private Map<String, Fragment> fragments = new HashMap<>();

    private TabLayout tabLayout;
    private View likeNewBadge;

    private ImageView mapButton;
    private RelativeLayout mapTip;
    private ImageView likeButton;

    private SearchFilterDialog filterPanel;
    /**
     * Stays null until a tab is selected, then becomes "search_preference" for nearby or
     * "filter_preference" for gallery.
     */
    private String filterType;

    private void showFragment(String key) {
        currentFragment = fragments.get(key);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.getFragments().contains(currentFragment)) {
            ft.show(currentFragment);
        } else {
            // The key is given as the fragment tag so that findFragmentByTag in onCreateView can
            // return this instance after recreation.
            ft.add(R.id.quick_match_main_frame, currentFragment, key);
        }

        ft.commit();
    }

    /**
     * The nearby child is told to show its search directly, while the gallery child is reached
     * through a SubjectHolder event carrying the current filterType; any other current fragment,
     * including null, is left alone.
     */
    public void refreshSearch() {
        if (currentFragment instanceof QuickMatchFragment2) {
            ((QuickMatchFragment2) currentFragment).showSearch();
        } else if (currentFragment instanceof QuickSearchFragment2) {
            EventBus.getDefault().post(new SubjectHolder(filterType));
        }
    }

    private void addTab(String display, String tag, boolean select) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(createTabView(display));
        tab.setTag(tag);
        tab.view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        tabLayout.addTab(tab, select);
    }

    private View createTabView(String title) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the TabLayout adopts it as the tab's custom view.
        View v = inflater.inflate(R.layout.l_toolbar_tab_view, null);
        TextView textView = (TextView) v.findViewById(R.id.tab_title);
        textView.setText(title);
        return v;
    }

    /**
     * Hides the fragment only if the child manager already has it; otherwise an empty transaction
     * is committed.
     */
    private void hideFragment(String key) {
        Fragment f = fragments.get(key);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.getFragments().contains(f)) {
            ft.hide(f);
        }

        ft.commit();
    }

    private void initToolbar(View v) {
        likeNewBadge = v.findViewById(R.id.quickmatch_toolbar_like_new);
        v.findViewById(R.id.quickmatch_toolbar_filter).setOnClickListener(this::onFilterClicked);
        mapButton = (ImageView) v.findViewById(R.id.map_search);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MapActivity.class);
                intent.putExtra("filterType", filterType);
                ((BaseActivity) getActivity()).launchIntent(intent);
            }
        });
        mapTip = (RelativeLayout) v.findViewById(R.id.tip_map);
        // When AppHelper allows it, the map tip shows for 3500 ms and is then hidden by the posted
        // runnable.
        if (AppHelper.shouldShowToMap()) {
            mapTip.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mapTip.setVisibility(View.GONE);
                }
            }, 3500);
        }

        likeButton = (ImageView) v.findViewById(R.id.quickmatch_toolbar_like);
        likeButton.setOnClickListener(this::onLikeClicked);

        tabLayout = (TabLayout) v.findViewById(R.id.quickmatch_toolbar_tabs);
        // The listener is registered before the tabs are added; gallery is added unselected and
        // nearby selected, so nearby is the tab shown at start.
        tabLayout.setOnTabSelectedListener(this);
        addTab(getResources().getString(R.string.gallery), "search", false);
        addTab(getResources().getString(R.string.nearby), "tapit", true);
    }

    private void onFilterClicked(View v) {
        createFilterPanel();
    }

    private void onLikeClicked(View v) {
        ((BaseActivity) getActivity()).launchActivity(getActivity(), MatchListActivity.class);
    }

    private void onPanelRefresh() {
        // Same dispatch as refreshSearch; this is the callback the filter dialog receives from
        // createFilterPanel.
        if (currentFragment instanceof QuickMatchFragment2) {
            ((QuickMatchFragment2) currentFragment).showSearch();
        } else if (currentFragment instanceof QuickSearchFragment2) {
            EventBus.getDefault().post(new SubjectHolder(filterType));
        }
    }

    private void openVipPage() {
        AnalyticsLogger.logEvent("filter_search_vip", new Bundle());
        ((BaseActivity) getActivity()).launchActivityWithTransition(getActivity(), VipActivity.class, 2);
    }

    private void updateLikeNewVisibility() {
        Badge badge = UserProfileManager.getInstance().getBadge();
        // For example, a new-match count of 0 hides the dot, while any positive count shows it.
        int visible = badge.getNewMatchCount() > 0 ? View.VISIBLE : View.GONE;
        likeNewBadge.setVisibility(visible);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK, such as a cancelled picker, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5002:
                    // VIP status is checked when the result arrives; a non-VIP user gets the VIP
                    // page and the picked value is dropped.
                    UserInfo user = UserProfileManager.getInstance().getUserInfo();
                    if (user.isVip()) {
                        LocationNode country = (LocationNode) data.getSerializableExtra("country");
                        LocationNode state = (LocationNode) data.getSerializableExtra("state");
                        LocationNode city = (LocationNode) data.getSerializableExtra("city");
                        if (filterPanel != null) {
                            // Any level that was not chosen is passed as an empty id, so picking
                            // only a country yields (countryId, "", ""); if no dialog was ever
                            // opened, filterPanel is null and the result is dropped.
                            filterPanel.onLocationSelected(country != null ? country.id : "",
                                    state != null ? state.id : "",
                                    city != null ? city.id : "");
                        }
                    } else {
                        openVipPage();
                    }
                    break;

                case 5003:
                    if (UserProfileManager.getInstance().getUserInfo().isVip()) {
                        if (filterPanel != null) {
                            // If the "result" extra is missing, 0 is passed.
                            filterPanel.onBodyTypeSelected(data.getIntExtra("result", 0));
                        }
                    } else {
                        openVipPage();
                    }
                    break;

                case 5004:
                    if (UserProfileManager.getInstance().getUserInfo().isVip()) {
                        if (filterPanel != null) {
                            filterPanel.onEthnicitySelected(data.getIntExtra("result", 0));
                        }
                    } else {
                        openVipPage();
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeChange(Vacant vacant) {
        updateLikeNewVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_quick_match_main, container, false);

        // After recreation the child manager restores the children under their tags; reusing them
        // avoids putting a second copy into the frame.
        Fragment restoredSearch = getChildFragmentManager().findFragmentByTag("search");
        Fragment restoredTapit = getChildFragmentManager().findFragmentByTag("tapit");
        fragments.put("search", restoredSearch != null ? restoredSearch : new QuickSearchFragment2());
        fragments.put("tapit", restoredTapit != null ? restoredTapit : new QuickMatchFragment2());
        // A restored gallery child is hidden here because nearby is the tab selected at start, and
        // no unselect event will arrive for gallery to hide it.
        if (restoredSearch != null) {
            hideFragment("search");
        }
        // Must follow the map setup, because adding the tabs selects nearby and immediately calls
        // showFragment for "tapit".
        initToolbar(v);

        // Guarded because EventBus rejects registering the same subscriber twice when the view is
        // recreated.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefresh(Stub stub) {
        refreshSearch();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        View v = tab.getCustomView();
        TextView textView = (TextView) v.findViewById(R.id.tab_title);
        // Selection changes only the weight and size (bold, 24sp); the color matches the
        // unselected state, and the indicator stays hidden in both states.
        textView.setTextColor(getResources().getColor(R.color.f1a1a1a));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(24);
        v.findViewById(R.id.tab_indicator).setVisibility(View.GONE);
        showFragment((String) tab.getTag());
        // Nearby is recognised by its tag, while gallery is recognised by the type of
        // currentFragment, which showFragment has just set, so this check must come after it.
        if ("tapit".equals(tab.getTag())) {
            AnalyticsLogger.logEvent("nearby", new Bundle());
            setFilterType("search_preference");
        } else if (currentFragment instanceof QuickSearchFragment2) {
            AnalyticsLogger.logEvent("gallery", new Bundle());
            setFilterType("filter_preference");
        }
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

    public void setFilterType(String type) {
        filterType = type;
    }

    public void createFilterPanel() {
        // The dialog receives the filterType that is current when it opens; the reference is kept
        // so onActivityResult can pass picker results to it.
        filterPanel = SearchFilterDialog.show(getActivity(), filterType, () -> onPanelRefresh());
    }

}
