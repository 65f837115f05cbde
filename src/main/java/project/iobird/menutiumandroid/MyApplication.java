/*
 * Keeps the Application object in a static field for getAppContext. At startup it also calls
 * AppUtils.isMenutiumFlavor and turns off Firestore logging, recording any failure to Crashlytics.
 */
package project.iobird.menutiumandroid;

import android.app.Application;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import app.auth.AppUtils;

public class MyApplication extends Application {

    public static MyApplication instance;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate, so getAppContext returns non-null to code reached during
        // startup.
        instance = this;
        super.onCreate();

        try {
            AppUtils.isMenutiumFlavor();
            FirebaseFirestore.setLoggingEnabled(false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

}
