package com.altavel.dating.bbw.wink;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder for tests (@Config(shadows = HostGeocoder.class)): every Geocoder the app makes answers from
 * {@link #places}, nearest first for a position, by feature name for a search. Robolectric's own shadow keeps its
 * answers per instance, and the app makes a new Geocoder for each lookup.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    public static final List<Address> places = new ArrayList<>();

    /** A place as the platform geocoder gives it: feature, street, locality, country. */
    public static Address place(String feature, String street, String locality) {
        Address a = new Address(Locale.ENGLISH);
        a.setFeatureName(feature);
        a.setThoroughfare(street);
        a.setLocality(locality);
        a.setCountryCode("US");
        a.setAddressLine(0, street + ", " + locality);
        return a;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(places.subList(0, Math.min(maxResults, places.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> out = new ArrayList<>();
        for (Address a : places) {
            if (out.size() < maxResults && a.getFeatureName().toLowerCase().contains(name.toLowerCase())) out.add(a);
        }
        return out;
    }
}
