/*
 * Lets the user pick a location for a blog post from geocoded search results, or pick the empty
 * "hide location" row, and returns the choice to the caller. The incoming selection arrives as the
 * "value" extra. A search typed in the input goes to the app's LocationService. Results come back
 * through onAddressesResult, which rebuilds the list behind LocationAdapter. Tapping a row only
 * moves the check mark. The Done menu item returns the current selection as the "result" extra
 * with RESULT_OK.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.o.LocationService;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.LoadingDialog;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BlogLocActivity extends ToolbarActivity implements AdapterView.OnItemClickListener, LocationService.AddressCallback, TextView.OnEditorActionListener {

    /**
     * Backing list for LocationAdapter; index 0 is always the empty Address used as the "hide
     * location" row, and search results follow it.
     */
    private List<Address> addresses = new ArrayList<>();
    /**
     * Starts as the caller's "value" extra, which is null when the extra is absent; it is replaced
     * by whichever row is tapped.
     */
    private Address selectedAddress;
    private EditText searchInput;
    private ListView locationList;
    private LocationAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Trimmed text of the last search sent, so pressing search again with the same text sends
     * nothing.
     */
    private String lastQuery = "";

    /**
     * Loads the places near the current location into the list, through the address callback.
     */
    private void registerAppCallbacks() {
        BBWinkApp.getLocationService().fetchNearbyAddresses(this);
    }

    private void initViews() {
        searchInput = (EditText) findViewById(R.id.moment_location_search);
        searchInput.setOnEditorActionListener(this);
        locationList = (ListView) findViewById(R.id.moment_location_list);
        adapter = new LocationAdapter();
        locationList.setAdapter(adapter);
        locationList.setOnItemClickListener(this);
        loadingDialog = new LoadingDialog(this);
    }

    /**
     * Compares by address fields rather than by identity, so a fresh search result still gets the
     * check mark when it matches the earlier selection. For example, two addresses with the same
     * country, admin areas, locality, street and feature name match even if their address lines
     * differ. A null on either side never matches.
     */
    private boolean isSameAddress(Address from, Address to) {
        if (from == null || to == null) {
            return false;
        }
        return AppHelper.objectsEqual(from.getCountryCode(), to.getCountryCode())
                && AppHelper.objectsEqual(from.getAdminArea(), to.getAdminArea()) && AppHelper.objectsEqual(from.getSubAdminArea(), to.getSubAdminArea())
                && AppHelper.objectsEqual(from.getLocality(), to.getLocality()) && AppHelper.objectsEqual(from.getThoroughfare(), to.getThoroughfare())
                && AppHelper.objectsEqual(from.getFeatureName(), to.getFeatureName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_blog_loc);
        selectedAddress = getIntent().getParcelableExtra("value");
        // the empty first entry is the "hide location" row
        addresses.add(new Address(Locale.ENGLISH));
        initToolbar();
        registerAppCallbacks();
        initViews();
    }

    private void initToolbar() {
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        menuResId = R.menu.m_done;
        initToolbarTitleRes(R.string.location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setNavigationIcon(R.drawable.vic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    @Override
    public void onAddresses(List<Address> queriedResults) {
        // Rebuilds the list from scratch and puts the hide row back first, since a new search
        // clears the list.
        addresses.clear();
        addresses.add(new Address(Locale.ENGLISH));
        addresses.addAll(queriedResults);
        adapter.notifyDataSetChanged();
        loadingDialog.dismiss();
    }

    private class LocationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int i) {
            return addresses.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LocationViewHolder holder;
            if (view == null) {
                holder = new LocationViewHolder();
                view = LayoutInflater.from(BlogLocActivity.this).inflate(R.layout.l_blog_loc_item, null);
                holder.featureName = (TextView) view.findViewById(R.id.moment_location_feature_name);
                holder.addressLine = (TextView) view.findViewById(R.id.moment_location_address_line);
                holder.hiddenText = (TextView) view.findViewById(R.id.moment_location_hidden);
                holder.selectedIcon = (ImageView) view.findViewById(R.id.moment_location_selected);
                view.setTag(holder);
            } else {
                holder = (LocationViewHolder) view.getTag();
            }

            Address address = addresses.get(i);
            // Rows are classified by country code: an empty code marks the hide row, which shows
            // only hiddenText, while real addresses show a name and an address line.
            holder.featureName.setVisibility(AppHelper.isEmptyValue(address.getCountryCode()) ? View.GONE : View.VISIBLE);
            holder.addressLine.setVisibility(AppHelper.isEmptyValue(address.getCountryCode()) ? View.GONE : View.VISIBLE);
            holder.hiddenText.setVisibility(!AppHelper.isEmptyValue(address.getCountryCode()) ? View.GONE : View.VISIBLE);
            holder.selectedIcon.setVisibility(isSameAddress(address, selectedAddress) ? View.VISIBLE : View.GONE);

            // Falls back to the street name when the geocoder gave no feature name.
            holder.featureName.setText(!AppHelper.isEmptyValue(address.getFeatureName()) ? address.getFeatureName() : address.getThoroughfare());
            holder.addressLine.setText(address.getAddressLine(0));
            return view;
        }
    }

    private static class LocationViewHolder {
        TextView featureName, addressLine, hiddenText;
        ImageView selectedIcon;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other IME actions fall through and are still consumed by the final return true.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String text = searchInput.getText().toString().trim();
            // Blank queries and repeats of the last query are swallowed without a new lookup.
            if (AppHelper.isEmptyValue(text) || text.equals(lastQuery)) {
                return true;
            }
            lastQuery = text;

            // Empties the list, including the hide row, while the lookup runs; onAddressesResult
            // restores it.
            addresses.clear();
            adapter.notifyDataSetChanged();

            loadingDialog.show();
            BBWinkApp.getLocationService().searchAddresses(this, lastQuery);
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only records the choice and redraws the check mark; nothing is returned until Done is
        // pressed.
        selectedAddress = addresses.get(i);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }

        Intent intent = new Intent();
        // Can be null when no "value" was passed in and no row was tapped.
        intent.putExtra("result", selectedAddress);
        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
    }
}
