/*
 * Robolectric flow tests for what the signed-in user does with a placed order: the history list,
 * the details screen, cancelling, the support chat and the rating. Each test first seeds an order
 * in two places, a history entry in the realtime database through ServerAccess and a document in
 * the Firestore orders collection. It then opens the drawer screen, either on the order list or
 * directly on one order's details, and clicks through the buttons and dialogs. Finally it checks
 * the views shown or reads back what the app wrote to Firestore.
 */
package project.iobird.menutiumandroid.flows;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.ServerAccess;
import com.google.firebase.firestore.FirebaseFirestore;
import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth.AppUtils;
import app.screens.OrderDetailsFragment;
import app.screens.OrderHistoryFragment;
import app.screens.ReviewFragment;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;
import project.iobird.menutiumandroid.ChatFragment;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.controls.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static project.iobird.menutiumandroid.AppRun.TN_DB;

/** After the order: history, details and tracking, cancel, support chat, rating. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AfterOrderTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts from reset data, a saved tn / tunis / lac region and the signed-in
        // sample account.
        AppRun.freshStartSignedIn();
    }

    /** An order as the order function stores it, with the status the store's side set. */
    static void order(String id, String storeId, String storeName, int number, String status, long createdAt) {
        // Orders default to the TND currency.
        order(id, storeId, storeName, number, status, createdAt, "TND");
    }

    static void order(String id, String storeId, String storeName, int number, String status, long createdAt, String currency) {
        // Fields shared by both stored copies; each copy below is a new map, but both hold the
        // same nested items map.
        Map<String, Object> order = new HashMap<>();
        order.put("order_id", id);
        order.put("user_uid", "user-amira");
        order.put("user_name", "Amira Ben Salah");
        order.put("store_id", storeId);
        order.put("store_name", storeName);
        order.put("currency", currency);
        order.put("country_id", "tn");
        order.put("order_number", number);
        order.put("order_type", "togo");
        order.put("status", status);
        order.put("total_price", 17.5);
        order.put("is_public", true);
        Map<String, Object> item = new HashMap<>();
        item.put("name", "Margherita");
        item.put("quantity", 1);
        item.put("item_price", 17.5);
        Map<String, Object> items = new HashMap<>();
        items.put("l1", item);
        order.put("items", items);
        Map<String, Object> history = new HashMap<>(order);
        // The realtime-database copy stores created_at as epoch milliseconds.
        history.put("created_at", createdAt);
        ServerAccess.write(TN_DB, "users_orders/user-amira/" + id, history);
        Map<String, Object> document = new HashMap<>(order);
        // The Firestore copy stores created_at and updated_at as Date values instead.
        document.put("created_at", new Date(createdAt));
        document.put("updated_at", new Date(createdAt));
        FirebaseFirestore.getInstance().collection("orders").document(id).set(document);
    }

    static AppRun history() throws Exception {
        // Gives the drawer screen 3 s to settle before the orders entry is picked, and then 3 s
        // more for the list to load.
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(3000);
        ((DrawerActivity) run.activity()).performNavigationClick(R.id.nav_order, false);
        return run.settle(3000);
    }

    static AppRun details(String orderId) throws Exception {
        // Opens the drawer screen and then places the details fragment in drawer_container, on the
        // back stack. Its store id s1, store name, TND and number 7 match what the tests seed.
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(3000);
        ((DrawerActivity) run.activity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawer_container, OrderDetailsFragment.newInstance("s1", orderId, "Pizzeria Carthage", "TND", 7)).addToBackStack(null).commit();
        return run.settle(3000);
    }

    static Dialog confirmLatestDialog() {
        // Clicks positive_message on whichever dialog was shown last, so call this only once the
        // expected dialog is up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.positive_message).performClick();
        return dialog;
    }

    @Test
    public void historyListsNewestFirstAndOpensTheDetails() throws Exception {
        // The two orders' created_at values are 500,000,000 ms apart, so o-new, although seeded
        // second, must be row 0.
        order("o-old", "s2", "Sushi du Lac", 3, "delivered", 1700000000000L);
        order("o-new", "s1", "Pizzeria Carthage", 7, "received", 1700500000000L, "EUR");
        AppRun run = history();
        assertNotNull(run.fragment(OrderHistoryFragment.class));
        ListView list = run.view(R.id.orders_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // The click on row 0 starts the move to the details screen, which the settle below lets
        // finish.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.order_store_name);
        assertEquals("Pizzeria Carthage", first.getText().toString());
        // The order's own currency, not the country's.
        TextView total = list.getAdapter().getView(0, null, list).findViewById(R.id.order_total_price);
        // Formatted as the price, a space, then the currency code seeded on o-new.
        assertEquals("17.5 EUR", total.getText().toString());
        run.settle(3000);
        assertNotNull(run.fragment(OrderDetailsFragment.class));
    }

    @Test
    public void aReceivedOrderCanBeCanceled() throws Exception {
        order("o1", "s1", "Pizzeria Carthage", 7, "received", System.currentTimeMillis());
        AppRun run = details("o1");
        // The cancel button opens a dialog, which must be confirmed before the status changes.
        run.click(R.id.button_cancel_order).settle(1000);
        confirmLatestDialog();
        run.settle(3000);
        // Reads the stored order back, running the main looper until the read completes.
        Map<String, Object> stored = AppRun.await(FirebaseFirestore.getInstance().collection("orders").document("o1").get()).getData();
        assertEquals("canceled", stored.get("status"));
        // canceled_by is a nested map whose id matches the user_uid seeded on the order.
        assertEquals("user-amira", ((Map<?, ?>) stored.get("canceled_by")).get("id"));
    }

    @Test
    public void supportChatSendsMessagesAndShowsThem() throws Exception {
        order("o1", "s1", "Pizzeria Carthage", 7, "validated", System.currentTimeMillis());
        AppRun run = details("o1");
        run.click(R.id.button_support).settle(4000);
        assertNotNull(run.fragment(ChatFragment.class));
        MessageInput input = run.view(R.id.message_input);
        // The input's second child is the control whose click sends the typed text, as the stored
        // message below shows.
        input.getInputEditText().setText("Where is my pizza?");
        ((android.view.ViewGroup) input).getChildAt(1).performClick();
        run.settle(3000);
        // Messages are stored under Discussions/o1/Messages, and exactly one document there means
        // exactly one send.
        List<?> messages = AppRun.await(FirebaseFirestore.getInstance().collection("Discussions").document("o1").collection("Messages").get()).getDocuments();
        assertEquals(1, messages.size());
        assertEquals("Where is my pizza?", ((com.google.firebase.firestore.DocumentSnapshot) messages.get(0)).get("text"));
    }

    @Test
    public void supportClosedAfterADayEndsTheWait() throws Exception {
        // Created 25 h ago, which is 90,000,000 ms and so more than one day of 86,400,000 ms.
        order("o1", "s1", "Pizzeria Carthage", 7, "validated", System.currentTimeMillis() - 25 * 3600 * 1000L);
        AppRun run = details("o1");
        run.click(R.id.button_support).settle(3000);
        // Support is no longer offered for this order: the progress bar is gone and the button
        // stays enabled.
        assertEquals(android.view.View.GONE, run.fragment(OrderDetailsFragment.class).progressBar.getVisibility());
        assertEquals(true, run.view(R.id.button_support).isEnabled());
    }

    @Test
    public void aDeliveredOrderIsRated() throws Exception {
        order("o1", "s1", "Pizzeria Carthage", 7, "delivered", System.currentTimeMillis());
        AppRun run = details("o1");
        run.settle(2000);
        // For a delivered order the details screen brings up a dialog, and confirming it opens the
        // review screen.
        confirmLatestDialog();
        run.settle(3000);
        assertNotNull(run.fragment(ReviewFragment.class));
        run.click(R.id.rating_5).settle(1000);
        run.click(R.id.confirm_review_btn).settle(3000);
        Map<String, Object> review = AppRun.await(FirebaseFirestore.getInstance().collection("Reviews").document("o1").get()).getData();
        assertNotNull(review);
        // Ratings are keyed by the ORDER_REVIEW type's name, and Firestore returns whole numbers
        // as Long, hence 5L.
        assertEquals(5L, ((Map<?, ?>) ((Map<?, ?>) review.get("ratings")).get(Constants.ReviewType.ORDER_REVIEW.getName())).get("rating"));
    }
}
