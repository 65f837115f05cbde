// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): where the camera looks.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom, tilt, bearing;

        @NonNull public Builder target(@NonNull LatLng target) { this.target = target; return this; }
        @NonNull public Builder zoom(float zoom) { this.zoom = zoom; return this; }
        @NonNull public Builder tilt(float tilt) { this.tilt = tilt; return this; }
        @NonNull public Builder bearing(float bearing) { this.bearing = bearing; return this; }
        @NonNull public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing); }
    }
}
