/*
 * Shows a bottom dialog where the user picks a country, then a state within it, then a city within
 * that state, and hands all three back when the select button is tapped. show stores the starting
 * selection, fills the labels and builds one adapter per level. Each adapter's item click stores
 * the pick, closes its list and refreshes any level below. The three selection fields are shared
 * by the click handlers and reported as they stand, so a level cleared by a higher pick arrives as
 * null.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.PanelLayoutHolder;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.List;

public class LocationPicker implements View.OnClickListener {
    private BaseDialog dialog;
    private Context context;
    private TextView tvCancel, tvSelect, tvCountry, tvState, tvCity;
    private ListView countryList, stateList, cityList;
    private LocationAdapter countryAdapter, stateAdapter, cityAdapter;
    /**
     * Placeholders only; show replaces all three with the nodes it is given, which may be null.
     */
    private LocationNode selectedCountry = new LocationNode();
    private LocationNode selectedState = new LocationNode();
    private LocationNode selectedCity = new LocationNode();
    private OnLocationSelectedListener listener;

    public interface OnLocationSelectedListener {

        void onLocationSelected(LocationNode country, LocationNode state, LocationNode city);
    }

    public LocationPicker(Context context, OnLocationSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        initDialog();
        bindViews();
    }

    private void initDialog() {
        if (dialog == null) {
            dialog = new BaseDialog.BaseDialogBuilder(context)
                    .setCancelable(true)
                    .setContentHolder(new PanelLayoutHolder(R.layout.p_loc_selector))
                    .setGravity(BaseDialog.DialogGravity.BOTTOM)
                    .create();
        }
    }

    /**
     * Rebuilds the country adapter from the location service each time show runs. The adapter
     * keeps the node passed here as its marked item, so later clicks change selectedCountry but
     * not which row shows the mark.
     */
    private void loadCountries() {
        List<LocationNode> countries = BBWinkApp.getLocationService().getCountries(false);
        countryAdapter = new LocationAdapter(countries, selectedCountry);
        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener((parent, view, position, id) -> {
            selectedCountry = (LocationNode) countryAdapter.getItem(position);
            tvCountry.setText(selectedCountry.name);
            // 8 is View.GONE and 0 is View.VISIBLE wherever these numbers appear.
            countryList.setVisibility(8);
            refreshStates(selectedCountry.id);
            // With no state chosen, the city list is emptied the way show() does for a null state.
            refreshCities(" ");
            // A new country invalidates the earlier state and city, so both selections and labels
            // are cleared and reach the listener as null unless picked again.
            selectedState = null;
            tvState.setText("");
            selectedCity = null;
            tvCity.setText("");
        });
    }

    /**
     * parentId is the country id, or " " when show had no country.
     */
    private void loadStates(String parentId) {
        List<LocationNode> states = BBWinkApp.getLocationService().getChildNodes(parentId, "state", false);
        stateAdapter = new LocationAdapter(states, selectedState);
        stateList.setAdapter(stateAdapter);
        stateList.setOnItemClickListener((parent, view, position, id) -> {
            selectedState = (LocationNode) stateAdapter.getItem(position);
            tvState.setText(selectedState.name);
            stateList.setVisibility(8);
            refreshCities(selectedState.id);
            // A new state clears the city the same way a new country clears both lower levels.
            selectedCity = null;
            tvCity.setText("");
        });
    }

    private void loadCities(String parentId) {
        List<LocationNode> cities = BBWinkApp.getLocationService().getChildNodes(parentId, "city", false);
        cityAdapter = new LocationAdapter(cities, selectedCity);
        cityList.setAdapter(cityAdapter);
        cityList.setOnItemClickListener((parent, view, position, id) -> {
            selectedCity = (LocationNode) cityAdapter.getItem(position);
            tvCity.setText(selectedCity.name);
            cityList.setVisibility(8);
        });
    }

    /**
     * Both the label rows and the value texts get this as click listener, so tapping either one
     * toggles the same list in onClick.
     */
    private void bindViews() {
        tvCancel = (TextView) dialog.getHolderView().findViewById(R.id.tv_cancle);
        tvSelect = (TextView) dialog.getHolderView().findViewById(R.id.tv_select);
        tvCountry = (TextView) dialog.getHolderView().findViewById(R.id.tv_country_value);
        tvState = (TextView) dialog.getHolderView().findViewById(R.id.tv_state_value);
        tvCity = (TextView) dialog.getHolderView().findViewById(R.id.tv_city_value);
        countryList = (ListView) dialog.getHolderView().findViewById(R.id.tv_country_list);
        stateList = (ListView) dialog.getHolderView().findViewById(R.id.tv_state_list);
        cityList = (ListView) dialog.getHolderView().findViewById(R.id.tv_city_list);
        tvCancel.setOnClickListener(this);
        tvSelect.setOnClickListener(this);
        tvCountry.setOnClickListener(this);
        tvState.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        dialog.getHolderView().findViewById(R.id.tv_country).setOnClickListener(this);
        dialog.getHolderView().findViewById(R.id.tv_state).setOnClickListener(this);
        dialog.getHolderView().findViewById(R.id.tv_city).setOnClickListener(this);
    }

    /**
     * Swaps the items of the adapter made in loadCities. It relies on show having run, which is
     * also the only way the clicks that call it get attached.
     */
    private void refreshCities(String parentId) {
        List<LocationNode> cities = BBWinkApp.getLocationService().getChildNodes(parentId, "city", false);
        cityAdapter.setItems(cities);
    }

    private void refreshStates(String parentId) {
        List<LocationNode> states = BBWinkApp.getLocationService().getChildNodes(parentId, "state", false);
        stateAdapter.setItems(states);
    }

    @Override
    public void onClick(View v) {
        // Opening one list always closes the other two; tapping the open list's header closes it
        // again.
        switch (v.getId()) {
            case R.id.tv_cancle:
                dialog.dismiss();
                return;
            case R.id.tv_city:
            case R.id.tv_city_value:
                countryList.setVisibility(8);
                stateList.setVisibility(8);
                cityList.setVisibility(cityList.getVisibility() != 8 ? 8 : 0);
                return;
            case R.id.tv_country:
            case R.id.tv_country_value:
                countryList.setVisibility(countryList.getVisibility() != 8 ? 8 : 0);
                stateList.setVisibility(8);
                cityList.setVisibility(8);
                return;
            case R.id.tv_select:
                // Reports the fields as they stand, nulls included; cancel dismisses without
                // calling the listener.
                listener.onLocationSelected(selectedCountry, selectedState, selectedCity);
                dialog.dismiss();
                return;
            case R.id.tv_state:
            case R.id.tv_state_value:
                countryList.setVisibility(8);
                stateList.setVisibility(stateList.getVisibility() != 8 ? 8 : 0);
                cityList.setVisibility(8);
                return;
            default:
                return;
        }
    }

    /**
     * Labels are only written for non-empty nodes, so an empty node leaves the label with whatever
     * text it had. A null country or state makes the child list load with " " as parent id.
     */
    public void show(LocationNode country, LocationNode state, LocationNode city) {
        selectedCountry = country;
        selectedState = state;
        selectedCity = city;

        if (!AppHelper.isEmptyValue(country)) {
            tvCountry.setText(country.name);
        }
        loadCountries();

        if (!AppHelper.isEmptyValue(state)) {
            tvState.setText(state.name);
        }
        loadStates(country == null ? " " : country.id);

        if (!AppHelper.isEmptyValue(city)) {
            tvCity.setText(city.name);
        }
        loadCities(state == null ? " " : state.id);
        dialog.show();
    }

    /**
     * Row adapter shared by the three levels; selected is fixed at construction and only decides
     * which row shows the check mark.
     */
    private class LocationAdapter extends BaseAdapter {
        private List<LocationNode> items;
        private LocationNode selected;

        public LocationAdapter(List<LocationNode> items, LocationNode selected) {
            this.items = items;
            this.selected = selected;
        }

        /**
         * Replaces the list and redraws; the marked node stays the one from the constructor.
         */
        public void setItems(List<LocationNode> items) {
            this.items = items;
            notifyDataSetChanged();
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
            // Ids are just positions; the node's own id is not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when convertView is null, and its
            // views are cached in a ViewHolder tag.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.l_loc_item, null);
                holder.label = (TextView) convertView.findViewById(R.id.location_item_text);
                holder.selectedMark = convertView.findViewById(R.id.location_item_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LocationNode item = items.get(position);
            holder.label.setText(item.name);
            // The mark shows only when selected is non-null and AppHelper.objectsEqual reports the
            // ids equal; with a null selection no row is marked.
            holder.selectedMark.setVisibility((selected == null || !AppHelper.objectsEqual(item.id, selected.id)) ? 8 : 0);
            return convertView;
        }
    }

    /**
     * Caches a row's label and mark so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView label;
        View selectedMark;

        ViewHolder() {
        }
    }
}
