// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code):
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
    void onMapReady(@NonNull GoogleMap googleMap);
}
