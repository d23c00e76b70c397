package com.altavel.dating.bbw.wink.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Place suggestion holding a primary and secondary label plus a coordinate; the coordinate may be
 * set after construction, so it can be null until then.
 */
public class AutoComplete implements Serializable {
	private String primary;
	private String secondary;
	private LatLng latLng;

	public AutoComplete(String primary, String secondary, LatLng latLng) {
		this.primary = primary;
		this.secondary = secondary;
		this.latLng = latLng;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public String getPrimary() {
		return primary;
	}

	public String getSecondary() {
		return secondary;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

	public void setPrimary(String primary) {
		this.primary = primary;
	}

	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

}
