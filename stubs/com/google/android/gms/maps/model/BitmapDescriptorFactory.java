// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): marker icons.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class BitmapDescriptorFactory {
    @NonNull
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
