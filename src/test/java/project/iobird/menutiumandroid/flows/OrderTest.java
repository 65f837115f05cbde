/*
 * Walks the ordering path from a store's menu to a created order in chained steps that other tests
 * share. cartWithAPizza fills and opens the cart, checkout passes the spend-points screen, and
 * confirmOrder accepts the confirm dialog. Each step clicks, settles and returns the same AppRun,
 * so tests read screens through run.view and results through Firestore and the realtime database.
 * Prices follow from one item at TND17.500: two make 35.000, and delivery fees of 2.500 and 4.000
 * give totals of 20.000 and 21.500.
 */
package project.iobird.menutiumandroid.flows;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.ServerAccess;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.auth.AppUtils;
import app.screens.CheckoutFragment;
import app.screens.LocationPickerFragment;
import app.screens.OnlinePaymentFragment;
import app.screens.RestaurantListFragment;
import backend.BackendServer;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static project.iobird.menutiumandroid.AppRun.TN_DB;

/** Cart, checkout, delivery, order submission and card payment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderTest {
    @Before
    public void setUp() throws Exception {
        AppRun.freshStartSignedIn();
    }

    /** A large Margherita with olives in the cart, and the cart open. */
    static AppRun cartWithAPizza() throws Exception {
        // Opens the first store from the drawer and its first product, then picks the options
        // tagged e2 and x1 before adding the item to the cart.
        AppRun run = StoresTest.openStore(StoresTest.drawer(), 0);
        StoresTest.openProduct(run, 0);
        LinearLayout options = run.view(R.id.main_container);
        options.findViewWithTag("e2").performClick();
        options.findViewWithTag("x1").performClick();
        run.click(R.id.meal_add_to_cart).settle(2000);
        // Opening the cart is the last step, so callers start on the cart screen.
        return run.click(R.id.menu_cart).settle(3000);
    }

    /** From the cart to checkout, past the loyalty offer. */
    static AppRun checkout(AppRun run) throws Exception {
        // Confirming the cart leads first to the spend-points screen, not to checkout.
        run.click(R.id.confirm_cart_btn).settle(3000);
        // A balance of 8 for a minimum of 5 in steps of 0.5: up to 8 can be spent.
        assertEquals("5 / TND8.000", text(run, R.id.text_spend_points_points_number));
        run.click(R.id.button_spend_points_ignore).settle(3000);
        assertNotNull(run.fragment(CheckoutFragment.class));
        return run;
    }

    static AppRun confirmOrder(AppRun run) throws Exception {
        // The confirm button only opens a dialog; the order is sent from its positive button, and
        // the long settle gives the order time to be created.
        run.click(R.id.order_confirm_button).settle(2000);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive_message).performClick();
        return run.settle(8000);
    }

    static String text(AppRun run, int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    @Test
    public void cartLinesChangeQuantityAndPrice() throws Exception {
        AppRun run = cartWithAPizza();
        RecyclerView lines = run.view(R.id.fragment_cart_list_view);
        // One more unit doubles the line, 2 x 17.500 = 35.000, and the cart total follows.
        lines.getChildAt(0).findViewById(R.id.order_item_up).performClick();
        run.settle(1000);
        assertEquals("2", ((TextView) lines.getChildAt(0).findViewById(R.id.order_item_count)).getText().toString());
        assertEquals("TND35.000", ((TextView) lines.getChildAt(0).findViewById(R.id.order_item_price)).getText().toString());
        assertEquals("TND35.000", text(run, R.id.fragment_cart_price));

        // A rotation rebuilds the screen, the cart's view with it.
        run.shown.recreate();
        run.settle(2000);
        assertNotNull(run.view(R.id.drawer_container));
    }

    @Test
    public void cashOrderToGoIsCreatedByTheOrderFunction() throws Exception {
        AppRun run = checkout(cartWithAPizza());
        run.click(R.id.icon_togo).settle(1000);
        // Settles until both the user's order history exists and the sent message shows, with
        // 30000 as the limit.
        confirmOrder(run).settleUntil(() -> ServerAccess.read(TN_DB, "users_orders") != null
                && run.activity().getString(R.string.sent_order).contentEquals(((TextView) run.view(R.id.message_bar)).getText()), 30000);

        assertEquals(run.activity().getString(R.string.sent_order), text(run, R.id.message_bar));
        assertNotNull(run.fragment(RestaurantListFragment.class));
        Map<?, ?> history = (Map<?, ?>) ServerAccess.read(TN_DB, "users_orders/user-amira");
        // The first key in the user's order history is the new order's id, which also names its
        // Firestore document.
        String orderId = (String) history.keySet().iterator().next();
        Map<String, Object> order = AppRun.await(FirebaseFirestore.getInstance().collection("orders").document(orderId).get()).getData();
        assertEquals("received", order.get("status"));
        assertEquals("togo", order.get("order_type"));
        // 17.5 is one pizza with no fee, since the order is to go.
        assertEquals(17.5, ((Number) order.get("total_price")).doubleValue(), 0.0001);
        // Compared as 1L because Firestore returns whole numbers as Long.
        assertEquals(1L, order.get("order_number"));
        assertNull(ServerAccess.read(TN_DB, "pending_orders/" + orderId));
    }

    @Test
    public void deliveryInsideTheShapeZonePaysItsFee() throws Exception {
        AppRun run = checkout(cartWithAPizza());
        run.click(R.id.icon_delivery).settle(1000);
        run.click(R.id.location_selection_layout).settle(2000);
        LocationPickerFragment picker = run.fragment(LocationPickerFragment.class);
        // A map tap inside the store's delivery shape sets the location; the fee is then 2.500 and
        // the total 17.500 + 2.500 = 20.000.
        picker.onMapClick(new LatLng(36.84, 10.24));
        run.click(R.id.confirm_location_btn).settle(4000);
        assertEquals("TND2.500", text(run, R.id.delivery_fee_view));
        assertEquals("TND20.000", text(run, R.id.order_final_price));
    }

    @Test
    public void deliveryByDistanceUsesTheDirectionsService() throws Exception {
        // Removes the zone type from both stored copies of the store, so the fee is worked out by
        // distance.
        ServerAccess.write(TN_DB, "stores_profiles/s1/type_delivery_zone", null);
        ServerAccess.write(TN_DB, "stores_list/s1/type_delivery_zone", null);
        AppRun run = checkout(cartWithAPizza());
        run.click(R.id.icon_delivery).settle(1000);
        run.click(R.id.location_selection_layout).settle(2000);
        // About 13 km north of the store, beyond the 5 km zone.
        run.fragment(LocationPickerFragment.class).onMapClick(new LatLng(36.96, 10.24));
        String outside = run.activity().getString(R.string.outside_delivery_area);
        run.click(R.id.confirm_location_btn).settleUntil(() -> outside.equals(text(run, R.id.message_bar)), 20000);
        assertEquals(outside, text(run, R.id.message_bar));
        // A refused location leaves no delivery zone chosen in the app state.
        assertNull(app.auth.AppState.userDeliveryZoneId);

        run.click(R.id.location_selection_layout).settle(2000);
        // About 2.2 km north of the store, within the 5 km zone.
        run.fragment(LocationPickerFragment.class).onMapClick(new LatLng(36.86, 10.24));
        // Within range the fee is 4.000, and the total is 17.500 + 4.000 = 21.500.
        run.click(R.id.confirm_location_btn).settleUntil(() -> "TND4.000".equals(text(run, R.id.delivery_fee_view)), 20000);
        assertEquals("TND4.000", text(run, R.id.delivery_fee_view));
        assertEquals("TND21.500", text(run, R.id.order_final_price));
    }

    @Test
    public void aRotationAtCheckoutRebuildsTheScreens() throws Exception {
        AppRun run = checkout(cartWithAPizza());
        // The spend-points screen behind checkout is rebuilt too.
        run.shown.recreate();
        run.settle(2000);
        assertNotNull(run.view(R.id.drawer_container));
    }

    @Test
    public void cardPaymentIsDeclined() throws Exception {
        AppRun run = checkout(cartWithAPizza());
        run.click(R.id.icon_togo).settle(1000);
        run.click(R.id.payment_type_container).settle(1000);
        // Picks the card option in the payment-type dialog before confirming.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_public).performClick();
        run.settle(1000);
        confirmOrder(run);
        OnlinePaymentFragment payment = run.fragment(OnlinePaymentFragment.class);
        assertNotNull(payment);
        // The payment page sends the browser to the decline address, as a browser follows it.
        WebView web = run.view(R.id.about_web_view);
        // The payment web view must refuse mixed HTTP content on its secure page.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // Passes the decline address to the web view client, as navigating there would. The screen
        // must then show the declined message and no order history may be written.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BackendServer.DECLINE_URL);
        run.settle(2000);
        assertEquals(run.activity().getString(R.string.payment_declined), text(run, R.id.message_bar));
        assertNull(ServerAccess.read(TN_DB, "users_orders"));
    }
}
