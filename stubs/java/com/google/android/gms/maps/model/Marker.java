// Stand-in for Google Maps' Marker (see maps/SupportMapFragment): one marker on a map, until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shownOn;
    private final MarkerOptions options;

    /** A marker drawn from options, listed in shownOn while it is on the map. */
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position for the marker");
        }
        this.options = options;
        this.shownOn = shownOn;
        shownOn.add(this);
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
