// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): a marker on the map.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class Marker {
    private LatLng position;
    private String title;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }

    @NonNull public LatLng getPosition() { return position; }
    public void setPosition(@NonNull LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public void remove() { }
}
