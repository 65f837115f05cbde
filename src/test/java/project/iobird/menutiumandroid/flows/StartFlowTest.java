/*
 * Drives the app's start flow under Robolectric, from the launcher to the first real screen.
 * Depending on what the tests store before launch (a saved region, a signed-in user, an inactive
 * zone, a current event, version or maintenance flags in the global database), the launcher ends
 * in country selection, the event screen, the welcome screen, the drawer, an update dialog or a
 * maintenance view. The pickZone helper finds a zone by name in the region dialog's list, and
 * openLink starts the welcome screen with an app link. The assertions check the activity that is
 * shown, the recorded activity history and the messaging topics.
 */
package project.iobird.menutiumandroid.flows;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ServerAccess;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import countryselection.CountryListFragment;
import countryselection.RegionSelectionDialog;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;
import project.iobird.menutiumandroid.DisplayEventActivity;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.WelcomeActivity;
import project.iobird.menutiumandroid.CountrySelection.LocationSelectionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static project.iobird.menutiumandroid.AppRun.GLOBAL_DB;

/** The start flow: splash, update check, country and region choice, event, welcome. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartFlowTest {
    /**
     * Every test starts with no saved region and no user, so a plain launch leads to country
     * selection.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.freshStart();
    }

    /**
     * Picks a zone by its shown name in the dialog tagged REGION_SELECTION. Only rows the
     * RecyclerView has laid out are searched; a name missing from them fails the test with an
     * AssertionError.
     */
    private static void pickZone(AppRun run, String name) throws Exception {
        RegionSelectionDialog dialog = (RegionSelectionDialog) ((androidx.fragment.app.FragmentActivity) run.activity())
                .getSupportFragmentManager().findFragmentByTag("REGION_SELECTION");
        RecyclerView list = dialog.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text_geo_zone_name);
            if (name.contentEquals(text.getText())) {
                list.getChildAt(i).performClick();
                // Settles so the choice is applied before the caller's next step.
                run.settle(1500);
                return;
            }
        }
        throw new AssertionError("no zone " + name);
    }

    @Test
    public void firstStartChoosesCountryAndZonesThenWelcomes() throws Exception {
        AppRun run = AppRun.launcher().settle(6000);
        assertTrue(run.activity() instanceof LocationSelectionActivity);
        assertNotNull(run.fragment(CountryListFragment.class));
        // The country list is the first child of the container view, with the first country at
        // index 0.
        RecyclerView countries = (RecyclerView) ((ViewGroup) run.view(R.id.container)).getChildAt(0);
        assertEquals("Tunisia", ((TextView) countries.getChildAt(0).findViewById(R.id.country_name)).getText().toString());

        countries.getChildAt(0).performClick();
        run.settle(2000);
        // Zones are chosen in order: level one first, then level two, each through its own dialog,
        // before the region is confirmed.
        run.view(R.id.text_level_one_zone).performClick();
        run.settle(2000);
        pickZone(run, "Tunis");
        run.view(R.id.text_level_two_zone).performClick();
        run.settle(2000);
        pickZone(run, "Les Berges du Lac");
        run.click(R.id.text_region_confirm).settle(3000);

        assertTrue(run.activity() instanceof WelcomeActivity);
        // The notification topics follow the chosen region.
        run.settleUntil(() -> com.google.firebase.messaging.FirebaseMessaging.getInstance().getTopics().contains("tn"), 10000);
        assertTrue(com.google.firebase.messaging.FirebaseMessaging.getInstance().getTopics().contains("tn"));
    }

    @Test
    public void zoneChoiceSurvivesARotation() throws Exception {
        AppRun run = AppRun.launcher().settle(6000);
        RecyclerView countries = (RecyclerView) ((ViewGroup) run.view(R.id.container)).getChildAt(0);
        countries.getChildAt(0).performClick();
        run.settle(2000);
        run.view(R.id.text_level_one_zone).performClick();
        run.settle(2000);

        // Recreates the shown activity as a rotation would, while the zone dialog is open.
        run.shown.recreate();
        run.settle(2000);
        // The dialog is looked up again by its tag because recreation builds a new instance. Its
        // list must be refilled, so it cannot be empty.
        RegionSelectionDialog dialog = (RegionSelectionDialog) ((androidx.fragment.app.FragmentActivity) run.activity())
                .getSupportFragmentManager().findFragmentByTag("REGION_SELECTION");
        assertTrue(dialog.recyclerView.getAdapter().getItemCount() > 0);
    }

    @Test
    public void backOnTheEventScreenLeavesOnce() throws Exception {
        AppRun.saveRegion("tn", "tunis", "lac");
        // Starts the event screen with an empty event list.
        android.content.Intent event = new android.content.Intent(RuntimeEnvironment.getApplication(), DisplayEventActivity.class)
                .putExtra("event", new java.util.ArrayList<project.iobird.menutiumandroid.models.Event>());
        AppRun run = AppRun.launch(event);
        // Back is pressed twice on purpose.
        run.activity().onBackPressed();
        run.activity().onBackPressed();
        // Idles the main looper for 1500 ms so any delayed navigation runs.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity removes each start it returns. The first call must be the one
        // start of the welcome screen; a second call returning null shows the double back did not
        // start it twice.
        assertEquals(WelcomeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, app.getNextStartedActivity());
    }

    @Test
    public void savedRegionGoesToWelcomeForANewUserAndToTheDrawerForASignedInOne() throws Exception {
        AppRun.saveRegion("tn", "tunis", "lac");
        assertTrue(AppRun.launcher().settle(6000).activity() instanceof WelcomeActivity);

        // The state is reset between the two cases so the first launch leaves nothing behind. The
        // second case differs from the first only by a signed-in user.
        AppRun.freshStart();
        AppRun.saveRegion("tn", "tunis", "lac");
        AppRun.signIn();
        assertTrue(AppRun.launcher().settle(6000).activity() instanceof DrawerActivity);
    }

    /** A link of the app opened on the welcome screen by a new user. */
    private static AppRun openLink(String path) throws Exception {
        AppRun.saveRegion("tn", "tunis", "lac");
        android.content.Intent link = new android.content.Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .setData(android.net.Uri.parse("https://links.menutium.example" + path));
        return AppRun.launch(link).settle(8000);
    }

    @Test
    public void welcomeLinkOpensTheLinkedStore() throws Exception {
        AppRun run = openLink("/store/s1");
        // The history must be exactly these two activities: the link goes from welcome to the
        // drawer with no other screen in between.
        assertEquals(java.util.Arrays.asList(WelcomeActivity.class, DrawerActivity.class), run.history);
        assertNotNull(run.fragment(app.screens.StoreMenuFragment.class));
    }

    @Test
    public void welcomeProductLinkOpensTheStoredProduct() throws Exception {
        AppRun run = openLink("/store/s1/product/p2");
        // A product link goes one level further and opens the product's details with its stored
        // name and price.
        assertNotNull(run.fragment(app.screens.MenuDetailsFragment.class));
        assertEquals("Quattro formaggi", ((TextView) run.view(R.id.meal_name)).getText().toString());
        assertEquals("TND16.500", ((TextView) run.view(R.id.meal_price_view)).getText().toString());
    }

    @Test
    public void inactiveZoneAsksForTheRegionAgain() throws Exception {
        AppRun.saveRegion("tn", "tunis", "lac");
        // Marking the saved level-two zone inactive on the server makes the launcher send the user
        // to region selection again.
        ServerAccess.write(GLOBAL_DB, "level_two_zones/lac/is_active", false);
        AppRun run = AppRun.launcher().settle(6000);
        assertTrue(run.activity() instanceof LocationSelectionActivity);
    }

    @Test
    public void currentEventIsShownFirst() throws Exception {
        AppRun.saveRegion("tn", "tunis", "lac");
        Map<String, Object> event = new HashMap<>();
        event.put("title", "Opening week");
        event.put("country_id", "tn");
        // The event started an hour ago (3600000 ms) and ends a day from now (86400000 ms), so it
        // is current at launch.
        event.put("start_at", new Date(System.currentTimeMillis() - 3600000L));
        event.put("expire_at", new Date(System.currentTimeMillis() + 86400000L));
        FirebaseFirestore.getInstance().collection("events").document("opening").set(event);
        AppRun run = AppRun.launcher().settle(6000);
        // Without a loadable image the event screen goes on to the welcome screen at once.
        assertEquals(java.util.Arrays.asList(project.iobird.menutiumandroid.SplashActivity.class, DisplayEventActivity.class, WelcomeActivity.class), run.history);
    }

    @Test
    public void updateCheckOffersForcesOrCloses() throws Exception {
        // A newer latest version offers an optional update, whose negative button reads "No
        // thanks".
        ServerAccess.write(GLOBAL_DB, "global_params/latest_version", "6.5.0");
        AppRun.launcher().settle(3000);
        AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No thanks", ((TextView) offered.findViewById(R.id.negative_message)).getText().toString());

        AppRun.freshStart();
        // A higher minimum version forces the update, and the negative button becomes "Exit".
        ServerAccess.write(GLOBAL_DB, "global_params/minimum_version", "7.0");
        AppRun.launcher().settle(3000);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", ((TextView) forced.findViewById(R.id.negative_message)).getText().toString());

        AppRun.freshStart();
        // The maintenance flag shows the maintenance animation instead.
        ServerAccess.write(GLOBAL_DB, "global_params/maintenance", true);
        AppRun run = AppRun.launcher().settle(3000);
        assertNotNull(run.view(R.id.maintenanceAnimation));
    }
}
