// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): the map's controls.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) { }
    public void setMapToolbarEnabled(boolean enabled) { }
}
