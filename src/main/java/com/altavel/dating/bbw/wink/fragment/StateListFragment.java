/*
 * Shows the states of the country held by the hosting LocActivity as a list with a letter side
 * bar, and stores the tapped state in that activity. A tap then either ends the picker or opens a
 * CityListFragment that returns here on back navigation. If the country has no states, the picker
 * finishes at once. The toolbar's navigation swaps back to the fragment given to the constructor,
 * and every call casts the host to LocActivity, so it must be hosted there.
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

public class StateListFragment extends ToolbarFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private LetterSortSideBar sideBar;
    private LocActivity.LocationAdapter adapter;

    /**
     * Keeps the fragment that the toolbar's navigation switches back to.
     */
    @SuppressLint("ValidFragment")
    public StateListFragment(Fragment fragment){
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

    private void loadStates(){
        // The country id is the parent whose state children are listed; the current state id is
        // read only to preselect an earlier choice.
        String parentId = ((LocActivity)getActivity()).getCountry().id;
        String id = ((LocActivity)getActivity()).getState().id;
        List<LocationNode> states = BBWinkApp.getLocationService().getChildNodes(parentId, "state",
                ((LocActivity)getActivity()).isPreferenceMode());
        // With no states for the country, the picker ends right away with only the country chosen.
        if(AppHelper.isEmptyValue(states)) {
            ((LocActivity)getActivity()).returnResult();
        } else {
            adapter = new LocActivity.LocationAdapter(getActivity());
            adapter.setNodes(states);
            listView.setAdapter(adapter);
            sideBar.setListView(listView);
            // An earlier state is highlighted, and indexOfChild looks up its position among the
            // country's children so the list scrolls to it.
            if (id != null && !id.isEmpty()) {
                adapter.setSelectedId(id);
                listView.setSelection(BBWinkApp.getLocationService().indexOfChild(parentId, id));
            }
        }
    }

    /**
     * With this constructor backFragment stays unset.
     */
    public StateListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.f_loc_list, container, false);
        initViews(root);
        loadStates();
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
        ((LocActivity)getActivity()).setState((LocationNode) adapter.getItem(position));
        ((LocActivity)getActivity()).setCity(new LocationNode());
        // The city is reset to a new node before either path, so a city from an earlier state is
        // not kept; in preference mode the first row ends the picker, and any other row opens the
        // city list with this fragment as its back target.
        if(position == 0 && ((LocActivity)getActivity()).isPreferenceMode())
            ((LocActivity)getActivity()).returnResult();
        else
            switchFragment(R.id.activity_location_frame, new CityListFragment(this), true);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.states);
    }
}
