/*
 * Edits a country, state and city, each a LocationNode passed in as a serializable extra, and
 * returns them under the same keys. Each level has a value row and a list, and tapping a row
 * toggles its own list. The lists are filled from the app database: countries once, states by the
 * chosen country's id, and cities by the chosen state's id. Choosing a country reloads states and
 * clears state and city, and choosing a state reloads cities and clears city, so a lower level is
 * always reset when its parent changes. The save button and the done action both return the
 * current three nodes.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.List;

/**
 * User location editor activity.
 */

public class UserLocationActivity extends ToolbarActivity implements
        View.OnClickListener {
    private TextView countryValue;
    private TextView stateValue;
    private TextView cityValue;
    private ListView countryList;
    private ListView stateList;
    private ListView cityList;
    private RelativeLayout countryRow;
    private RelativeLayout stateRow;
    private RelativeLayout cityRow;
    private TextView saveButton;

    private LocationAdapter countryAdapter;
    private LocationAdapter stateAdapter;
    private LocationAdapter cityAdapter;

    /**
     * These defaults are replaced in onCreate by the extras, which are null for any extra that is
     * absent.
     */
    private LocationNode country = new LocationNode();
    private LocationNode state = new LocationNode();
    private LocationNode city = new LocationNode();

    @Override
    protected void applySlideTransition() {
        applyTransitionPreset(3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_location);

        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;

        Intent intent = getIntent();
        country = (LocationNode) intent
                .getSerializableExtra("country");
        state = (LocationNode) intent
                .getSerializableExtra("state");
        city = (LocationNode) intent.getSerializableExtra("city");

        initToolbarTitleRes(R.string.location);

        // bindViews must run before showLocation, which writes into the value views and list views
        // it looks up.
        bindViews();
        showLocation(country, state, city);
    }

    private void bindViews() {
        countryValue = (TextView) findViewById(R.id.tv_country_value);
        stateValue = (TextView) findViewById(R.id.tv_state_value);
        cityValue = (TextView) findViewById(R.id.tv_city_value);

        countryList = (ListView) findViewById(R.id.tv_country_list);
        stateList = (ListView) findViewById(R.id.tv_state_list);
        cityList = (ListView) findViewById(R.id.tv_city_list);

        saveButton = (TextView) findViewById(R.id.save);

        countryRow = (RelativeLayout) findViewById(R.id.country);
        stateRow = (RelativeLayout) findViewById(R.id.state);
        cityRow = (RelativeLayout) findViewById(R.id.city);

        // All four views share this activity as their listener, and onClick dispatches on the view
        // id.
        saveButton.setOnClickListener(this);
        countryRow.setOnClickListener(this);
        stateRow.setOnClickListener(this);
        cityRow.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                Intent data = new Intent();
                // Sends the current nodes. Any level cleared by a parent selection goes out as
                // null.
                data.putExtra("country", country);
                data.putExtra("state", state);
                data.putExtra("city", city);
                setResult(RESULT_OK, data);
                finishPage();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // each row toggles its own list and hides the other two
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.city:
                countryList.setVisibility(View.GONE);
                stateList.setVisibility(View.GONE);
                // A list that is VISIBLE or INVISIBLE becomes GONE. Only a GONE list is shown.
                cityList.setVisibility(cityList.getVisibility() != View.GONE
                        ? View.GONE : View.VISIBLE);
                break;
            case R.id.country:
                countryList.setVisibility(countryList.getVisibility() != View.GONE
                        ? View.GONE : View.VISIBLE);
                stateList.setVisibility(View.GONE);
                cityList.setVisibility(View.GONE);
                break;
            case R.id.save:
                // Returns the same result as the toolbar done action.
                Intent data = new Intent();
                data.putExtra("country", country);
                data.putExtra("state", state);
                data.putExtra("city", city);
                setResult(RESULT_OK, data);
                finishPage();
                break;
            case R.id.state:
                countryList.setVisibility(View.GONE);
                stateList.setVisibility(stateList.getVisibility() != View.GONE
                        ? View.GONE : View.VISIBLE);
                cityList.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Swaps the items in the existing state adapter, so the click listener set in loadStates
     * stays. This needs loadStates to have run first. The adapter's selectedNode is not changed
     * here.
     */
    private void refreshStates(String cid) {
        List<LocationNode> states = BBWinkApp.getLocationService()
                .getChildNodes(cid, "state", false);
        stateAdapter.updateItems(states);
    }

    /**
     * Works the same way for cities and needs loadCities to have run first. It is called from the
     * state list's click handler.
     */
    private void refreshCities(String sid) {
        List<LocationNode> cities = BBWinkApp.getLocationService()
                .getChildNodes(sid, "city", false);
        cityAdapter.updateItems(cities);
    }

    /**
     * Stores the three nodes and writes the names of the non-empty ones. It then builds the
     * country, state and city adapters in that order, each filtered by the level above.
     */
    public void showLocation(final LocationNode country,
            final LocationNode state, final LocationNode city) {
        this.country = country;
        this.state = state;
        this.city = city;

        if (!AppHelper.isEmptyValue(country)) {
            countryValue.setText(country.name);
        }

        loadCountries();

        if (!AppHelper.isEmptyValue(state)) {
            stateValue.setText(state.name);
        }

        // A null country gives a parent id of " " for the state lookup. A null state does the same
        // for cities below.
        loadStates(country == null ? " " : country.id);

        if (!AppHelper.isEmptyValue(city)) {
            cityValue.setText(city.name);
        }

        loadCities(state == null ? " " : state.id);
    }

    /**
     * Creates a new adapter and listener on each call. Picking a city updates only the city and
     * its row, since no level lies below it.
     */
    private void loadCities(String sid) {
        List<LocationNode> cities = BBWinkApp.getLocationService()
                .getChildNodes(sid, "city", false);
        cityAdapter = new LocationAdapter(cities, city);
        cityList.setAdapter(cityAdapter);
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                city = (LocationNode) cityAdapter.getItem(position);
                cityValue.setText(city.name);

                cityAdapter.setSelectedNode(city);
                cityAdapter.notifyDataSetChanged();
                cityList.setVisibility(View.GONE);
            }
        });
    }

    private void loadStates(String cid) {
        List<LocationNode> states = BBWinkApp.getLocationService()
                .getChildNodes(cid, "state", false);
        stateAdapter = new LocationAdapter(states, state);
        stateList.setAdapter(stateAdapter);
        stateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Takes the tapped node from the adapter by position and marks it as the
                // highlighted one.
                state = (LocationNode) stateAdapter.getItem(position);
                stateValue.setText(state.name);

                stateAdapter.setSelectedNode(state);
                stateAdapter.notifyDataSetChanged();
                stateList.setVisibility(View.GONE);

                // Cities are reloaded under the new state. The city is cleared because the old one
                // was looked up under a different parent.
                cityAdapter.setSelectedNode(null);
                refreshCities(state.id);
                city = null;
                cityValue.setText("");
            }
        });
    }

    private void loadCountries() {
        List<LocationNode> countries = BBWinkApp.getLocationService().getCountries(false);
        countryAdapter = new LocationAdapter(countries, country);
        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Takes the tapped country and marks it as the highlighted one.
                country = (LocationNode) countryAdapter.getItem(position);
                countryValue.setText(country.name);

                countryAdapter.setSelectedNode(country);
                countryAdapter.notifyDataSetChanged();
                countryList.setVisibility(View.GONE);

                // States are reloaded under the new country, and both lower levels are cleared.
                stateAdapter.setSelectedNode(null);
                refreshStates(country.id);
                state = null;
                stateValue.setText("");
                city = null;
                cityValue.setText("");
                // state was just set to null, so this always builds a new city adapter for parent
                // id " ".
                loadCities(state == null ? " " : state.id);
            }
        });
    }

    /**
     * Holds one level's nodes along with the node to highlight. getView colours the row whose id
     * matches that node.
     */
    private class LocationAdapter extends BaseAdapter {
        private List<LocationNode> items;
        private LocationNode selectedNode;

        public LocationAdapter(List<LocationNode> items, LocationNode node) {
            this.items = items;
            this.selectedNode = node;
        }

        /**
         * Replaces the list reference and asks the list to redraw.
         */
        public void updateItems(List<LocationNode> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void setSelectedNode(LocationNode node) {
            this.selectedNode = node;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            LocationViewHolder holder;
            // Inflates a row only when there is no view to reuse. The holder is kept in the tag so
            // that a recycled row skips the view lookups.
            if (convertView == null) {
                holder = new LocationViewHolder();
                view = LayoutInflater.from(UserLocationActivity.this)
                        .inflate(R.layout.l_loc_item, null);
                holder.nameView = (TextView) view
                        .findViewById(R.id.location_item_text);
                holder.selectedMark = view
                        .findViewById(R.id.location_item_selected);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (LocationViewHolder) view.getTag();
            }

            LocationNode node = items.get(position);
            holder.nameView.setText(node.name);

            // highlight the selected node
            holder.nameView.setTextColor(getResources().getColor(
                    (selectedNode != null && AppHelper.objectsEqual(node.id,
                            selectedNode.id)) ? R.color.green : R.color.f1a1a1a));

            return view;
        }
    }

    /**
     * Caches a row's views for reuse. selectedMark is looked up but not changed by getView.
     */
    private static class LocationViewHolder {
        TextView nameView;
        View selectedMark;
    }
}
