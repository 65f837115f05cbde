/*
 * Shows the cart held in AppState.cart with its item count, total price and any discount, and lets
 * the user confirm it. Confirming starts a validation round: each cart item gets one database read
 * that checks whether its product is still available and carries the same update stamp, and
 * changed or missing items are removed. The callbacks share processedCount, itemsToCheck and
 * cartChanged, and the callback that completes the count decides the outcome. A changed cart is
 * saved back to users_carts and the user is told. An unchanged cart leads to a schedule read, an
 * optional server-time read, and proceedToCheckout, which opens either the points-spending screen
 * or checkout.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import app.adapter.CartAdapter;
import app.auth.AppState;
import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Cart;
import project.iobird.menutiumandroid.models.CartProductItem;
import project.iobird.menutiumandroid.models.Extra;
import project.iobird.menutiumandroid.models.LoyaltyPoints;
import project.iobird.menutiumandroid.models.LoyaltyProgram;
import project.iobird.menutiumandroid.models.Meal;
import project.iobird.menutiumandroid.models.Order;
import project.iobird.menutiumandroid.models.Schedule;
import project.iobird.menutiumandroid.models.WrapContentLinearLayoutManager;

public class CartFragment extends Fragment {

    public View rootView;
    public TextView itemsCountText, priceText;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public String workType;
    public CartAdapter adapter;
    /**
     * Number of availability callbacks finished in the current validation round, compared against
     * itemsToCheck; it is reset to zero each time confirm is pressed.
     */
    public short processedCount;
    /**
     * Cart entry count taken when confirm is pressed and before any request goes out, so the
     * target stays fixed while callbacks remove entries from the same map.
     */
    private int itemsToCheck;
    /**
     * Set by any callback that removed an item; the final callback uses it to choose between
     * saving the cart and moving on to the schedule check.
     */
    public boolean cartChanged;
    /**
     * Result of the schedule check, written by the schedule and server-time callbacks and read by
     * proceedToCheckout.
     */
    public boolean storeOpen;
    /**
     * Discount total from the latest updateDiscount call, handed to the points screen when it is
     * not zero.
     */
    public double discountAmount;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.cart));
            ((BasicActivity) getActivity()).showBackButton(true);
            // The progress bar belongs to the hosting BasicActivity, so hiding it here also hides
            // it for the activity.
            progressBar = ((BasicActivity) getActivity()).progressBar;
            ((BasicActivity) getActivity()).hideMessage();
            progressBar.setVisibility(View.VISIBLE);
        }

        Order currentOrder = null;

        // Arguments are kept, so a recreated fragment reads workType again.
        if (getArguments() != null && !getArguments().isEmpty()) {
            workType = (String) getArguments().getSerializable("workType");
        }

        // In "checking" mode the order comes from the arguments, and cartCount is forced to 1 so
        // the populated-cart branch below runs.
        if (workType != null && workType.equals("checking")) {
            currentOrder = (Order) getArguments().getSerializable("Order");
            BasicActivity.cartCount = 1;
        } else {
            // Other modes hide the progress bar and flush pending fragment transactions; any
            // exception from either step is dropped.
            try {
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
            }
        }

        // cartCount is a static value on BasicActivity; zero skips all list setup and shows the
        // empty layout.
        if (BasicActivity.cartCount > 0) {
            itemsCountText = rootView.findViewById(R.id.fragment_cart_total);
            priceText = rootView.findViewById(R.id.fragment_cart_price);

            recyclerView = rootView.findViewById(R.id.fragment_cart_list_view);
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(itemDecorator);

            // Only "new" mode binds the adapter, the menu listener and the confirm button; in
            // "checking" mode the views are looked up but nothing is bound to them.
            if (workType.equals("new")) {

                // The summary is drawn from the cart's stored count and total;
                // productsCountAndTotalPrice recomputes those values a few lines later.
                setSummaryTexts(AppState.cart, null);
                updateDiscount();

                // The display list is built from the items map only when it does not exist yet.
                if (AppState.cart.getItemsList() == null)
                    AppState.cart.fillList();

                AppState.cart.productsCountAndTotalPrice();

                // The adapter field outlives the view, so a fragment whose view is recreated
                // reuses its adapter instead of making a new one.
                if (adapter == null)
                    adapter = new CartAdapter(getContext(), AppState.cart, workType);

                // The RecyclerView is new for each inflated view, so it gets the adapter whenever
                // none is attached.
                if (recyclerView.getAdapter() == null)
                    recyclerView.setAdapter(adapter);

                // StoreMenuFragment calls refreshCartView through this hook, so cart changes made
                // from the menu redraw this list and its totals.
                StoreMenuFragment.setMenuListener(this::refreshCartView);

                progressBar.setVisibility(View.GONE);

                rootView.findViewById(R.id.confirm_cart_btn).setOnClickListener(this::validateCartItems);
            }

        } else {
            progressBar.setVisibility(View.GONE);
            showEmptyCart();
        }
    }

    /**
     * Redraws after an outside change: notifies the adapter, recomputes count and total, then
     * updates the summary and discount. It switches to the empty layout when no products remain,
     * or back to the cart layout if that layout was hidden.
     */
    private void refreshCartView() {
        adapter.notifyDataSetChanged();

        AppState.cart.productsCountAndTotalPrice();

        setSummaryTexts(AppState.cart, null);

        updateDiscount();

        if (AppState.cart.getProductCount() == 0 && getActivity() != null) {
            progressBar.setVisibility(View.GONE);
            showEmptyCart();
        } else if (rootView.findViewById(R.id.cart_layout).getVisibility() == View.GONE) {
            rootView.findViewById(R.id.cart_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.empty_cart_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Both values are stored as Serializable and read back with getSerializable in onViewCreated;
     * the order may be null when workType is "new".
     */
    public static CartFragment newInstance(Order order, String workType) {
        CartFragment cartFragment = new CartFragment();
        Bundle args = new Bundle();
        args.putSerializable("Order", order);
        args.putSerializable("workType", workType);
        cartFragment.setArguments(args);
        return cartFragment;
    }

    /**
     * A non-null order takes priority over the cart for both texts. For example, an order with 3
     * items puts 3 into the items_count string, and its total is formatted for Constants.country.
     * An exception from either source is recorded to Crashlytics and not rethrown.
     */
    public final void setSummaryTexts(Cart cart, Order order) {
        try {

            int productsCount;
            if (order != null) {
                productsCount = order.getItemsCount();
                itemsCountText.setText(getString(R.string.items_count, productsCount));
                priceText.setText(AppUtils.displayPrice(order.getTotalPrice(), true, Constants.country.getId()));
            } else {
                productsCount = cart.getProductCount();
                itemsCountText.setText(getString(R.string.items_count, productsCount));
                priceText.setText(AppUtils.displayPrice(cart.getTotalPrice(), true, Constants.country.getId()));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Confirm is disabled first so a second tap cannot start an overlapping round while requests
     * are pending.
     */
    private void validateCartItems(View view) {

        rootView.findViewById(R.id.confirm_cart_btn).setEnabled(false);

        processedCount = 0;
        cartChanged = false;
        if (AppUtils.isMapEmpty(AppState.cart.getItems())) {
            setSummaryTexts(AppState.cart, null);
            updateDiscount();
        } else {
            // The loop issues one single-value read per entry, and every finished read counts
            // toward this number.
            itemsToCheck = AppState.cart.getItems().size();
            for (String cartItemKey : AppState.cart.getItems().keySet()) {
                CartProductItem cartProductItem = AppState.cart.getItems().get(cartItemKey);
                if (cartProductItem != null)
                    checkItemAvailability(cartProductItem);
            }
        }
    }

    /**
     * The variant's updatedAt is captured now and later compared with the server product's
     * updated_at. The read path is products/storeId/productId.
     */
    public final void checkItemAvailability(CartProductItem cartProductItem) {

        String storeId = AppState.selectedStore.getStoreId();
        String mealId = cartProductItem.getVariant().getProductId();
        long timestamp = cartProductItem.getVariant().getUpdatedAt();

        Constants.dbRef().child("products").child(storeId).child(mealId).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                try {

                    Meal meal = snapshot.getValue(Meal.class);

                    // A missing product gives a null meal and is removed, as is an unavailable
                    // one. An available product whose stamp differs is also removed: a cart copy
                    // stamped 1000 against a server value of 1200 counts as changed, while equal
                    // stamps keep the item. Each removal recomputes the totals at once.
                    if (meal != null && meal.isAvailable()) { //the item is still available
                        if (meal.getUpdated_at() != timestamp) { //the item has changed

                            meal.setId(snapshot.getKey());
                            cartChanged = true;
                            AppState.cart.removeCartProductItem(cartProductItem);
                            AppState.cart.productsCountAndTotalPrice();
                        }
                    } else { //meal is no longer available
                        cartChanged = true;
                        AppState.cart.removeCartProductItem(cartProductItem);
                        AppState.cart.productsCountAndTotalPrice();
                    }

                    // Every callback counts itself, whether its item was kept or removed, against
                    // the number of items the round started with.
                    processedCount++;
                    // Only the callback that brings the count up to itemsToCheck runs this block;
                    // with 3 items, the third callback to finish runs it, whichever item it
                    // belongs to.
                    if (processedCount >= itemsToCheck) {
                        if (cartChanged) { //update the order
                            // The price is redrawn at once; the count text is refreshed when the
                            // save below completes.
                            priceText.setText(AppUtils.displayPrice(AppState.cart.getTotalPrice(), true, Constants.country.getId()));

                            //update saved cart
                            if (AppState.cart.getItems().isEmpty()) {

                                // Writing null to users_carts/uid/storeId deletes the saved cart.
                                // addOnCompleteListener fires whether the write succeeds or fails,
                                // so onRemovalSaved runs either way.
                                Constants.dbRef().child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId()))
                                        .setValue(null)
                                        .addOnCompleteListener(CartFragment.this::onRemovalSaved);

                                //refresh cart with no items
                                if (getActivity() != null)
                                    ((BasicActivity) getActivity()).displayMessage(R.string.items_no_longer_available, R.color.yellow_message, 4000);

                                showEmptyCart();

                                // Confirm stays disabled because nothing is left to check out.
                                rootView.findViewById(R.id.confirm_cart_btn).setEnabled(false);

                            } else { //the cart has still items
                                // The reduced cart is written whole to the same path, and confirm
                                // is enabled again so the user can confirm the changed cart, which
                                // starts a new round.
                                Constants.dbRef().child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId()))
                                        .setValue(AppState.cart).addOnCompleteListener(CartFragment.this::onCartSaved);

                                if (getActivity() != null)
                                    ((BasicActivity) getActivity()).displayMessage(R.string.items_has_changed, R.color.yellow_message, 4000);

                                rootView.findViewById(R.id.confirm_cart_btn).setEnabled(true);
                            }

                            // The display list is rebuilt from the items map after the removals,
                            // before the adapter is notified.
                            AppState.cart.fillList();
                            adapter.notifyDataSetChanged();
                        } else { //cart hasn't changed, proceed
                            // With no changes, the store's schedules decide whether checkout may
                            // go on.
                            Constants.dbRef().child("stores_schedules").child(storeId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {

                                    if (snapshot.getValue() != null) {

                                        try {
                                            // The anonymous GenericTypeIndicator subclass keeps
                                            // the Map<String, Schedule> type, which the plain
                                            // class form cannot express.
                                            Map<String, Schedule> schedules = snapshot.getValue(new GenericTypeIndicator<Map<String, Schedule>>() {
                                            });

                                            //if storeSchedules is empty, then the store is always open
                                            if (schedules != null && schedules.size() != 0) {
                                                // checkStoreOpen sets storeOpen and calls
                                                // proceedToCheckout itself, either right away or
                                                // after fetching server time.
                                                checkStoreOpen(schedules);
                                            } else {
                                                storeOpen = true;
                                                proceedToCheckout();
                                            }

                                        } catch (Exception e) { //on error, the callback might hang
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            storeOpen = true;
                                        }

                                    } else {
                                        // A store with no schedules node at all is also treated as
                                        // open.
                                        storeOpen = true;
                                        proceedToCheckout();
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    //TODO on error, the callback hangs
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Runs when the cart save completes, whatever its result, and redraws the summary and discount
     * from the in-memory cart.
     */
    private void onCartSaved(Task<Void> voidTask) {
        setSummaryTexts(AppState.cart, null);
        updateDiscount();
    }


    /**
     * The empty layout is already showing at this point, so only the summary texts are redrawn.
     */
    private void onRemovalSaved(Task<Void> voidTask) {
        setSummaryTexts(AppState.cart, null);
    }

    /**
     * Gates run in this order: online-order permission and order support, then storeOpen, then
     * sign-in, then a non-empty cart. Each failing gate shows a message, a toast or the sign-in
     * screen instead of navigating, and any exception is recorded to Crashlytics.
     */
    public final void proceedToCheckout() {
        // The checks are done: a failing gate below leaves confirm usable again.
        rootView.findViewById(R.id.confirm_cart_btn).setEnabled(true);
        try {
            if (AppState.selectedStore.getPermissions().acquiredOnlineOrdersPermissions()
                    && AppState.selectedStore.getServices().isSupportingOrders()) { //supporting orders

                if (storeOpen) {
                    if (FirebaseAuthHelper.isUserSignedIn()) {

                        if (AppState.cart == null || AppState.cart.getProductCount() <= 0) {
                            showEmptyCart();
                            AppUtils.showToast(getActivity(), R.string.empty_cart, 2000);
                        } else {
                            if (getActivity() != null && getActivity() instanceof BasicActivity) {
                                Fragment fragment;
                                LoyaltyPoints loyaltyPoints = ((BasicActivity) getActivity()).getCurrentLoyaltyPoints();
                                LoyaltyProgram loyaltyProgram = ((BasicActivity) getActivity()).getCurrentLoyaltyProgram();
                                // The points screen needs a positive balance, with the program
                                // minimum no higher than both the balance and the cart total. For
                                // example, balance 50, minimum 20 and total 30 lead to
                                // SpendPointsFragment, while a total of 15 leads to
                                // CheckoutFragment.
                                if (loyaltyPoints != null && loyaltyPoints.getBalance() > 0 &&
                                        (loyaltyProgram != null && (loyaltyProgram.getMinimumToUse() <= loyaltyPoints.getBalance())
                                                && (loyaltyProgram.getMinimumToUse() <= AppState.cart.getTotalPrice()))) {

                                    // The discount computed by the last updateDiscount call is
                                    // passed on only when it is not zero.
                                    if (discountAmount == 0) {
                                        fragment = SpendPointsFragment.newInstance();
                                    } else
                                        fragment = SpendPointsFragment.newInstanceWithDiscount(discountAmount);

                                } else {
                                    fragment = new CheckoutFragment();
                                }

                                if (getActivity() != null) {

                                    // The next screen replaces this one in drawer_container and is
                                    // added to the back stack, so Back returns to the cart.
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear,
                                                    R.anim.slide_away_disappear)
                                            .replace(R.id.drawer_container, fragment)
                                            .addToBackStack(null).commit();

                                    // Disabled after the commit so another tap cannot push a
                                    // second screen.
                                    rootView.findViewById(R.id.confirm_cart_btn).setEnabled(false);
                                }
                            }
                        }

                    } else { //load authentication
                        if (getActivity() != null)
                            AppUtils.loadSignInFragment(getActivity().getSupportFragmentManager());
                    }
                } else {
                    if (getActivity() != null)
                        ((BasicActivity) getActivity()).displayMessage(R.string.is_now_closed, R.color.red_message, 4000);
                }
            } else {
                if (getActivity() != null)
                    ((BasicActivity) getActivity()).displayMessage(getActivity().getString(R.string.not_supporting_orders,
                            AppState.selectedStore.getInformation().getName()), R.color.red_message, 4000);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A nonzero offset corrects the local clock: a local time of 1,000,000 with an offset of 5,000
     * passes 995,000 to isStoreOpen. A zero offset means no correction is known, so the server
     * time is fetched by writing ServerValue.TIMESTAMP to "timestamp" and reading it back.
     */
    public final void checkStoreOpen(Map<String, Schedule> schedules) {

        if (BasicActivity.timeDifferenceFromServer != 0) {
            try {
                storeOpen = AppUtils.isStoreOpen(schedules, System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer);
                proceedToCheckout();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // The AtomicInteger is a mutable holder that the lambdas can capture, so the first
            // attempt and its retry share one failure count.
            AtomicInteger getTimeFailures = new AtomicInteger();
            getTimeFailures.set(0);
            Constants.dbRef().child("timestamp")
                    .setValue(ServerValue.TIMESTAMP).addOnCompleteListener(task -> onTimestampFetched(schedules, getTimeFailures, task));
        }
    }

    /**
     * A successful write is followed by a read of the stored server time. A failed write is
     * retried only while the count is 0, and the count is raised after every call: a first failure
     * sees 0, retries, and leaves the count at 1; a failed retry sees 1 and stops, leaving it at
     * 2.
     */
    private void onTimestampFetched(Map<String, Schedule> schedules, AtomicInteger getTimeFailures, Task<Void> task) {
        if (task.isSuccessful()) {
            Constants.dbRef().child("timestamp")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.getValue() != null) {
                                try {
                                    // The server time comes back as a whole number, which the
                                    // database client returns as a Long, so the cast to long
                                    // unboxes it.
                                    long serverTime = (long) snapshot.getValue();
                                    storeOpen = AppUtils.isStoreOpen(schedules, serverTime);
                                    proceedToCheckout();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    //TODO on error, the callback hangs
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
        } else if (getTimeFailures.get() == 0) {
            // One retry, counted on the same counter.
            Constants.dbRef().child("timestamp")
                    .setValue(ServerValue.TIMESTAMP).addOnCompleteListener(retry -> onTimestampFetched(schedules, getTimeFailures, retry));
        }
        getTimeFailures.getAndIncrement();
    }

    /**
     * Swaps to the empty layout and makes start_shopping go back to the previous screen.
     */
    public final void showEmptyCart() {
        rootView.findViewById(R.id.cart_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.empty_cart_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.start_shopping).setOnClickListener(this::popBackStack);
    }

    /**
     * discountAmount is reset first, and a store-wide discount takes priority over per-variant
     * ones. For a store-wide discount, a total of 40 at 15% gives 6.000 after rounding to 3
     * decimals, which is displayed negated as a deduction.
     */
    public final void updateDiscount() {

        boolean hasDiscount = false;
        discountAmount = 0.0;

        if (AppState.selectedStore != null && AppState.selectedStore.getInformation() != null
                && AppState.selectedStore.getInformation().getGlobalDiscount() > 0) {
            hasDiscount = true;
        } else {
            // This pass only decides whether the section is shown, so it stops at the first
            // variant with a positive discount.
            for (CartProductItem cartProductItem : AppState.cart.getItems().values()) {
                if (cartProductItem.getVariant().getDiscount() != null && cartProductItem.getVariant().getDiscount() > 0) {
                    hasDiscount = true;
                    break;
                }
            }
        }

        if (hasDiscount) {

            LinearLayout discountLayout = rootView.findViewById(R.id.cart_discount_layout);
            TextView discountTitle = rootView.findViewById(R.id.cart_discount_title);
            TextView discountView = rootView.findViewById(R.id.cart_discount_view);

            try {

                if (AppState.selectedStore.getInformation().getGlobalDiscount() > 0) {

                    discountAmount = AppUtils.roundPriceToChosenScale(AppState.cart.getTotalPrice() *
                            AppState.selectedStore.getInformation().getGlobalDiscount() / 100, 3);

                    discountLayout.setVisibility(View.VISIBLE);
                    discountTitle.setText(getString(R.string.discount).toLowerCase());
                    discountView.setText(AppUtils.displayPrice(discountAmount * -1, true, Constants.country.getId()));

                } else {

                    for (CartProductItem cartProductItem : AppState.cart.getItems().values()) {
                        if (cartProductItem.getVariant().getDiscount() != null && cartProductItem.getVariant().getDiscount() > 0) {
                            if (cartProductItem.getExtras() == null) {
                                discountAmount += AppUtils.roundPriceToChosenScale(cartProductItem.getItemPrice()
                                        * cartProductItem.getQuantity() * cartProductItem.getVariant().getDiscount() / 100, 3);
                            } else {
                                // Discounted base per unit is the item price minus each top-level
                                // extra, where an extra with quantity 0 or less counts once.
                                // Sub-extras are skipped, so their price stays in the base. For
                                // example, price 12 and one extra priced 2 with quantity 0 give a
                                // base of 10; 3 units at 10% then add 3.000.
                                double changedPrice = cartProductItem.getItemPrice();
                                for (Extra extra : cartProductItem.getExtras().values()) {
                                    if (extra.isSubExtra() != null && extra.isSubExtra())
                                        continue;

                                    changedPrice -= extra.getQuantity() <= 0 ? extra.getPrice() : (extra.getPrice() * extra.getQuantity());
                                }
                                discountAmount += AppUtils.roundPriceToChosenScale(changedPrice * cartProductItem.getQuantity()
                                        * cartProductItem.getVariant().getDiscount() / 100, 3);
                            }
                        }
                    }

                    discountLayout.setVisibility(View.VISIBLE);
                    discountTitle.setText(getString(R.string.discount).toLowerCase());
                    discountView.setText(AppUtils.displayPrice(discountAmount * -1, true, Constants.country.getId()));
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // With no discount, discountAmount stays 0, which proceedToCheckout treats as having
            // no discount to pass on.
            rootView.findViewById(R.id.cart_discount_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Used by start_shopping to return to the screen below the cart on the back stack.
     */
    private void popBackStack(View view) {
        if (getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack();
    }
}
