// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): a camera move.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
