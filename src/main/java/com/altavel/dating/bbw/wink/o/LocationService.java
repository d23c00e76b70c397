/*
 * Turns the device's location fix into addresses and into country, state and city nodes from the
 * app database, and serves cached location lists for pickers. The three AsyncTask subclasses run
 * geocoding on the cached thread pool and pass results to the caller's callback in onPostExecute,
 * which runs on the main thread. currentLocation supplies the fix: first lastLocation, which the
 * update listener overwrites, then the GPS and network providers' last known fixes. Both
 * currentLocation and the listener hold the object's lock while touching lastLocation. The country
 * and child lists are loaded once into countries and childCache, and the index lookups read only
 * those caches, so getCountries or getChildNodes must run first for an index to mean anything.
 */
package com.altavel.dating.bbw.wink.o;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.model.LocationInfo;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationService {

    /**
     * Receives null when no fix is available or the geocoder yields no usable address.
     */
    public interface LocationInfoCallback {
        void onLocationInfo(LocationInfo locationInfo);
    }

    public interface AddressCallback {
        void onAddresses(List<Address> addressList);
    }

    /**
     * Resolves the first address of the current fix into database nodes; any of the three nodes
     * may be null when a lookup finds nothing.
     */
    private class LocationInfoTask extends AsyncTask<Void, Void, LocationInfo> {
        private LocationInfoCallback callback;
        public LocationInfoTask(LocationInfoCallback callback) {
            this.callback = callback;
        }
        @Override
        protected LocationInfo doInBackground(Void... params) {
            List<Address> addressList = geocodeLocation(currentLocation(), 1);
            if (AppHelper.isEmptyValue(addressList)) {
                return null;
            }
            Address address = addressList.get(0);
            if (address == null) {
                return null;
            }
            LocationInfo locationInfo = new LocationInfo();
            String country_id = address.getCountryCode();
            // A missing country leaves countryNode null, and the check below then passes null as
            // the parent id for the state lookup.
            LocationNode countryNode = BBWinkApp.getChatDatabase().getCountryByIso(country_id);
            locationInfo.setCountry(countryNode);
            String state_id = address.getAdminArea();
            // The state is looked up by name inside the country, and the city inside the state, so a
            // name that exists elsewhere too resolves to the node under the found parent.
            LocationNode stateNode = BBWinkApp.getChatDatabase().getLocationByName(state_id, "state", "country_id",
                    countryNode == null ? null : countryNode.id);
            locationInfo.setState(stateNode);
            String city_id = address.getLocality();
            LocationNode cityNode = BBWinkApp.getChatDatabase().getLocationByName(city_id, "city", "state_id",
                    stateNode == null ? null : stateNode.id);
            locationInfo.setCity(cityNode);
            return locationInfo;
        }
        @Override
        protected void onPostExecute(LocationInfo locationInfo) {
            if (callback != null) {
                callback.onLocationInfo(locationInfo);
            }
        }
    }

    /**
     * Reverse-geocodes the current fix into up to 100 addresses.
     */
    private class NearbyAddressTask extends AsyncTask<Void, Void, List<Address>> {
        private AddressCallback   callback;
        public NearbyAddressTask(AddressCallback callback) {
            this.callback = callback;
        }
        @Override
        protected List<Address> doInBackground(Void... params) {
            Location currentLocation = currentLocation();
            if (currentLocation != null) {
                Log.i("LocationService", "Get location: " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude());
            }
            // With a null fix, geocodeLocation returns an empty list without calling the geocoder.
            return geocodeLocation(currentLocation, 100);
        }
        @Override
        protected void onPostExecute(List<Address> addressList) {
            if (callback != null) {
                callback.onAddresses(addressList);
            }
        }
    }
    /**
     * Forward-geocodes the single query string passed to execute into up to 100 addresses.
     */
    private class AddressSearchTask extends AsyncTask<String, Void, List<Address>> {
        private AddressCallback   callback;
        public AddressSearchTask(AddressCallback callback) {
            this.callback = callback;
        }
        @Override
        protected List<Address> doInBackground(String... params) {
            Log.i("LocationService", "Search location: " + params[0]);
            // The name lookup does not use a location fix, so it runs without one.
            return geocodeName(params[0], 100);
        }
        @Override
        protected void onPostExecute(List<Address> addressList) {
            if (callback != null) {
                callback.onAddresses(addressList);
            }
        }
    }

    /**
     * Only onLocationChanged acts; it swaps the cached fix under the same lock as currentLocation
     * and reset, so those calls never interleave with the write.
     */
    private class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(final Location location) {
            Log.i("LocationService", "New location: " + location.getLatitude() + ", " + location.getLongitude());
            synchronized (LocationService.this) {
                lastLocation = location;
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private Context context;
    private LocationManager locationManager;
    private LocationUpdateListener locationListener;
    /**
     * True once the listener is registered with at least one provider; stopLocationUpdates clears
     * it.
     */
    private boolean updatesRequested = false;
    private Location lastLocation;
    /**
     * Keyed by parent id alone, so the type passed with the first request for an id decides the
     * list cached for it.
     */
    private Map<String, List<LocationNode>> childCache = new HashMap<>();
    /**
     * Empty until getCountries loads it, then reordered in place by moveCountryToFront.
     */
    private List<LocationNode> countries = new ArrayList<>();
    /**
     * The cached pool creates threads as needed, so several tasks can run at once instead of
     * queuing on AsyncTask's serial executor.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    public LocationService(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationUpdateListener();
    }

    /**
     * Any exception from the geocoder, such as a lookup failure, turns into an empty list.
     * Locale.ENGLISH asks for English place names.
     */
    private List<Address> geocodeLocation(Location location, int maxResults) {
        List<Address> addressList = new ArrayList<>();
        if (location == null) {
            return addressList;
        }
        try {
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            return geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), maxResults);
        } catch (Exception ex) {
        }
        return addressList;
    }

    /**
     * Finds the first country whose iso equals countryKey and puts a copy of it at index 0.
     * Example: [FR, US, GB] with "US" becomes [US, FR, GB]. When no match is found, the list is
     * left unchanged. countryKey must not be null.
     */
    private void moveCountryToFront(String countryKey) {
        int pos = -1;
        LocationNode locationNode = null;
        for (int i = 0; i < countries.size(); ++i) {
            if (countries.get(i) != null) {
                locationNode = countries.get(i).cloneNode();
            }
            if (locationNode == null) {
                continue;
            }
            if (countryKey.equals(locationNode.iso)) {
                pos = i;
                break;
            }
        }
        if (pos < 0 || locationNode == null) {
            return ;
        }
        countries.remove(pos);
        countries.add(0, locationNode);
    }

    /**
     * Any exception turns into an empty list, as in geocodeLocation.
     */
    private List<Address> geocodeName(String name, int maxResults) {
        List<Address> addressList = new ArrayList<>();
        try {
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            return geocoder.getFromLocationName(name, maxResults);
        } catch (Exception ex) {
        }
        return addressList;
    }

    public void fetchNearbyAddresses(AddressCallback callback) {
        new NearbyAddressTask(callback).executeOnExecutor(executor);
    }

    public void fetchLocationInfo(LocationInfoCallback callback) {
        new LocationInfoTask(callback).executeOnExecutor(executor);
    }

    /**
     * The query travels to doInBackground as params[0].
     */
    public void searchAddresses(AddressCallback callback, String location) {
        new AddressSearchTask(callback).executeOnExecutor(executor, location);
    }

    /**
     * The four moves run in reverse order, so the list ends up starting US, GB, AU, CA and then
     * the database order. If the database returns no countries, the list stays empty and the next
     * call queries again. The "All Countries" entry, with an empty id, goes only into the returned
     * copy, never into the cache.
     */
    public List<LocationNode> getCountries(boolean all) {
        if (countries.size() == 0) {
            countries = BBWinkApp.getChatDatabase().getCountries();
            moveCountryToFront("CA");
            moveCountryToFront("AU");
            moveCountryToFront("GB");
            moveCountryToFront("US");
        }
        List<LocationNode> result = new ArrayList<>();
        if (all) {
            LocationNode allNode = new LocationNode("", "All Countries", "");
            result.add(allNode);
        }
        result.addAll(countries);
        return result;
    }

    /**
     * The first call for a parent loads and caches its children; later calls reuse them. The
     * placeholder reads "All States" for type "state" and "All Cities" for any other type.
     */
    public List<LocationNode> getChildNodes(String parentid, String type, boolean all) {
        if (!childCache.containsKey(parentid)) {
            List<LocationNode> children = BBWinkApp.getChatDatabase().getLocations(parentid, type);
            childCache.put(parentid, children);
        }
        List<LocationNode> result = new ArrayList<>();
        if (all) {
            String name = "All Cities";
            if ("state".equals(type)) {
                name = "All States";
            }
            LocationNode allNode = new LocationNode("", name, "");
            result.add(allNode);
        }
        result.addAll(childCache.get(parentid));
        return result;
    }

    /**
     * The index counts within the cached list, which never holds the "All" entry. When no id
     * matches, it returns countries.size(), one past the end.
     */
    public int indexOfCountry(final String country_id) {
        int i = 0;
        for (final LocationNode countryNode : countries) {
            if (countryNode.id.equals(country_id)) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Returns 0 when the parent has no cached list and the list size when no child matches.
     */
    public int indexOfChild(final String parent_id, final String child_id) {
        int i = 0;
        if (childCache.get(parent_id) != null) {
            for (final LocationNode childNode : childCache.get(parent_id)) {
                if (childNode.id.equals(child_id)) {
                    return i;
                }
                i++;
            }
        }
        return i;
    }

    /**
     * Needs either location permission, or it returns null. A GPS fix is stored in lastLocation
     * and reused by later calls. A network fix is returned without being stored, so the next call
     * asks the provider again.
     */
    public synchronized Location currentLocation() {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (lastLocation != null) {
            return lastLocation;
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (lastLocation != null) {
            return lastLocation;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return null;
    }

    /**
     * The updatesRequested flag prevents registering the listener twice. Updates are requested
     * every 10000 ms or every 5 m of movement. If no provider is enabled the flag stays unset, so
     * a later call can register once a provider is enabled.
     */
    public void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (updatesRequested) {
                return ;
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5, locationListener);
                updatesRequested = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5, locationListener);
                updatesRequested = true;
            }
        }
    }

    /**
     * Forgets the cached fix, so the next lookup asks the providers again.
     */
    public synchronized void reset() {
        lastLocation = null;
    }

    /**
     * removeUpdates unregisters the listener from both providers at once; clearing the flag lets
     * startLocationUpdates register it again.
     */
    public void stopLocationUpdates() {
        if (updatesRequested) {
            locationManager.removeUpdates(locationListener);
            updatesRequested = false;
        }
    }
}
