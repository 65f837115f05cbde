// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): what a new marker looks like.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class MarkerOptions {
    LatLng position;
    String title, snippet;
    BitmapDescriptor icon;

    @NonNull public MarkerOptions position(@NonNull LatLng position) { this.position = position; return this; }
    @NonNull public MarkerOptions title(String title) { this.title = title; return this; }
    @NonNull public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    @NonNull public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    @NonNull public MarkerOptions draggable(boolean draggable) { return this; }
}
