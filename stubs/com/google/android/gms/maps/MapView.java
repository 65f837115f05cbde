// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): a plain view that hands the app its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(@NonNull Context context) { this(context, (AttributeSet) null); }
    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) { super(context, attrs); }
    public MapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public MapView(@NonNull Context context, @Nullable GoogleMapOptions options) { this(context, (AttributeSet) null); }

    public void onCreate(@Nullable Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(@NonNull Bundle outState) {}

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }
}
