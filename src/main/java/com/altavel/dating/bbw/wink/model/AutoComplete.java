/*
 * Holds one place suggestion as two text lines plus an optional coordinate. Because the coordinate
 * is transient, writeObject and readObject carry it by hand: default fields first, then a presence
 * flag, then latitude and longitude, and both must keep that order.
 */
package com.altavel.dating.bbw.wink.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AutoComplete implements Serializable {
	private String primary;
	private String secondary;
	private transient LatLng latLng;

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

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeBoolean(latLng != null);
		if (latLng != null) {
			out.writeDouble(latLng.latitude);
			out.writeDouble(latLng.longitude);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Java evaluates constructor arguments left to right, so the first double read becomes
		// latitude, matching the order writeObject wrote them.
		latLng = in.readBoolean() ? new LatLng(in.readDouble(), in.readDouble()) : null;
	}

}
