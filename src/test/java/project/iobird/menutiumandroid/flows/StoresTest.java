/*
 * Tests the store list, store menus, product details and cart under Robolectric, plus pure checks
 * of AppUtils and model mapping. The screen tests launch the drawer with a saved region, go
 * through the helpers drawer, openStore and openProduct, change server data with ServerAccess, and
 * check that the lists and prices follow. They read the carts and favourites written to the
 * country database. The pure tests build models with Mapper.fromPlain from plain maps or stored
 * nodes and check starting prices, delivery zones and opening hours without any screen.
 */
package project.iobird.menutiumandroid.flows;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ServerAccess;
import com.google.firebase.stub.Mapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import app.auth.AppUtils;
import app.screens.LoginFragment;
import app.screens.MenuDetailsFragment;
import app.screens.MenuFragment;
import app.screens.StoreMenuFragment;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Country;
import project.iobird.menutiumandroid.models.Meal;
import project.iobird.menutiumandroid.models.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static project.iobird.menutiumandroid.AppRun.GLOBAL_DB;
import static project.iobird.menutiumandroid.AppRun.TN_DB;

/** Stores and menus: store list, menu tabs, product details, add to cart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoresTest {
    /**
     * Resets state and saves the region before each test, so the drawer opens on that zone's
     * stores.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.freshStart();
        AppRun.saveRegion("tn", "tunis", "lac");
        AppUtils.setBooleanPreference(RuntimeEnvironment.getApplication(), "WHATS_NEW", true);
    }

    /**
     * Launches the drawer directly and waits 4000 ms so the store list can fill.
     */
    static AppRun drawer() throws Exception {
        return AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(4000);
    }

    /**
     * Clicks the layout1 view inside the laid-out row, and returns the run after settling so the
     * store's menu is shown.
     */
    static AppRun openStore(AppRun run, int row) throws Exception {
        RecyclerView stores = run.view(R.id.listRestaurants);
        stores.getChildAt(row).findViewById(R.id.layout1).performClick();
        return run.settle(4000);
    }

    /** Opens the first product of the open category. */
    static MenuDetailsFragment openProduct(AppRun run, int position) throws Exception {
        RecyclerView grid = run.fragment(MenuFragment.class).getView().findViewById(R.id.menuRecyclerView);
        grid.getChildAt(position).performClick();
        run.settle(3000);
        return run.fragment(MenuDetailsFragment.class);
    }

    @Test
    public void storeListShowsTheZonesStores() throws Exception {
        AppRun run = drawer();
        RecyclerView stores = run.view(R.id.listRestaurants);
        // The zone has two stores. The first row shows its ratings count in brackets.
        assertEquals(2, stores.getAdapter().getItemCount());
        assertEquals("Pizzeria Carthage", ((TextView) stores.getChildAt(0).findViewById(R.id.store_name)).getText().toString());
        assertEquals("(12)", ((TextView) stores.getChildAt(0).findViewById(R.id.store_ratings_count)).getText().toString());

        // A store unpublished on the server leaves the list as it happens.
        ServerAccess.write(TN_DB, "stores_list/s2/publish", false);
        run.settle(2000);
        assertEquals(1, stores.getAdapter().getItemCount());

        // Also while a search shows it.
        ServerAccess.write(TN_DB, "stores_list/s2/publish", true);
        run.settle(2000);
        ((android.widget.Filterable) stores.getAdapter()).getFilter().filter("Sushi");
        run.settle(1000);
        assertEquals(1, stores.getAdapter().getItemCount());
        ServerAccess.write(TN_DB, "stores_list/s2/publish", false);
        run.settle(2000);
        assertEquals(0, stores.getAdapter().getItemCount());
    }

    @Test
    public void aStoreDeliversOnlyThroughZonesOfItsType() {
        // Builds the zone and store data by hand, with no screen: one enabled zone of type radius.
        Map<String, Object> radiusZone = new HashMap<>();
        radiusZone.put("is_zone_enabled", true);
        radiusZone.put("type_delivery_zone", "radius");
        Map<String, Object> zones = new HashMap<>();
        zones.put("z1", radiusZone);
        // Stored keys come in order: the zones before the store's type.
        Map<String, Object> store = new java.util.LinkedHashMap<>();
        store.put("delivery_zones", zones);
        store.put("type_delivery_zone", "shape");
        project.iobird.menutiumandroid.models.StoreList mapped = Mapper.fromPlain(store, project.iobird.menutiumandroid.models.StoreList.class);
        // The only enabled zone has the wrong type, so the store has no active delivery zone.
        assertFalse(mapped.thereIsOneActiveDeliveryZone);
    }

    @Test
    public void favouriteHeartAddsThenRemovesTheStore() throws Exception {
        AppRun.signIn();
        AppRun run = drawer();
        // A first tap stores one favourite entry with the store id and the user uid under
        // users_favourite_stores.
        heartOf(run, "Pizzeria Carthage").performClick();
        run.settle(2000);
        Map<?, ?> favourites = (Map<?, ?>) ServerAccess.read(TN_DB, "users_favourite_stores");
        assertEquals(1, favourites.size());
        Map<?, ?> favourite = (Map<?, ?>) favourites.values().iterator().next();
        assertEquals("s1", favourite.get("store_id"));
        assertEquals("user-amira", favourite.get("user_uid"));

        // A second tap removes the entry, and with it the whole node, so the read returns null.
        heartOf(run, "Pizzeria Carthage").performClick();
        run.settle(2000);
        assertEquals(null, ServerAccess.read(TN_DB, "users_favourite_stores"));
    }

    /**
     * Finds a store's favourite view by the store's shown name among the laid-out rows, and fails
     * if there is none.
     */
    private static android.view.View heartOf(AppRun run, String storeName) {
        RecyclerView stores = run.view(R.id.listRestaurants);
        for (int i = 0; i < stores.getChildCount(); i++) {
            if (storeName.contentEquals(((TextView) stores.getChildAt(i).findViewById(R.id.store_name)).getText())) {
                return stores.getChildAt(i).findViewById(R.id.store_favourite);
            }
        }
        throw new AssertionError("no store " + storeName);
    }

    @Test
    public void storeOpensOnItsCategoriesAndProducts() throws Exception {
        AppRun run = openStore(drawer(), 0);
        assertNotNull(run.fragment(StoreMenuFragment.class));
        TabLayout tabs = run.view(R.id.menu_tabs);
        // The store has two category tabs. The first tab's grid prices its first product as a
        // starting price with "From".
        assertEquals(2, tabs.getTabCount());
        assertEquals("Pizzas", tabs.getTabAt(0).getText().toString());
        RecyclerView grid = run.fragment(MenuFragment.class).getView().findViewById(R.id.menuRecyclerView);
        assertEquals("Margherita", ((TextView) grid.getChildAt(0).findViewById(R.id.menu_item_name)).getText().toString());
        assertEquals("From TND12.000", ((TextView) grid.getChildAt(0).findViewById(R.id.menu_item_price)).getText().toString());
    }

    @Test
    public void productChoicesPriceTheLineAndAddItToTheCart() throws Exception {
        AppRun.signIn();
        AppRun run = openStore(drawer(), 0);
        assertNotNull(openProduct(run, 0));
        LinearLayout options = run.view(R.id.main_container);
        // Tags identify the option element views. Choosing e2 and then x1 sets the total shown on
        // the add button.
        options.findViewWithTag("e2").performClick();
        options.findViewWithTag("x1").performClick();
        run.settle(500);
        assertEquals("Add to cart (TND17.500)", ((TextView) run.view(R.id.meal_add_to_cart)).getText().toString());

        run.click(R.id.meal_add_to_cart).settle(2000);
        // The cart line is stored under the user and the store, with the unit price 17.5 as a
        // number, a quantity of 1, and the chosen option o1.
        Map<?, ?> cart = (Map<?, ?>) ServerAccess.read(TN_DB, "users_carts/user-amira/s1/items");
        Map<?, ?> line = (Map<?, ?>) cart.values().iterator().next();
        assertEquals(17.5, ((Number) line.get("item_price")).doubleValue(), 0.0001);
        assertEquals(1L, line.get("quantity"));
        assertNotNull(((Map<?, ?>) line.get("options")).get("o1"));
    }

    @Test
    public void productDetailsFollowTheChosenSizeAndTheServer() throws Exception {
        AppRun run = openStore(drawer(), 0);
        openProduct(run, 0);
        LinearLayout options = run.view(R.id.main_container);
        // With e2, the extra x9 gives 18.500. Switching to e1, which has no extras of its own,
        // drops x9, and the price falls back to 12.000.
        options.findViewWithTag("e2").performClick();
        run.settle(500);
        options.findViewWithTag("x9").performClick();
        run.settle(500);
        assertEquals("Add to cart (TND18.500)", ((TextView) run.view(R.id.meal_add_to_cart)).getText().toString());
        // A size without extras of its own drops the large size's extras.
        options.findViewWithTag("e1").performClick();
        run.settle(500);
        assertEquals("Add to cart (TND12.000)", ((TextView) run.view(R.id.meal_add_to_cart)).getText().toString());

        // A choice added on the server while the product is open is shown.
        Map<String, Object> thin = new HashMap<>();
        thin.put("name", "Thin");
        thin.put("price", 1);
        thin.put("max", 1);
        thin.put("row", 1);
        Map<String, Object> crust = new HashMap<>();
        crust.put("option_id", "o2");
        crust.put("name", "Crust");
        crust.put("min_quantity", 0);
        crust.put("max_quantity", 1);
        crust.put("row", 2);
        crust.put("elements", java.util.Collections.singletonMap("e7", thin));
        // Adds option o2 with one element e7 on the server, and also writes the product's
        // updated_at. The open screen must then show a view tagged e7.
        ServerAccess.write(TN_DB, "products/s1/p1/options/o2", crust);
        ServerAccess.write(TN_DB, "products/s1/p1/updated_at", 1700000100000L);
        run.settle(2000);
        assertNotNull(((LinearLayout) run.view(R.id.main_container)).findViewWithTag("e7"));

        // A rotation rebuilds the product's screen from its arguments.
        run.shown.recreate();
        run.settle(2000);
        assertNotNull(run.view(R.id.drawer_container));
    }

    @Test
    public void aSignedOutUserIsAskedToSignInBeforeAddingToTheCart() throws Exception {
        AppRun run = openStore(drawer(), 0);
        // Uses the second product, and no user is signed in.
        openProduct(run, 1);
        run.click(R.id.meal_add_to_cart).settle(2000);
        assertNotNull(run.fragment(LoginFragment.class));
        // The add button opens the login form instead of the cart, and the user stays signed out
        // or anonymous.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void startingPriceAddsTheCheapestRequiredChoices() {
        // The static country is set from the stored data before any price is formatted.
        Constants.country = Mapper.fromPlain(ServerAccess.read(GLOBAL_DB, "countries/tn"), Country.class);
        Meal margherita = Mapper.fromPlain(ServerAccess.read(TN_DB, "products/s1/p1"), Meal.class);
        // With the stored data the starting price is 12.000. Setting e1's price to 1.5 makes the
        // cheapest required size cost 1.5, so 12.000 + 1.5 = 13.500.
        assertEquals("From TND12.000", AppUtils.calculateStartingPrice(margherita));
        // A required size whose sizes all cost something adds the cheapest one.
        margherita.getOptions().get("o1").getElements().get("e1").setPrice(1.5);
        assertEquals("From TND13.500", AppUtils.calculateStartingPrice(margherita));
        // An optional choice adds nothing.
        margherita.getOptions().get("o1").setMinQuantity(0);
        assertEquals("From TND12.000", AppUtils.calculateStartingPrice(margherita));
    }

    @Test
    public void openingHoursFollowTheScheduleIncludingPastMidnight() {
        // Sets the default zone to UTC so it matches the UTC calendar that at() uses.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Map<String, Schedule> week = new HashMap<>();
        week.put("a", schedule("monday,tuesday", "09:00 AM", "05:00 PM"));
        week.put("b", schedule("friday", "08:00 PM", "02:00 AM"));
        // Checked case by case: Monday 10:00 falls in 09:00 to 17:00, so open; Monday 18:00 is
        // after it, so closed; Wednesday has no entry, so closed.
        assertTrue(AppUtils.isStoreOpen(week, at(Calendar.MONDAY, 10)));
        assertFalse(AppUtils.isStoreOpen(week, at(Calendar.MONDAY, 18)));
        assertFalse(AppUtils.isStoreOpen(week, at(Calendar.WEDNESDAY, 10)));
        // Friday's span 20:00 to 02:00 crosses midnight. Friday 22:00 is open, Saturday 01:00 is
        // still open, and Saturday 03:00 is closed.
        assertTrue(AppUtils.isStoreOpen(week, at(Calendar.FRIDAY, 22)));
        assertTrue(AppUtils.isStoreOpen(week, at(Calendar.SATURDAY, 1)));
        assertFalse(AppUtils.isStoreOpen(week, at(Calendar.SATURDAY, 3)));
        // An empty schedule counts as open.
        assertTrue(AppUtils.isStoreOpen(new HashMap<>(), at(Calendar.SUNDAY, 4)));
    }

    /**
     * Builds a Schedule through Mapper from the stored field names, with the days as a
     * comma-separated list and times in 12-hour form with AM and PM.
     */
    private static Schedule schedule(String days, String start, String end) {
        Map<String, Object> plain = new HashMap<>();
        plain.put("days", days);
        plain.put("start_time", start);
        plain.put("end_time", end);
        return Mapper.fromPlain(plain, Schedule.class);
    }

    /**
     * Returns a UTC instant at the given hour on the first matching weekday, starting from a fixed
     * day and stepping forward one day at a time, so at most six steps.
     */
    private static long at(int day, int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(2026, Calendar.DECEMBER, 14, hour, 0, 0);
        while (c.get(Calendar.DAY_OF_WEEK) != day) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }
}
