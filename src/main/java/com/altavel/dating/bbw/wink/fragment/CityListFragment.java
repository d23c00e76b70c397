/*
 * Shows the cities of the state held by the hosting LocActivity as a list with a letter side bar,
 * and hands the tapped city back to that activity before asking it to return its result.
 * onCreateView binds the views first and then loads the cities, since loadCities needs the list
 * and side bar. If the state has no cities, the picker finishes at once. The toolbar's navigation
 * swaps back to the fragment given to the constructor, and every call casts the host to
 * LocActivity, so it must be hosted there.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.presentation.activity.LocActivity;
import com.altavel.dating.bbw.wink.presentation.view.LetterSortSideBar;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.List;

public class CityListFragment extends ToolbarFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private LetterSortSideBar sideBar;
    private LocActivity.LocationAdapter adapter;

    /**
     * Keeps the fragment that the toolbar's navigation switches back to.
     */
    @SuppressLint("ValidFragment")
    public CityListFragment(Fragment fragment){
        backFragment = fragment;
    }

    private void initViews(View root){
        listView = (ListView) root.findViewById(R.id.fragment_location_list);
        listView.setOnItemClickListener(this);
        sideBar = (LetterSortSideBar) root.findViewById(R.id.fragment_location_side_bar);
        // Fills fields inherited from ToolbarFragment, which its toolbar and title code read.
        titleViewId = R.id.toolbar_title;
        toolbar = (Toolbar) root.findViewById(R.id.main_toolbar);
    }

    private void loadCities(){
        // The state id is the parent whose city children are listed; the current city id is read
        // only to preselect an earlier choice.
        String stateId = ((LocActivity)getActivity()).getState().id;
        String id = ((LocActivity)getActivity()).getCity().id;
        List<LocationNode> cities = BBWinkApp.getLocationService().getChildNodes(stateId, "city",
                ((LocActivity)getActivity()).isPreferenceMode());
        // With no cities for the state, the picker ends right away with only the state chosen.
        if(AppHelper.isEmptyValue(cities)) {
            ((LocActivity)getActivity()).returnResult();
        } else {
            adapter = new LocActivity.LocationAdapter(getActivity());
            adapter.setNodes(cities);
            listView.setAdapter(adapter);
            sideBar.setListView(listView);
            // An earlier city is highlighted, and indexOfChild looks up its position among the
            // state's children so the list scrolls to it.
            if (id != null && !id.isEmpty()) {
                adapter.setSelectedId(id);
                listView.setSelection(BBWinkApp.getLocationService().indexOfChild(stateId, id));
            }
        }
    }

    /**
     * With this constructor backFragment stays unset.
     */
    public CityListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.f_loc_list, container, false);
        initViews(root);
        loadCities();
        return root;
    }

    @Override
    protected void initNavigation() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(R.id.activity_location_frame, backFragment, false);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cities are the last level, so a tap stores the city and ends the picker at once.
        LocationNode city = (LocationNode) adapter.getItem(position);
        ((LocActivity)getActivity()).setCity(city);
        ((LocActivity)getActivity()).returnResult();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.cities);
    }
}
