/*
 * Acts as the startup gate: it polls connectivity every 500 ms, makes sure a Firebase user exists
 * by signing in anonymously when there is none, and then runs AppUpdateChecker, whose callbacks
 * lead to a maintenance screen, an update dialog or onward routing. When no update is needed,
 * launch extras carrying FRAGMENT_LAUNCHED or redirection go straight to DrawerActivity.
 * Otherwise, in the flavor where AppUtils.isMenutiumFlavor() is true, the saved country and two
 * zone levels are read from preferences as JSON and checked against the database in the chain
 * country, then level one zone, then level two zone. Each checked record is saved again, and a
 * failed check sends the user to location selection. The chain shares the countryChosen field and
 * the static Constants fields country, dbUrl, levelOneZone and levelTwoZone, and navigateNext
 * reads them at the end.
 */
package project.iobird.menutiumandroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import app.auth.AppUtils;
import app.auth.AppUpdateChecker;
import app.auth.FirebaseAuthHelper;
import app.data.Region;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.CountrySelection.LocationSelectionActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Country;

/**
 * Implements the three AppUpdateChecker callbacks, which receive the result of each check() call,
 * and an animation listener whose end starts another check.
 */
public class SplashActivity extends AppCompatActivity implements AppUpdateChecker.OnNoUpdateAvailableListener,
        Animation.AnimationListener, AppUpdateChecker.OnUpdateNeededListener, AppUpdateChecker.OnAppUnderMaintenanceListener {

    /**
     * Drives the connectivity poll. Setting it to null is the only way the loop stops, because the
     * runnable reposts itself only while this is non-null.
     */
    public Handler handler;
    /**
     * Read by navigateNext in the flavor where AppUtils.isMenutiumFlavor() is true, where false
     * routes to LocationSelectionActivity. It starts as true and only the country and zone
     * resolution chain changes it.
     */
    public boolean countryChosen = true;

    /**
     * Anonymous Authentication listener
     */
    private FirebaseAuthHelper.AuthListener authListener = new FirebaseAuthHelper.AuthListener() {
        private final FirebaseAuthHelper.AuthListener auth = this;
        @Override
        public void onAuthSuccess() {
            // Once sign-in succeeds, runs the same update check that onCreate runs for a user who
            // is already signed in.
            AppUpdateChecker
                    .with(SplashActivity.this)
                    .onUpdateNeeded(SplashActivity.this)
                    .onNoUpdateAvailable(SplashActivity.this)
                    .onAppUnderMaintenance(SplashActivity.this)
                    .check();
        }

        @Override
        public void onAuthFailed(Exception e) {
            // A network failure gets a one-button dialog that closes the splash. Any other failure
            // offers a retry of anonymous sign-in or quitting.
            if (e instanceof FirebaseNetworkException) {
                AppUtils.createInformationDialog(SplashActivity.this,
                        getString(R.string.err_no_internet),
                        getString(R.string.refresh_or_check_internet),
                        getString(android.R.string.ok),
                        false, () -> finishActivity());
            } else {
                AppUtils.createAlertDialog(SplashActivity.this,
                        getString(R.string.firebase_error),
                        null,
                        getString(R.string.retry),
                        getString(R.string.quit),
                        R.layout.custom_dialog_layout,
                        () -> retryAuthentication(),
                        () -> quitActivity());
            }
        }

        // Returns Void, always null, so it can be handed to the dialog helper as a callback that
        // yields a value. The other Void helpers in this class follow the same pattern.
        public Void finishActivity() {
            SplashActivity.this.finish();
            return null;
        }

        public Void retryAuthentication() {
            // The retry result comes back through authListener, because onCreate registered that
            // listener before the first attempt.
            FirebaseAuthHelper.anonymousAuthentication(SplashActivity.this);
            return null;
        }

        public Void quitActivity() {
            SplashActivity.this.finish();
            return null;
        }
    };

    @Override
    public void onAppUnderMaintenance() {
        // Swaps in the maintenance layout. Nothing on this path moves on, so the user stays on the
        // maintenance animation.
        setContentView(R.layout.splash_maintenance_layout);
        LottieAnimationView maintenanceAnimationView = findViewById(R.id.maintenanceAnimation);
        maintenanceAnimationView.setVisibility(View.VISIBLE);
        maintenanceAnimationView.playAnimation();
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        //Keep watching the network connection
        internetConnectionListener();

        //On fullscreen
        try {
            // Hides the navigation and status bars. Any failure is ignored so that startup
            // continues.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
        }

        /**
         * Listen for authentication result
         */
        FirebaseAuthHelper.setAnonymousAuthListener(authListener);

        // The listener is registered first, so the anonymous sign-in result is not missed. An
        // existing user skips sign-in and goes straight to the update check.
        if (FirebaseAuthHelper.getCurrentUser() == null) {
            FirebaseAuthHelper.anonymousAuthentication(SplashActivity.this);
        } else {
            AppUpdateChecker
                    .with(this)
                    .onUpdateNeeded(this)
                    .onNoUpdateAvailable(this)
                    .onAppUnderMaintenance(this)
                    .check();
        }
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, which is the main thread
     * because onCreate calls this method. The check therefore runs there every 500 ms.
     */
    public final void internetConnectionListener() {
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Either failed check counts as offline: the device has no data connection, or
                    // FirebaseAuthHelper has flagged the internet as unavailable.
                    if (!FirebaseAuthHelper.isDataConnected(SplashActivity.this) || !FirebaseAuthHelper.isInternetAvailable) {
                        // The handler is cleared before the dialog appears, so the finally block
                        // does not repost. The dialog then shows only once and the poll ends.
                        handler = null;
                        AppUtils.createInformationDialog(SplashActivity.this,
                                SplashActivity.this.getString(R.string.err_no_internet),
                                SplashActivity.this.getString(R.string.refresh_or_check_internet),
                                SplashActivity.this.getString(android.R.string.ok),
                                false, () -> finishActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    // Reschedules the next check 500 ms later, but only while neither onPause nor
                    // the offline branch has cleared the handler.
                    if (handler != null) {
                        handler.postDelayed(this, 500);
                    }
                }
            }

            private Void finishActivity() {
                SplashActivity.this.finish();
                return null;
            }

        };
        // The first check runs 500 ms after onCreate, not right away.
        handler.postDelayed(runnable, 500);
    }

    @Override
    public void onUpdateNeeded(String updateUrl, boolean forceUpdate) {
        // A forced update shows the must_update text with an Exit button. An optional update shows
        // may_update with No thanks, which carries on as if no update were needed.
        int messageId;
        if (forceUpdate)
            messageId = R.string.must_update;
        else
            messageId = R.string.may_update;
        try {
            AppUtils.createAlertDialog(
                    SplashActivity.this,
                    getString(R.string.new_version_available),
                    getString(messageId),
                    getString(R.string.update),
                    forceUpdate ? getString(R.string.exit) : getString(R.string.no_thanks),
                    R.layout.custom_dialog_layout,
                    () -> openStoreFromUpdate(updateUrl),
                    () -> exitOrContinue(forceUpdate));
        } catch (Exception e) {
        }
    }

    private Void openStoreFromUpdate(String updateUrl) {
        openStoreListing(updateUrl);
        return null;
    }

    /**
     * Dismissing a forced update closes the app screen. Dismissing an optional one continues
     * through onNoUpdateAvailable, exactly as when no update exists.
     */
    private Void exitOrContinue(boolean forceUpdate) {
        if (forceUpdate) {
            finish();
        } else {
            onNoUpdateAvailable();
        }
        return null;
    }

    /**
     * updateUrl is used as the package id in both URIs. The market: scheme is tried first, and the
     * web listing is used only when no installed app handles it and an ActivityNotFoundException
     * is thrown.
     */
    public final void openStoreListing(String updateUrl) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + updateUrl)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + updateUrl)));
        }
    }

    @Override
    public void onNoUpdateAvailable() {
        // Launch extras with either key skip the location checks. The whole bundle is copied to
        // DrawerActivity, so the receiving screen sees the same keys.
        if (getIntent() != null && getIntent().getExtras() != null &&
                (getIntent().getExtras().containsKey("FRAGMENT_LAUNCHED") ||
                        getIntent().getExtras().containsKey("redirection"))) {
            try {
                Bundle mBundle = getIntent().getExtras();
                Intent mIntent = new Intent(SplashActivity.this, DrawerActivity.class);
                mIntent.putExtras(mBundle);
                startActivity(mIntent);
                finish();
            } catch (Exception e) {
                // Fallback launch without extras. This path does not finish the splash.
                startActivity(new Intent(SplashActivity.this, DrawerActivity.class));
                e.printStackTrace();
            }
        } else {
            try {

                // Only the flavor that uses countries validates the saved location. The other
                // flavor checks for events and then navigates.
                if (AppUtils.isMenutiumFlavor())
                    loadSavedCountry();
                else
                    AppUtils.checkForExistentEvents(() -> navigateNextAfterEventCheck());
            } catch (Exception e) {
                e.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private Void navigateNextAfterEventCheck() {
        navigateNext();
        return null;
    }

    /**
     * Gson returns null for a null JSON string. So when no country has been saved,
     * Constants.country becomes null and the else branch runs: countryChosen is set to false and
     * navigateNext routes to location selection, unless an event is flagged.
     */
    public final void loadSavedCountry() {
        Gson gson = new Gson();
        String countryFromPref = AppUtils.getPreference(SplashActivity.this, "COUNTRY");
        Country country = gson.fromJson(countryFromPref, Country.class);
        Constants.country = country;
        if (Constants.country != null) {
            // dbUrl is set from the saved copy first, so it already has a value if the server read
            // below is cancelled.
            Constants.dbUrl = country.getDatabaseName();
            String levelOneZoneFromPref = AppUtils.getPreference(SplashActivity.this, "LEVEL_ONE_ZONE");
            Constants.levelOneZone = gson.fromJson(levelOneZoneFromPref, Region.class);
            String levelTwoZoneFromPref = AppUtils.getPreference(SplashActivity.this, "LEVEL_TWO_ZONE");
            Constants.levelTwoZone = gson.fromJson(levelTwoZoneFromPref, Region.class);

            // Reads countries/<saved id> once to confirm that the saved country still exists and
            // is usable.
            Constants.dbRef(getString(R.string.database_url)).child("countries").child(Constants.country.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        try {
                            Country serverCountry = snapshot.getValue(Country.class);
                            // The server record is accepted only when it is active and names a
                            // database. It then replaces the saved copy in Constants and in
                            // preferences before the level one zone is resolved.
                            if (serverCountry != null && serverCountry.isActive() && serverCountry.getDatabaseName() != null) {
                                Constants.country = serverCountry;
                                Constants.dbUrl = serverCountry.getDatabaseName();
                                Gson gson = new Gson();
                                String json = gson.toJson(serverCountry);
                                AppUtils.setPreference(SplashActivity.this.getApplicationContext(),
                                        "COUNTRY",
                                        json);
                                resolveZoneOf(SplashActivity.this, "level_one_zones", Constants.levelOneZone);
                            } else {
                                // A missing, inactive or unreadable country clears the choice and
                                // asks for a new country as well as new regions (selectCountry is
                                // true).
                                setCountryChosen(SplashActivity.this, false);
                                showLocationSelectionFor(SplashActivity.this, true);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            setCountryChosen(SplashActivity.this, false);
                            showLocationSelectionFor(SplashActivity.this, true);
                        }
                    } else {
                        setCountryChosen(SplashActivity.this, false);
                        showLocationSelectionFor(SplashActivity.this, true);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // When the read is cancelled, the saved country is kept and zone resolution
                    // continues from the saved level one zone.
                    resolveZoneOf(SplashActivity.this, "level_one_zones", Constants.levelOneZone);
                }
            });
        } else {
            countryChosen = false;
            navigateNext();
        }
    }

    /**
     * Static forwarder that the listener callbacks use to restart resolution on this activity.
     */
    public static void resolveZoneOf(SplashActivity splashActivity, String s, Region levelOneZone) {
        splashActivity.resolveZone(s, levelOneZone);
    }

    /**
     * Resolves one zone level, then chains to the next. A null zone, or one with an empty id, ends
     * the chain with countryChosen set to false, which makes navigateNext pick location selection.
     * A zone whose "default" name is "all" counts as complete without a database read. Any other
     * zone is read from <levelZone>/<id>.
     */
    public final void resolveZone(String levelZone, Region level) {
        if (level == null || TextUtils.isEmpty(level.getId())) {
            countryChosen = false;
            AppUtils.checkForExistentEvents(() -> navigateNextOnCancel());
        } else {

            // getName() is a map keyed by name variant. Only the "default" entry is used, and it
            // is cast to String.
            Object regionName = level.getName().get("default");
            if (((String) regionName).equals("all")) {
                countryChosen = true;
                AppUtils.checkForExistentEvents(() -> navigateNextAfterEvents());
            } else {
                Constants.dbRef(getString(R.string.database_url)).child(levelZone).child(level.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            try {
                                Region reg = snapshot.getValue(Region.class);
                                if (reg != null && reg.isActive()) {
                                    // The fetched region is stored as level two when the query was
                                    // for level_two_zones or when the region passed in has a
                                    // parentId. For example, a level one call for a region that
                                    // has a parentId saves it as LEVEL_TWO_ZONE and ends the
                                    // chain.
                                    if (levelZone.equals("level_two_zones") || level.getParentId() != null) {
                                        Constants.levelTwoZone = reg;
                                        Gson gson = new Gson();
                                        String json = gson.toJson(reg);
                                        AppUtils.setPreference(SplashActivity.this.getApplicationContext(),
                                                "LEVEL_TWO_ZONE",
                                                json);
                                        countryChosen = true;
                                        AppUtils.checkForExistentEvents(() -> navigateNextAfterEvents());
                                    } else {
                                        Constants.levelOneZone = reg;
                                        Gson gson = new Gson();
                                        String json = gson.toJson(reg);
                                        AppUtils.setPreference(SplashActivity.this.getApplicationContext(),
                                                "LEVEL_ONE_ZONE",
                                                json);
                                        // After level one is saved, resolution recurses with the
                                        // saved level two zone. If none was saved, the null check
                                        // at the top sets countryChosen to false.
                                        resolveZoneOf(SplashActivity.this, "level_two_zones", Constants.levelTwoZone);
                                    }
                                } else {
                                    // A missing or inactive region keeps the country but sends the
                                    // user to pick regions again (selectCountry is false).
                                    setCountryChosen(SplashActivity.this, false);
                                    showLocationSelectionFor(SplashActivity.this, false);
                                }
                            } catch (Exception e) {
                                setCountryChosen(SplashActivity.this, false);
                                showLocationSelectionFor(SplashActivity.this, false);
                            }
                        } else {
                            setCountryChosen(SplashActivity.this, false);
                            showLocationSelectionFor(SplashActivity.this, false);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // A cancelled read is treated as a completed choice, and the app moves on
                        // after the event check.
                        countryChosen = true;
                        AppUtils.checkForExistentEvents(() -> navigateNextAfterEventCheck());
                    }
                });
            }
        }
    }

    /**
     * Plain assignment whose return value is the new flag. Callers ignore it.
     */
    public static boolean setCountryChosen(SplashActivity splashActivity, boolean b) {
        return splashActivity.countryChosen = b;
    }

    public static void showLocationSelectionFor(SplashActivity splashActivity, boolean b) {
        splashActivity.showLocationSelection(b);
    }

    /**
     * Navigate to location selection
     *
     * @param selectCountry whether the country has to be chosen again
     */
    public final void showLocationSelection(boolean selectCountry) {
        // Reuses the launch extras when there are any, so redirection data reaches
        // LocationSelectionActivity together with the select_country and select_region flags.
        Bundle mBundle = new Bundle();
        if (getIntent() != null && getIntent().getExtras() != null)
            mBundle = getIntent().getExtras();
        try {
            mBundle.putBoolean("select_country", selectCountry);
            mBundle.putBoolean("select_region", true);
        } catch (Exception ignored) {
        }
        // Only when the country itself is rejected are its messaging topic and saved preference
        // cleared.
        if (selectCountry) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(Constants.country.getId());
            AppUtils.setPreference(SplashActivity.this, "COUNTRY", null);
        }
        // Each zone may be null. The unsubscribe and the preference clear sit in separate try
        // blocks, so a failure in one still lets the other run and navigation still happens.
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(Constants.levelOneZone.getTopicName());
            AppUtils.setPreference(SplashActivity.this, "LEVEL_ONE_ZONE", null);
        } catch (Exception e) {
        }
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(Constants.levelTwoZone.getTopicName());
            AppUtils.setPreference(SplashActivity.this, "LEVEL_TWO_ZONE", null);
        } catch (Exception e) {
        }

        Intent mIntent = new Intent(SplashActivity.this, LocationSelectionActivity.class);
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
        finish();
    }

    private Void navigateNextAfterEvents() {
        navigateNext();
        return null;
    }

    private Void navigateNextOnCancel() {
        navigateNext();
        return null;
    }

    public static void navigateNextFromListener(SplashActivity splashActivity) {
        splashActivity.navigateNext();
    }

    /**
     * In the country flavor, countryChosen false goes to LocationSelectionActivity. Otherwise no
     * user or an anonymous user goes to WelcomeActivity, and a signed-in user goes to
     * DrawerActivity. The other flavor skips the country test.
     */
    public final void navigateNext() {
        Class navigateTo = DrawerActivity.class;

        if (AppUtils.isMenutiumFlavor()) {
            if (countryChosen) {
                if (FirebaseAuthHelper.getCurrentUser() == null || FirebaseAuthHelper.getCurrentUser().isAnonymous()) {
                    navigateTo = WelcomeActivity.class;
                }
            } else
                navigateTo = LocationSelectionActivity.class;
        } else {
            if (FirebaseAuthHelper.getCurrentUser() == null || FirebaseAuthHelper.getCurrentUser().isAnonymous())
                navigateTo = WelcomeActivity.class;
        }

        try {
            // A flagged event overrides every target above, and AppUtils.eventsList is passed
            // under the "event" key.
            Intent intent = new Intent(this, AppUtils.eventExist ? DisplayEventActivity.class : navigateTo);
            if (AppUtils.eventExist) {
                intent.putParcelableArrayListExtra("event", AppUtils.eventsList);
            }
            // SINGLE_TOP reuses the target if it is already on top instead of stacking a second
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Stops the connectivity poll while the splash is not in the foreground.
        handler = null;
        super.onPause();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Starts the same update check as onCreate when an animation this activity listens to
        // finishes.
        AppUpdateChecker
                .with(this)
                .onUpdateNeeded(this)
                .onNoUpdateAvailable(this)
                .onAppUnderMaintenance(this)
                .check();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
