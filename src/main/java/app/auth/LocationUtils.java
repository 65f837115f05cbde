package app.auth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import project.iobird.menutium.R;

/**
 * Location settings and permission checks.
 */
public class LocationUtils {

    public static boolean isLocationEnabled(Context context) {
        return AppUtils.isLocationEnabled(context);
    }

    /**
     * True when the GPS provider is on.
     */
    public static boolean isProviderEnabled(Context context) {
        return AppUtils.checkGPSEnabled(context);
    }

    public static boolean isAccessFineLocationGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user to turn the GPS on, and opens the location settings if they agree.
     */
    public static void showGPSNotEnabledDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.enable_gps_title)
                .setMessage(R.string.enable_gps_message)
                .setPositiveButton(R.string.enable_gps, (dialog, which) ->
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
