/*
 * Gallery content with three sub-tabs, new, verified and online, each a QuickSearchFragment built
 * with index 0, 1 or 2 and hosted by the TabFragment base class. onCreateView inflates the layout,
 * names the content frame through containerId and calls setupTabs. onViewReady fills the inherited
 * map keyed by localized titles and binds the inherited tabLayout. The activate and deactivate
 * hooks restyle the plain TextView tab views and log an analytics event for the chosen sub-tab.
 * Activity results that reach this fragment are passed on to the current sub-tab.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;

public class QuickSearchFragment2 extends TabFragment {

    @Override
    protected View createTabView(String v) {
        // The tab view is a bare TextView, which onTabActivated and onTabDeactivated cast back to
        // restyle; the 15dp horizontal padding is converted to pixels for the current screen.
        TextView textView = new TextView(getActivity());
        textView.setBackgroundResource(R.color.trans);
        textView.setTextColor(getResources().getColor(R.color.gray_666666));
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setText(v);
        textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        textView.setPadding(AppHelper.convertDpToPx(getActivity(), 15), 0, AppHelper.convertDpToPx(getActivity(), 15), 0);
        return textView;
    }

    @Override
    protected void onViewReady(View v) {
        fragments.put(getResources().getString(R.string.new_t), QuickSearchFragment.newInstance(0));
        fragments.put(getResources().getString(R.string.verified), QuickSearchFragment.newInstance(1));
        fragments.put(getResources().getString(R.string.online), QuickSearchFragment.newInstance(2));
        tabLayout = (TabLayout) v.findViewById(R.id.quick_search_tabs);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive here are forwarded to the current sub-tab, if there is one.
        Fragment f = getCurrentFragment();
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_quick_search, container, false);
        containerId = R.id.quick_search_content;
        setupTabs(v);
        return v;
    }

    @Override
    protected void onTabActivated(TabLayout.Tab tab) {
        // Active style is white bold text on the green button drawable; onTabDeactivated restores
        // gray text, normal weight and a transparent background.
        TextView t = (TextView) tab.getCustomView();
        t.setTextColor(getActivity().getResources().getColor(R.color.white));
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setBackgroundResource(R.drawable.green_btn);
        // Switches on the displayed title text, so any title other than these three literals logs
        // no event.
        switch (t.getText().toString()) {
            case "Verified":
                AnalyticsLogger.logEvent("gallery_verified", new Bundle());
                break;
            case "Online":
                AnalyticsLogger.logEvent("gallery_online", new Bundle());
                break;
            case "New":
                AnalyticsLogger.logEvent("gallery_new", new Bundle());
                break;
        }
    }

    @Override
    protected void onTabDeactivated(TabLayout.Tab tab) {
        TextView t = (TextView) tab.getCustomView();
        t.setTextColor(getActivity().getResources().getColor(R.color.gray_666666));
        t.setTypeface(Typeface.DEFAULT);
        t.setBackgroundResource(R.color.trans);
    }

}
