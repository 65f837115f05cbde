// Stand-in for Google Play services (needs the Google Play services app, not on this host; not Google's code): the fused location client.
package com.google.android.gms.location;

import android.content.Context;

import androidx.annotation.NonNull;

public class LocationServices {
    @NonNull
    public static FusedLocationProviderClient getFusedLocationProviderClient(@NonNull Context context) {
        return new FusedLocationProviderClient(context);
    }
}
