/*
 * Decides whether the app shows a location picker or moves on to the next screen. On the Menutium
 * flavor it makes sure a Firebase user exists, signing in anonymously when there is none.
 * showSelectionFragment then honours one-shot select_country and select_region extras. After that,
 * restoreSelection uses the saved COUNTRY and LEVEL_ONE_ZONE preferences to pick a fragment or
 * load the saved location into the static Constants fields. Other flavors skip selection, and
 * every path that shows no picker ends in relaunchHome.
 */
package project.iobird.menutiumandroid.CountrySelection;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;
import app.data.Region;
import countryselection.CountryListFragment;
import countryselection.RegionSelectionFragment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.List;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.DisplayEventActivity;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.WelcomeActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Country;

public class LocationSelectionActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(savedInstanceState);
    }

    /**
     * Runs when the anonymous sign-in started in initialize completes. On success it adds one to
     * the global anonymous_clients_count counter before offering the pickers. On failure it skips
     * the select extras and goes straight to restoreSelection.
     */
    private void onAnonymousSignIn(Bundle savedInstanceState, Task<AuthResult> task) {
        if (task.isSuccessful()) {
            if (AppUtils.isMenutiumFlavor())
                AppUtils.incrementCounter("global_statistics", "anonymous_clients_count", 1, getApplicationContext().getString(R.string.database_url));
            else
                AppUtils.incrementCounter("global_statistics", "anonymous_clients_count", 1, null);

            showSelectionFragment(savedInstanceState);
        } else {
            restoreSelection(savedInstanceState);
        }
    }

    /**
     * Completion step of the event check on other flavors; it shows no picker and goes straight to
     * relaunchHome.
     */
    private Void onEventsChecked(){
        relaunchHome();
        return null;
    }

    public final void showSelectionFragment(Bundle savedInstanceState){
        Intent intent = getIntent();
        // The key only has to be present to enter this branch, even when its value is false.
        boolean isRestaurantsNearByDetails = intent.getExtras() != null && (intent.getExtras().containsKey("select_country") || intent.getExtras().containsKey("select_region"));
        if(isRestaurantsNearByDetails){
            boolean countrySelection = intent.getExtras().getBoolean("select_country");
            boolean regionSelection = intent.getExtras().getBoolean("select_region");
            // Clearing the one-shot extras makes a later call with this same Intent fall through
            // to restoreSelection.
            intent.removeExtra("select_country");
            intent.removeExtra("select_region");

            // Country wins when both values are true. When both are false, for example when only
            // select_country=false was sent, control passes to restoreSelection.
            if(countrySelection) {
                setContentView(R.layout.location_selection_activity);
                CountryListFragment countryListFragment = CountryListFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, countryListFragment).commit();
            }
            else if(regionSelection){
                setContentView(R.layout.location_selection_activity);
                RegionSelectionFragment regionSelectionFragment = RegionSelectionFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, regionSelectionFragment).commit();
            }else {
                restoreSelection(savedInstanceState);
            }
        }else {
            restoreSelection(savedInstanceState);
        }
    }

    /**
     * Opens the first missing step of the saved location. An empty COUNTRY preference or a
     * countries extra opens the country list. Otherwise an empty LEVEL_ONE_ZONE or a COUNTRY extra
     * opens the region picker. For example, COUNTRY saved, LEVEL_ONE_ZONE empty and no extras give
     * the region picker.
     */
    public final void restoreSelection(Bundle savedInstanceState){
        Intent intent = getIntent();
        boolean countryRestaurant = (intent.hasExtra("COUNTRY") && intent.getBooleanExtra("COUNTRY", false));
        boolean countries         = (intent.hasExtra("countries") && intent.getBooleanExtra("countries", false));

        if(AppUtils.getPreference(this, "COUNTRY").equals("") || countries){
            // The forcing extra is removed here and in the next branch, so a later pass over the
            // same Intent follows the preferences.
            intent.removeExtra("countries");
            setContentView(R.layout.location_selection_activity);

            CountryListFragment countryListFragment = CountryListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, countryListFragment).commit();
        }else if(AppUtils.getPreference(this, "LEVEL_ONE_ZONE").equals("") || countryRestaurant){
            intent.removeExtra("COUNTRY");
            setContentView(R.layout.location_selection_activity);
            RegionSelectionFragment regionSelectionFragment = RegionSelectionFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, regionSelectionFragment).commit();
        }else {
            // The preferences hold JSON, which Gson turns back into Country and Region objects.
            // dbUrl comes from the country's database name, so COUNTRY must be parsed first.
            Gson gson = new Gson();
            Constants.country = gson.fromJson(AppUtils.getPreference(this, "COUNTRY"), Country.class);
            Constants.dbUrl = Constants.country.getDatabaseName();
            Constants.levelOneZone = gson.fromJson(AppUtils.getPreference(this, "LEVEL_ONE_ZONE"), Region.class);
            Constants.levelTwoZone = gson.fromJson(AppUtils.getPreference(this, "LEVEL_TWO_ZONE"), Region.class);
            // The notification topics follow the chosen region.
            AppUtils.updateRegionsTopicsSubscriptions(this);
            relaunchHome();
        }
    }

    /**
     * If the top task holds only this activity, there is nothing to go back to. It then starts the
     * next screen with CLEAR_TOP and SINGLE_TOP and forwards this Intent's extras. Otherwise it
     * finishes and reveals the activity underneath.
     */
    public final void relaunchHome(){
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningTaskInfo> services = manager.getRunningTasks(10);
            if (services.get(0).numActivities == 1 && services.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
                Intent intent;
                // Pending events come first. Otherwise a signed-in user who is not anonymous goes
                // to DrawerActivity, and an anonymous or absent user goes to WelcomeActivity.
                if (AppUtils.eventExist) {
                    intent = new Intent(this, DisplayEventActivity.class);
                    intent.putParcelableArrayListExtra("event", AppUtils.eventsList);
                } else {
                    intent = new Intent(this, FirebaseAuthHelper.getCurrentUser() != null && !FirebaseAuthHelper.getCurrentUser().isAnonymous() ? DrawerActivity.class : WelcomeActivity.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (getIntent() != null && getIntent().getExtras() != null)
                    intent.putExtras(getIntent().getExtras());
                startActivity(intent);
            } else finish();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            try {
                Intent intent;
                if (AppUtils.eventExist) {
                    intent = new Intent(this, DisplayEventActivity.class);
                    intent.putParcelableArrayListExtra("event", AppUtils.eventsList);
                } else {
                    Class c = (FirebaseAuthHelper.getCurrentUser() == null || FirebaseAuthHelper.getCurrentUser().isAnonymous() ? WelcomeActivity.class : DrawerActivity.class);
                    intent = new Intent(this, c);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (getIntent() != null && getIntent().getExtras() != null)
                    intent.putExtras(getIntent().getExtras());
                startActivity(intent);
            } catch (Exception exx) {
                FirebaseCrashlytics.getInstance().recordException(exx);
            }
        }
    }

    /**
     * Other flavors wait only for the event check. The Menutium flavor first flushes queued
     * fragment transactions and then needs a Firebase user before any selection logic runs.
     */
    public void initialize(Bundle savedInstanceState) {
        if (!AppUtils.isMenutiumFlavor())
            AppUtils.checkForExistentEvents(() -> onEventsChecked());
        else {

            getSupportFragmentManager().executePendingTransactions();
            if(FirebaseAuth.getInstance().getCurrentUser() == null)
                FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener((task) -> {
                    onAnonymousSignIn(savedInstanceState, task);
                });
            else
                showSelectionFragment(savedInstanceState);
        }
    }

}
