/*
 * Hosts two like lists, "liked me" and "my likes", as tabs on the TabFragment base. onCreateView
 * sets the content container id and scrollable mode, then calls setupTabs. onViewReady registers
 * one TrackListFragment per tab title and binds tabLayout. Each tab uses a TextView label from
 * createTabView, restyled by the activate and deactivate hooks. Both pages share the path and
 * empty-state resources and differ only in their numeric argument and their tip and button
 * strings.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.tool.AppHelper;

public class LikerListFragment extends TabFragment {

    @Override
    protected View createTabView(String title) {
        // Labels are centred 16sp text with 15dp padding on each side, as wide as their text and
        // as tall as the tab.
        TextView tabView = new TextView(getActivity());

        tabView.setTextColor(getResources().getColor(R.color.f1a1a1a));
        tabView.setTextSize(16.0F);
        tabView.setGravity(Gravity.CENTER);

        tabView.setText(title);
        tabView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tabView.setPadding(AppHelper.convertDpToPx(getActivity(), 15.0F), 0, AppHelper.convertDpToPx(getActivity(), 15.0F), 0);

        return tabView;
    }

    @Override
    protected void onViewReady(View view) {
        fragments.put(getString(R.string.liked_me),
                TrackListFragment.newInstance("base/play_history", 6, true, R.string.no_liked_me_t, R.string.no_liked_me, R.drawable.nolikes, R.string.liked_me_tip, R.string.see_like_me));
        fragments.put(getString(R.string.my_likes),
                TrackListFragment.newInstance("base/play_history", -2, true, R.string.no_liked_me_t, R.string.no_liked_me, R.drawable.nolikes, R.string.i_liked_tip, R.string.see_all_likes));

        tabLayout = (TabLayout) view.findViewById(R.id.connections_tabs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_liker_list, container, false);

        this.containerId = R.id.connections_content;
        this.tabMode = TabLayout.MODE_SCROLLABLE;

        setupTabs(view);
        return view;
    }

    @Override
    protected void onTabActivated(TabLayout.Tab tab) {
        // The cast relies on the custom view being the TextView from createTabView. A selected tab
        // turns white and bold on green_btn, and onTabDeactivated restores the normal look.
        TextView label = (TextView) tab.getCustomView();
        label.setTextColor(getActivity().getResources().getColor(R.color.white));
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setBackgroundResource(R.drawable.green_btn);
    }

    @Override
    protected void onTabDeactivated(TabLayout.Tab tab) {
        TextView label = (TextView) tab.getCustomView();
        label.setTextColor(getActivity().getResources().getColor(R.color.f1a1a1a));
        label.setTypeface(Typeface.DEFAULT);
        label.setBackgroundResource(R.drawable.translent);
    }
}
