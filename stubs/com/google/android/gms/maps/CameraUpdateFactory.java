// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): camera moves.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    @NonNull
    public static CameraUpdate newCameraPosition(@NonNull CameraPosition position) {
        return new CameraUpdate();
    }

    @NonNull
    public static CameraUpdate newLatLngBounds(@NonNull LatLngBounds bounds, int padding) {
        return new CameraUpdate();
    }
}
