/*
 * Hosts two moment-list child fragments behind a fixed two-tab TabLayout and swaps between them by
 * showing and hiding them in the child FragmentManager. The first tab (tag 1) has a dropdown menu
 * of moment types, and the picked type becomes its label and that child's filter. The second tab
 * (tag 2) has no menu. Each tab uses a custom view whose indicator is sized to its label and shown
 * only while that tab is selected. While its view exists, the fragment is registered with EventBus
 * and refreshes the message icon on badge events. Activity results go to whichever child was shown
 * last.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Vacant;
import com.altavel.dating.bbw.wink.presentation.activity.CommentReplyActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.InterceptedRelativeLayout;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MomentTabsFragment extends ToolbarFragment
        implements TabLayout.OnTabSelectedListener, View.OnClickListener {

    /**
     * Keyed by tab tag (1 or 2). The same numbers, turned into strings, are the child fragment
     * tags, which lets findOrCreateChild reuse children the child manager already holds.
     */
    private Map<Integer, MomentListFragment> fragmentsByTab = new LinkedHashMap<>();

    private TabLayout tabLayout;

    /**
     * Set by showTabFragment to the last child shown, and read only by onActivityResult; it stays
     * null until a tab is first selected.
     */
    private Fragment currentFragment;

    /**
     * Built on the first menu open and reused after that; onDestroyView clears it because its item
     * listener holds the tab view it was built for.
     */
    private PopupWindow popupWindow;

    private ImageView msgLinkIcon;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_blog_tabs, container, false);
        // The guard is needed because EventBus rejects registering a subscriber that is already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        setupMsgLink(view);
        setupTabs(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // Closing the popup before dropping the reference keeps it from staying on screen once the
        // view is gone.
        dismissPopup();
        popupWindow = null;
    }

    private void updateMsgIcon() {
        // A count of 3 shows new_message_icon; a count of 0 shows ic_default_msg. onBadgeChange
        // repeats this check on each badge event.
        if (UserProfileManager.getInstance().getBadge().getNewMomentCount() > 0) {
            msgLinkIcon.setImageResource(R.drawable.new_message_icon);
        } else {
            msgLinkIcon.setImageResource(R.drawable.ic_default_msg);
        }
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    private void syncTabIndicatorWidth(final View moment_tabs) {
        final View indicatorFrame = moment_tabs.findViewById(R.id.moment_tab_indicator_frame);
        final View label = moment_tabs.findViewById(R.id.moment_tab_label);
        // The tag on the label marks that a listener is already attached, so later calls (one per
        // menu pick) return early instead of adding another listener.
        if (indicatorFrame == null || label == null || label.getTag(R.id.moment_tab_indicator_frame) != null) {
            return;
        }
        label.setTag(R.id.moment_tab_indicator_frame, Boolean.TRUE);
        // This listener is never removed, so it runs on every layout pass and keeps the indicator
        // width equal to the current label width after the text changes. It relayouts only on a
        // change, since setLayoutParams asks for another layout pass.
        label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int w = label.getWidth();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicatorFrame.getLayoutParams();
                if (params.width == w) return;
                params.width = w;
                indicatorFrame.setLayoutParams(params);
            }
        });
    }

    private void showMomentTypeMenu(View moment_tabs) {
        if (popupWindow == null) {
            // Inflated with no parent, because the PopupWindow gets its own fixed size of 90 by
            // 155 dp, converted to pixels.
            View content = LayoutInflater.from(getActivity()).inflate(R.layout.p_blog, null);
            popupWindow = new PopupWindow(content,
                    AppHelper.convertDpToPx(getActivity(), 90.0F),
                    AppHelper.convertDpToPx(getActivity(), 155.0F));
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(false);
            ListView listView = (ListView) popupWindow.getContentView().findViewById(R.id.popmenu_moment_type_list);
            if (listView != null) {
                // The adapter and the click handler both read R.array.moment_type, so click
                // position i picks the same text the row showed.
                listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.l_spinner_item, getResources().getStringArray(R.array.moment_type)));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        TextView label = moment_tabs.findViewById(R.id.moment_tab_label);
                        String text = getResources().getStringArray(R.array.moment_type)[i];
                        label.setText(text);
                        syncTabIndicatorWidth(moment_tabs);
                        // setupTabs always puts tag 1 in the map, so this lookup finds the first
                        // tab's child.
                        fragmentsByTab.get(1).setFilter(text);
                        popupWindow.dismiss();
                    }
                });
            }
        }

        // Anchored below the tab's custom view on every open, whether the popup is new or reused.
        popupWindow.showAsDropDown(moment_tabs);
    }

    private void addNewTab() {
        TabLayout.Tab tab = tabLayout.newTab();
        View moment_tabs = LayoutInflater.from(getActivity()).inflate(R.layout.l_blog_tab_item, null);

        moment_tabs.findViewById(R.id.moment_tab_arrow).setVisibility(View.VISIBLE);
        TextView label = moment_tabs.findViewById(R.id.moment_tab_label);
        // Starts as "New" until a menu pick replaces the text.
        label.setText("New");
        tab.setCustomView(moment_tabs);
        // Tapping the label opens or closes the type menu; onTabSelected and onTabUnselected
        // switch interception on this tab's title frame.
        label.setOnClickListener((v) -> {
            togglePopup(moment_tabs, v);
        });
        syncTabIndicatorWidth(moment_tabs);
        tab.setTag(1);
        tab.view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        // Adding the tab as selected fires onTabSelected, which shows the tag-1 child, because
        // setupTabs sets the listener first.
        tabLayout.addTab(tab, true);
    }

    private void addFollowedTab() {
        TabLayout.Tab tab = tabLayout.newTab();
        View moment_tabs = LayoutInflater.from(getActivity()).inflate(R.layout.l_blog_tab_item, null);
        View arrow = moment_tabs.findViewById(R.id.moment_tab_arrow);
        arrow.setVisibility(View.GONE);
        TextView label = moment_tabs.findViewById(R.id.moment_tab_label);
        label.setText(R.string.followed);
        tab.setCustomView(moment_tabs);
        syncTabIndicatorWidth(moment_tabs);
        tab.setTag(2);
        tab.view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        // Added unselected, so no selection callback runs for it; setupTabs hides its child
        // explicitly.
        tabLayout.addTab(tab, false);
    }

    private void setupTabs(View view) {
        // Both children are created up front, so lookups for tags 1 and 2 never return null.
        fragmentsByTab.put(1, findOrCreateChild(1));
        fragmentsByTab.put(2, findOrCreateChild(2));
        tabLayout = view.findViewById(R.id.moment_toolbar_tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Must come before addNewTab, or selecting the first tab as it is added would not show its
        // fragment.
        tabLayout.setOnTabSelectedListener(this);
        addNewTab();
        addFollowedTab();
        // On a first creation child 2 is not added yet, so this commits an empty transaction; when
        // the child manager already holds it, it is hidden.
        hideTabFragment(2);
    }

    private MomentListFragment findOrCreateChild(int tag) {
        Fragment existing = getChildFragmentManager().findFragmentByTag(String.valueOf(tag));
        // Reuses a MomentListFragment found under the tag string; anything else leads to a new
        // instance for that tag.
        return existing instanceof MomentListFragment ? (MomentListFragment) existing : MomentListFragment.newInstance(tag);
    }

    private void setupMsgLink(View view) {
        msgLinkIcon = view.findViewById(R.id.moment_comment_msg_link);
        msgLinkIcon.setOnClickListener(this);
        updateMsgIcon();
    }

    private void togglePopup(View moment_tabs, View tab) {
        // A second tap on the label closes the open menu instead of showing it again.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        showMomentTypeMenu(moment_tabs);
    }

    protected void showTabFragment(Integer tag) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentFragment = fragmentsByTab.get(tag);
        // The first show of a tag adds the child to moment_frame under its tag string; later
        // selections only show it. For example, the first pick of tab 2 adds it with tag "2".
        if (!fragmentManager.getFragments().contains(currentFragment)) {
            transaction.add(R.id.moment_frame, currentFragment, String.valueOf(tag));
        } else {
            transaction.show(currentFragment);
        }
        transaction.commit();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        View view = tab.getCustomView();

        // Only the tag-1 tab has the title frame whose interception is switched here.
        if (1 == ((Integer)tab.getTag())) {
            InterceptedRelativeLayout intercepted = view.findViewById(R.id.moment_tab_title_frame);
            intercepted.setIntercepted(false);
        }
        TextView label = view.findViewById(R.id.moment_tab_label);
        if (label != null) {
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }

        // The custom view draws its own indicator, so visibility marks the selected tab.
        view.findViewById(R.id.moment_tab_indicator).setVisibility(View.VISIBLE);
        showTabFragment((Integer) tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View view = tab.getCustomView();

        if (1 == ((Integer)tab.getTag())) {
            InterceptedRelativeLayout intercepted = view.findViewById(R.id.moment_tab_title_frame);
            intercepted.setIntercepted(true);
        }
        TextView label = view.findViewById(R.id.moment_tab_label);
        if (label != null) {
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }

        view.findViewById(R.id.moment_tab_indicator).setVisibility(View.GONE);
        hideTabFragment((Integer) tab.getTag());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    protected void hideTabFragment(Integer tag) {
        Fragment fragment = fragmentsByTab.get(tag);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Hiding applies only to a child that has been added; otherwise an empty transaction is
        // committed.
        if (fragmentManager.getFragments().contains(fragment)) {
            transaction.hide(fragment);
        }
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentFragment != null) {
            // Only the child shown last gets the result; nothing is forwarded before any tab has
            // been selected.
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on the main thread because it changes the icon view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeChange(Vacant ev) {
        updateMsgIcon();
    }

    public void dismissPopup() {
        // Does nothing when the popup was never built or was cleared in onDestroyView.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The message icon is the only view given this listener, and it opens the comment reply
        // screen.
        if (v.getId() == R.id.moment_comment_msg_link) {
            ((BaseActivity)getActivity()).launchIntent(new Intent(getActivity(), CommentReplyActivity.class));
        }
    }
}
