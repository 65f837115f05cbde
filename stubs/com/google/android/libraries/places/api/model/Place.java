// Stand-in for the Places SDK (needs Google services that are not here; not Google's code): a chosen place.
package com.google.android.libraries.places.api.model;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    public enum Field { ID, NAME, LAT_LNG }

    private final String id, name;
    private final LatLng latLng;

    public Place(String id, String name, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
    }

    @Nullable public String getId() { return id; }
    @Nullable public String getName() { return name; }
    @Nullable public LatLng getLatLng() { return latLng; }
}
