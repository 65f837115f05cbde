// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): a line through some positions.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width;
    int color;

    @NonNull public PolylineOptions add(@NonNull LatLng point) { points.add(point); return this; }
    @NonNull public PolylineOptions addAll(@NonNull Iterable<LatLng> more) { for (LatLng p : more) points.add(p); return this; }
    @NonNull public PolylineOptions width(float width) { this.width = width; return this; }
    @NonNull public PolylineOptions color(int color) { this.color = color; return this; }
    @NonNull public PolylineOptions geodesic(boolean geodesic) { return this; }
    @NonNull public List<LatLng> getPoints() { return points; }
}
