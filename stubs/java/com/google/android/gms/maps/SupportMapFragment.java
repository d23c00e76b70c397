// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms:play-services-maps is served, but it draws
// through Google Play services' map renderer, which Robolectric and the JVM lack: its map never becomes ready).
// The fragment's view draws nothing; it hands its GoogleMap to getMapAsync callers and passes taps to the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int slop = ViewConfiguration.get(inflater.getContext()).getScaledTouchSlop();
        return new View(inflater.getContext()) {
            private float downX, downY;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        && Math.hypot(event.getX() - downX, event.getY() - downY) < slop) {
                    map.tap(event.getX(), event.getY(), getWidth(), getHeight(), getResources().getDisplayMetrics().density);
                }
                return true;
            }
        };
    }
}
