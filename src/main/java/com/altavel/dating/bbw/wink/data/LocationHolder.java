/*
 * Wraps a Google Maps LatLng in a public field set at construction.
 */
package com.altavel.dating.bbw.wink.data;

import com.google.android.gms.maps.model.LatLng;

public class LocationHolder {
  public LatLng location;
  
  public LocationHolder(LatLng location) {
    this.location = location;
  }
}
