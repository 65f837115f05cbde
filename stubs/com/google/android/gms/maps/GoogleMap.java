// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): a map renderer, so a plain stand-in: it takes the app's markers, camera moves, type and listeners and draws nothing.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener { void onMapClick(@NonNull LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(@NonNull LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(@NonNull Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(@NonNull Marker marker);
        void onMarkerDrag(@NonNull Marker marker);
        void onMarkerDragEnd(@NonNull Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    @NonNull
    public Marker addMarker(@NonNull MarkerOptions options) {
        return new Marker(options);
    }

    public void clear() { }
    @NonNull public UiSettings getUiSettings() { return uiSettings; }
    public void moveCamera(@NonNull CameraUpdate update) { }
    public void animateCamera(@NonNull CameraUpdate update) { }
    public void setMapType(int type) { }
    public void setMyLocationEnabled(boolean enabled) { }
    public void setOnMapClickListener(@Nullable OnMapClickListener l) { }
    public void setOnMapLongClickListener(@Nullable OnMapLongClickListener l) { }
    public void setOnMarkerClickListener(@Nullable OnMarkerClickListener l) { }
    public void setOnMarkerDragListener(@Nullable OnMarkerDragListener l) { }
}
