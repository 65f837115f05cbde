/*
 * Drives the drawer screen under Robolectric. After each navigation item, launch extra or
 * first-run dialog, it checks which fragment sits in the drawer container. Each test starts from
 * the state that AppRun.freshStartSignedIn sets up, launches DrawerActivity through AppRun, and
 * calls settle before reading views, so asynchronous work lands first. The helpers work as a pair:
 * tap selects an item, settles and returns the run, and shownIn reads the fragment that resulted,
 * so the two chain as shownIn(tap(run, id)).
 */
package project.iobird.menutiumandroid.flows;

import android.content.Intent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.auth.AppUtils;
import app.screens.FeedContainerFragment;
import app.screens.LoyaltyFragment;
import app.screens.StoreMenuFragment;
import app.screens.OrderHistoryFragment;
import app.screens.RestaurantListFragment;
import app.screens.SettingsFragment;
import app.screens.WebViewFragment;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Drawer navigation and launch routing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerTest {
    /**
     * Runs before every test, so each launch begins from the same signed-in state and not from
     * what the previous test left behind.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.freshStartSignedIn();
    }

    /**
     * Reads the fragment attached to the drawer container. The cast means it works only while the
     * shown activity is a DrawerActivity.
     */
    private static Fragment shownIn(AppRun run) {
        return ((DrawerActivity) run.activity()).getSupportFragmentManager().findFragmentById(R.id.drawer_container);
    }

    /**
     * Calls the activity's selection handler directly with the menu item, so the drawer is never
     * opened or animated. It then settles for 2000 and returns the same run so calls can be
     * chained.
     */
    private static AppRun tap(AppRun run, int itemId) throws Exception {
        NavigationView nav = run.view(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        ((DrawerActivity) run.activity()).onNavigationItemSelected(item);
        return run.settle(2000);
    }

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        // With no extras, the drawer opens on the restaurant list.
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(4000);
        assertTrue(shownIn(run) instanceof RestaurantListFragment);
        assertTrue(shownIn(tap(run, R.id.nav_feed)) instanceof FeedContainerFragment);
        assertTrue(shownIn(tap(run, R.id.nav_order)) instanceof OrderHistoryFragment);
        assertTrue(shownIn(tap(run, R.id.nav_points)) instanceof LoyaltyFragment);
        assertTrue(shownIn(tap(run, R.id.nav_settings)) instanceof SettingsFragment);
        // Both web pages reuse WebViewFragment, so each check goes by the url field the fragment
        // holds and not by its type.
        assertEquals("https://www.company.example/about", ((WebViewFragment) shownIn(tap(run, R.id.nav_about_us))).url);
        assertEquals(run.activity().getString(R.string.drawer_about), run.activity().getTitle().toString());
        assertEquals("https://web.example/privacy-policy", ((WebViewFragment) shownIn(tap(run, R.id.nav_privacy_policy))).url);
        assertTrue(shownIn(tap(run, R.id.nav_restaurant)) instanceof RestaurantListFragment);

        // Contact us opens no fragment; it hands an email intent to another app. The run records
        // that intent in otherApps, so the newest entry is the one read.
        tap(run, R.id.nav_contact_us);
        Intent mail = run.otherApps.get(run.otherApps.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());

        // Logging out replaces the user with an anonymous one rather than none, and moves to the
        // welcome screen.
        tap(run, R.id.nav_logout).settle(3000);
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertTrue(run.activity() instanceof WelcomeActivity);
    }

    @Test
    public void launchExtrasOpenTheFeedOrTheStore() throws Exception {
        Intent feed = new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)
                .putExtra("FRAGMENT_LAUNCHED", FeedContainerFragment.class.getName());
        assertTrue(shownIn(AppRun.launch(feed).settle(4000)) instanceof FeedContainerFragment);

        // A redirection extra carrying store id s1 opens that store's menu. The assertion message
        // prints the fragment actually shown when it fails.
        Intent store = new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class).putExtra("redirection", "s1");
        AppRun run = AppRun.launch(store).settle(4000);
        assertTrue(String.valueOf(shownIn(run)), shownIn(run) instanceof StoreMenuFragment);

        // Any other screen name opens the first item.
        Intent other = new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)
                .putExtra("FRAGMENT_LAUNCHED", OrderHistoryFragment.class.getName());
        assertTrue(shownIn(AppRun.launch(other).settle(4000)) instanceof RestaurantListFragment);
    }

    @Test
    public void whatsNewShowsUntilUnderstood() throws Exception {
        // Clearing the flag makes the dialog appear on launch. Tapping understood must both store
        // the flag as true and remove the dialog.
        AppUtils.setBooleanPreference(RuntimeEnvironment.getApplication(), "WHATS_NEW", false);
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(3000);
        app.screens.WhatsNewDialog dialog = (app.screens.WhatsNewDialog) ((DrawerActivity) run.activity()).getSupportFragmentManager().findFragmentByTag("WHATS_NEW");
        dialog.getDialog().findViewById(R.id.understood).performClick();
        run.settle(500);
        assertTrue(AppUtils.getBooleanPreference(run.activity(), "WHATS_NEW"));
        assertFalse(dialog.isAdded());
    }
}
