// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): the map's controls.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean myLocationButtonEnabled = true, mapToolbarEnabled = true, zoomControlsEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public void setAllGesturesEnabled(boolean enabled) { }
}
