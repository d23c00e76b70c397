/*
 * Shows the country list for the location picker hosted by LocActivity, the first step of a
 * country, state and city selection. It reads the current country and the preference-mode flag
 * from the activity and preselects that country. On a tap it stores the new country and clears
 * state and city before moving on.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.presentation.activity.LocActivity;
import com.altavel.dating.bbw.wink.presentation.view.LetterSortSideBar;

public class LocationListFragment extends ToolbarFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private LocActivity.LocationAdapter cityAdapter;
    private LetterSortSideBar sideBar;

    private void setupAdapter() {
        // The activity's current country id drives the preselection below; a null or empty id
        // leaves the list unselected at its top.
        String code = ((LocActivity) getActivity()).getCountry().id;
        cityAdapter = new LocActivity.LocationAdapter(getActivity());
        cityAdapter.setNodes(BBWinkApp.getLocationService().getCountries(((LocActivity) getActivity()).isPreferenceMode()));
        listView.setAdapter(cityAdapter);
        sideBar.setListView(listView);
        if (code != null && !code.isEmpty()) {
            cityAdapter.setSelectedId(code);
            // Scrolls to the selected country by its index in the location service's country list.
            int index = BBWinkApp.getLocationService().indexOfCountry(code);
            listView.setSelection(index);
        }
    }

    private void onBackClicked(View v) {
        getActivity().finish();
    }

    @Override
    protected void initNavigation() {
        // Back finishes the whole activity instead of switching fragments, and this override sets
        // no navigation icon.
        toolbar.setNavigationOnClickListener((v) -> onBackClicked(v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_loc_list, container, false);
        listView = rootView.findViewById(R.id.fragment_location_list);
        listView.setOnItemClickListener(this);
        sideBar = rootView.findViewById(R.id.fragment_location_side_bar);
        // Title view id and toolbar are set here because the base class uses them in
        // onActivityCreated and setTitle.
        titleViewId = R.id.toolbar_title;
        toolbar = rootView.findViewById(R.id.main_toolbar);
        setupAdapter();
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ((LocActivity) getActivity()).setCountry((LocationNode) cityAdapter.getItem(position));
        ((LocActivity) getActivity()).setState(new LocationNode());
        ((LocActivity) getActivity()).setCity(new LocationNode());
        // In preference mode the first row returns the result at once with state and city left
        // empty; any other row opens the state list for the chosen country, sliding forward.
        if (position == 0 && ((LocActivity) getActivity()).isPreferenceMode()) {
            ((LocActivity) getActivity()).returnResult();
        } else {
            switchFragment(R.id.activity_location_frame, new StateListFragment(this), true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, when the toolbar already exists, so the title is applied again each time
        // the screen starts.
        setTitle(R.string.countries);
    }
}
