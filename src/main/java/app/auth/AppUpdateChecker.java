/*
 * Used as a chain: with(activity), then the three listener setters, then check(). check() reads
 * global_params once and tests the rules in a fixed order: maintenance, then minimum version, then
 * latest version, and otherwise nothing to do. The listener for the chosen branch is called
 * without a null check, so all three must be set before check(). A failed read is reported as no
 * update.
 */
package app.auth;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.Constants;

/**
 * Compares the installed version with global_params in the global database: "maintenance"
 * (true: the app is closed for now), "minimum_version" (below it an update is forced),
 * "latest_version" (below it an update is offered) and "package_name" (the store listing).
 * Exactly one listener is called.
 */
public class AppUpdateChecker {
    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl, boolean forceUpdate);
    }

    public interface OnNoUpdateAvailableListener {
        void onNoUpdateAvailable();
    }

    public interface OnAppUnderMaintenanceListener {
        void onAppUnderMaintenance();
    }

    /**
     * The activity supplies the database URL string, the package manager and the fallback package
     * name.
     */
    private final Activity activity;
    private OnUpdateNeededListener onUpdateNeededListener;
    private OnNoUpdateAvailableListener onNoUpdateAvailableListener;
    private OnAppUnderMaintenanceListener onAppUnderMaintenanceListener;

    /**
     * Instances come only from with().
     */
    private AppUpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public static AppUpdateChecker with(Activity activity) {
        return new AppUpdateChecker(activity);
    }

    public AppUpdateChecker onUpdateNeeded(OnUpdateNeededListener listener) {
        onUpdateNeededListener = listener;
        return this;
    }

    public AppUpdateChecker onNoUpdateAvailable(OnNoUpdateAvailableListener listener) {
        onNoUpdateAvailableListener = listener;
        return this;
    }

    public AppUpdateChecker onAppUnderMaintenance(OnAppUnderMaintenanceListener listener) {
        onAppUnderMaintenanceListener = listener;
        return this;
    }

    public void check() {
        Constants.dbRef(activity.getString(R.string.database_url)).child("global_params").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the package info lookup fails, the installed version becomes "0". That is
                // below any required version with a nonzero part, so for example "0" against a
                // minimum of "1.2" forces an update.
                String installed;
                try {
                    installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    installed = "0";
                }
                String packageName = snapshot.child("package_name").getValue(String.class);
                // With no package_name stored, the app's own package name is passed on. The value
                // handed over as updateUrl is a package name, not a link.
                if (packageName == null) packageName = activity.getPackageName();
                // Maintenance is tested first, so it wins over any version rule. A null or false
                // value means no maintenance.
                if (Boolean.TRUE.equals(snapshot.child("maintenance").getValue(Boolean.class))) {
                    onAppUnderMaintenanceListener.onAppUnderMaintenance();
                } else if (compareVersions(installed, snapshot.child("minimum_version").getValue(String.class)) < 0) {
                    onUpdateNeededListener.onUpdateNeeded(packageName, true);
                } else if (compareVersions(installed, snapshot.child("latest_version").getValue(String.class)) < 0) {
                    onUpdateNeededListener.onUpdateNeeded(packageName, false);
                } else {
                    onNoUpdateAvailableListener.onNoUpdateAvailable();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read lets the app carry on as if it were up to date.
                onNoUpdateAvailableListener.onNoUpdateAvailable();
            }
        });
    }

    /**
     * Compares dotted version numbers part by part ("6.4.20" < "6.10"); a missing version
     * counts as no requirement.
     */
    static int compareVersions(String installed, String required) {
        // A null required version returns 0, which never satisfies the "< 0" tests in check().
        if (required == null) return 0;
        String[] a = installed.split("\\."), b = required.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // The shorter version is padded with zeros, so "6.4" equals "6.4.0". In "6.4.20"
            // against "6.10", the second parts compare 4 < 10, giving -1.
            int x = i < a.length ? parse(a[i]) : 0, y = i < b.length ? parse(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            // Non-digits are stripped first, so "2-beta" reads as 2. A part with no digits, or one
            // too large for an int, reads as 0.
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
