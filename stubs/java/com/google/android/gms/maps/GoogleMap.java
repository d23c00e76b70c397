// Stand-in for Google Maps' GoogleMap (see SupportMapFragment): the map's state (camera, markers, listeners); it
// draws nothing, and answers a tap with the point under it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;
    private OnMarkerDragListener dragListener;

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = Math.max(2, Math.min(21, update.zoom));
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        dragListener = listener;
    }

    /** A tap at (x, y) of the map's width x height view, centred on the camera: Web Mercator, 256 dp a world at zoom 0. */
    void tap(float x, float y, int width, int height, float density) {
        if (clickListener == null) {
            return;
        }
        double world = 256 * density * Math.pow(2, zoom);
        double px = (target.longitude + 180) / 360 * world + x - width / 2f;
        double sin = Math.sin(Math.toRadians(target.latitude));
        double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world + y - height / 2f;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
        clickListener.onMapClick(new LatLng(lat, px / world * 360 - 180));
    }
}
