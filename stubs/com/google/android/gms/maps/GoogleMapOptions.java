// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): options of a new map.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

public final class GoogleMapOptions {
    boolean liteMode;

    @NonNull public GoogleMapOptions liteMode(boolean liteMode) { this.liteMode = liteMode; return this; }
}
