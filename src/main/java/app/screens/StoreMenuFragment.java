/*
 * Shows one store's menu as swipeable category tabs and keeps the shared AppState store, cart and
 * delivery zone in step with Firebase Realtime Database. onViewCreated loads
 * AppState.selectedStore from the arguments and builds the ViewPager and TabLayout. onResume
 * resets counter and calls loadStoreData, which attaches two lasting listeners (store profile and
 * categories) that onPause and onDestroyView remove, plus one-shot reads of location, permissions,
 * services, schedules and server time. When the counted reads finish, applySchedules sets
 * storeOpen, then checkPermissions may load delivery zones and pick the user's zone. The static
 * watchCart mirrors the user's cart for this store into AppState.cart.
 */
package app.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import app.auth.AppState;
import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;

import app.data.GeoLocation;

import app.geometry.PointInPolygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Cart;
import project.iobird.menutiumandroid.models.CartProductItem;
import project.iobird.menutiumandroid.models.Coordinate;
import project.iobird.menutiumandroid.models.Country;
import project.iobird.menutiumandroid.models.DeliveryZone;
import project.iobird.menutiumandroid.models.DrawerItemCategory;
import project.iobird.menutiumandroid.models.Information;
import project.iobird.menutiumandroid.models.Meal;
import project.iobird.menutiumandroid.models.Permissions;
import project.iobird.menutiumandroid.models.Restaurant;
import project.iobird.menutiumandroid.models.Schedule;
import project.iobird.menutiumandroid.models.Services;

/**
 * The view, the adapter and the fields below outlive one view lifetime, so returning from the back
 * stack reuses the same pages.
 */
public class StoreMenuFragment extends Fragment {

    /**
     * Inflated once in onCreateView and reused after later view recreations.
     */
    public View rootView;
    /**
     * Root database reference taken from Constants.dbRef() in the constructor; every store path
     * below is built as a child of it.
     */
    public DatabaseReference database;

    /**
     * Not owned here: onViewCreated takes the activity's own progress bar, so hiding it affects
     * the whole activity.
     */
    public ProgressBar progressBar;

    /**
     * Kept across view recreations and reattached in onViewCreated; it stays null until the first
     * categories arrive and setupPager runs.
     */
    public CategoryPagerAdapter pagerAdapter;
    public ViewPager viewPager;

    /**
     * Starts true, so delivery and permission messages can still appear before applySchedules has
     * judged the schedules.
     */
    public boolean storeOpen = true;
    /**
     * Schedule entries keyed by their database keys; the schedules read replaces the whole map,
     * possibly with null, before applySchedules gets it.
     */
    public Map<String, Schedule> schedules = new HashMap<>();
    /**
     * Server clock in the units of ServerValue.TIMESTAMP; it stays 0 until fetchServerTimestamp
     * has read it back.
     */
    public long serverTime = 0;

    /**
     * Lasting listeners keyed by node name ("stores_profiles", "stores_categories"); a present key
     * keeps loadStoreData from attaching a second listener for that node.
     */
    public Map<String, ValueEventListener> listeners = new HashMap<>();

    /**
     * Static, so one cart watch exists for the whole app; watchCart detaches the old listener
     * before pointing these at a new store.
     */
    public static DatabaseReference cartRef;
    public static ValueEventListener cartListener;
    // Pending loads; schedules are applied once this drops to zero
    public byte counter;
    /**
     * Created in onViewCreated only when arguments are present; refilled from the categories
     * listener with categories that have products.
     */
    public List<DrawerItemCategory> categories;
    /**
     * Null means every category of the store is listed; otherwise only categories whose field_id
     * child equals this value.
     */
    public String fieldId;
    /**
     * Static and shared by every instance; the cart listener calls onReady on it after each cart
     * read.
     */
    public static MenuListener menuListener;
    /**
     * One pending action; watchCart clears it before running it, so it runs at most once per
     * registration.
     */
    private static Runnable afterCartLoaded;

    public StoreMenuFragment() {
        // Fragments need a public no-argument constructor for recreation, so store data arrives
        // through the arguments set in newInstance, not through here.
        database = Constants.dbRef();
    }

    /**
     * Runs the action once, the next time the cart has been read.
     */
    public static void runAfterTimestamp(Runnable action) {
        // Holds only the newest action: a second call before the cart is read replaces the first,
        // and nothing runs unless watchCart has a listener attached, which needs a signed-in user.
        afterCartLoaded = action;
    }

    /**
     * Keeps AppState.cart and BasicActivity.cartCount in step with the cart stored for the
     * signed-in user and the selected store. Nothing happens when no user is signed in. The item
     * passed in is captured by the listener and put into the cart on every change event, not only
     * the first.
     */
    public static void watchCart(final Activity activity, final CartProductItem cartProductItem) {
        if (FirebaseAuthHelper.isUserSignedIn()) {
            // Only one listener may feed AppState.cart, so the previous store's listener is
            // detached before the reference is replaced.
            if (cartRef != null && cartListener != null)
                cartRef.removeEventListener(cartListener);
            // Each user has one cart node per store: users_carts, then the user id, then the store
            // id.
            cartRef = Constants.dbRef().child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId()));
            cartListener = cartRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A missing node means an empty cart: the existing cart is reset in place, so
                    // holders of the AppState.cart object still see the change.
                    if (dataSnapshot.getValue() != null) {
                        try {
                            // Conversion can throw on data that does not fit Cart; the catch below
                            // then starts a fresh cart holding only the captured item.
                            final Cart cart = dataSnapshot.getValue(Cart.class);
                            if (cart != null) {
                                // The first read adopts the stored cart object; later reads copy
                                // into the existing one through updateCart instead of replacing
                                // it.
                                if (AppState.cart == null)
                                    AppState.cart = cart;
                                else
                                    AppState.cart.updateCart(cart);
                                if (cartProductItem != null)
                                    AppState.cart.putCartProductItem(cartProductItem);
                            } else {
                                AppState.cart = new Cart();
                                if (cartProductItem != null)
                                    AppState.cart.putCartProductItem(cartProductItem);
                            }
                            // The snapshot key is the last path segment, here the store id, so the
                            // cart always records which store it belongs to.
                            AppState.cart.setStoreId(dataSnapshot.getKey());
                            // The shared count is refreshed on every path so the toolbar badge
                            // matches the cart.
                            BasicActivity.cartCount = AppState.cart.getProductCount();
                            // invalidateOptionsMenu makes the activity rebuild its menu with the
                            // new count; a failure there is only recorded so the callbacks below
                            // still run.
                            try {
                                activity.invalidateOptionsMenu();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        } catch (Exception e) {
                            AppState.cart = new Cart();
                            if (cartProductItem != null)
                                AppState.cart.putCartProductItem(cartProductItem);
                            BasicActivity.cartCount = AppState.cart.getProductCount();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        if (AppState.cart == null)
                            AppState.cart = new Cart();
                        else
                            AppState.cart.resetValues();
                        if (cartProductItem != null)
                            AppState.cart.putCartProductItem(cartProductItem);
                        BasicActivity.cartCount = AppState.cart.getProductCount();
                    }
                    // Runs after every cart read, whichever branch above built the cart.
                    if (getMenuListener() != null)
                        getMenuListener().onReady();
                    if (afterCartLoaded != null) {
                        // The field is cleared before the action runs, so an action that calls
                        // runAfterTimestamp again keeps its new registration.
                        Runnable action = afterCartLoaded;
                        afterCartLoaded = null;
                        action.run();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Packs the store and field id into arguments under "store" and "field_id", which
     * onViewCreated reads back; Restaurant must be Serializable for putSerializable.
     */
    public static StoreMenuFragment newInstance(Restaurant restaurant, String fieldId) {
        StoreMenuFragment fragment = new StoreMenuFragment();
        Bundle args = new Bundle();
        args.putSerializable("store", restaurant);
        args.putString("field_id", fieldId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Detaches the two lasting listeners that loadStoreData attached, using the current selected
     * store's id to rebuild their references. Called from onPause and onDestroyView, so listeners
     * only live while the fragment is resumed.
     */
    public final void removeListeners() {
        // Also hides any banner this screen showed; a missing or different activity only produces
        // a recorded exception.
        try {
            ((BasicActivity) Objects.requireNonNull(getActivity())).hideMessage();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (listeners != null) {
            if (listeners.containsKey("stores_profiles"))
                database.child("stores_profiles").child(AppState.selectedStore.getStoreId()).removeEventListener(listeners.get("stores_profiles"));
            if (listeners.containsKey("stores_categories"))
                database.child("stores_categories").child(AppState.selectedStore.getStoreId()).removeEventListener(listeners.get("stores_categories"));
            // A fresh map lets the next loadStoreData attach both listeners again, since it skips
            // keys already present.
            listeners = new HashMap<>();
        }
    }

    /**
     * Part of the counted loads: the schedules callback raises counter before calling this, and
     * this method lowers it once the read-back value arrives. Using the server's clock means the
     * open/closed check does not depend on the device's clock.
     */
    public final void fetchServerTimestamp() {
        // Writes the server-side clock placeholder to "timestamp", then reads it back into
        // serverTime.
        Constants.dbRef().child("timestamp").setValue(ServerValue.TIMESTAMP).addOnCompleteListener(task -> Constants.dbRef().child("timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The listener was added for a single event, so this removal only undoes what that
                // registration already does.
                Constants.dbRef().child("timestamp").removeEventListener(this);
                try {
                    // The cast needs a Long; any other value is recorded and serverTime keeps its
                    // previous value, 0 on a first load.
                    serverTime = (long) dataSnapshot.getValue();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Whichever counted read finishes last brings counter to 0 and applies the
                // schedules.
                counter--;
                if (counter <= 0)
                    applySchedules(schedules);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }));
    }

    /**
     * Starts every load for the selected store; onResume calls it after resetting counter to 0.
     * Two counted reads, permissions then services and schedules then server time, end in
     * applySchedules. Profile and categories listeners stay attached and rebuild the title,
     * currency and pager on each change. With no data connection it only hides the progress bar
     * after a second.
     */
    public final void loadStoreData() {
        if (FirebaseAuthHelper.isDataConnected(getActivity())) {
            // Without a store id none of the paths below can be built, so an error banner is shown
            // instead.
            if (AppState.selectedStore != null && !TextUtils.isEmpty(AppState.selectedStore.getStoreId())) {
                // Location is read only when the store arrived without one; it is never refreshed
                // afterwards.
                if (AppState.selectedStore.getLocation() == null)
                    database.child("stores_locations").child(AppState.selectedStore.getStoreId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                try {
                                    // GeoLocation is converted to the Coordinate type the rest of
                                    // the app stores.
                                    GeoLocation geoLocation = dataSnapshot.getValue(GeoLocation.class);
                                    if (geoLocation != null)
                                        AppState.selectedStore.setLocation(new Coordinate(geoLocation.getLatitude(), geoLocation.getLongitude()));
                                } catch (Exception e) {
                                    // Data that cannot be read as a GeoLocation leaves the store
                                    // with no location instead of a partial one.
                                    AppState.selectedStore.setLocation(null);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                // The key check keeps a second resume without a pause from attaching a duplicate
                // profile listener.
                if (!listeners.containsKey("stores_profiles")) {
                    listeners.put("stores_profiles", database.child("stores_profiles").child(AppState.selectedStore.getStoreId()).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                try {
                                    // The comparison must run before setInformation replaces the
                                    // old information, otherwise both sides would be the new
                                    // value.
                                    boolean discountHasChanged = false;
                                    final Information information = dataSnapshot.getValue(Information.class);
                                    // An exception here, such as information being null, only
                                    // skips the comparison; the new information is still stored
                                    // below.
                                    try {
                                        if ((AppState.selectedStore != null) && (AppState.selectedStore.getInformation() != null))
                                            if (information.getGlobalDiscount() != AppState.selectedStore.getInformation().getGlobalDiscount())
                                                discountHasChanged = true;
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    AppState.selectedStore.setInformation(information);
                                    if (AppState.selectedStore != null && AppState.selectedStore.getInformation() != null) {
                                        getActivity().setTitle(AppState.selectedStore.getInformation().getName());
                                        // Stores with no currency fall back to the literal "TND"
                                        // for prices shown everywhere through
                                        // BasicActivity.currency.
                                        BasicActivity.currency = TextUtils.isEmpty(AppState.selectedStore.getInformation().getCurrency()) ? "TND" : AppState.selectedStore.getInformation().getCurrency();
                                        // Outside the isMenutiumFlavor build the shared country is
                                        // set once from the store's country; later stores keep the
                                        // first id, and an unknown country falls back to "fr".
                                        if (!AppUtils.isMenutiumFlavor()) {
                                            if (Constants.country == null)
                                                Constants.country = new Country();
                                            if (TextUtils.isEmpty(Constants.country.getId())) {
                                                final String countryCode = AppUtils.getCountryCode(AppState.selectedStore.getInformation().getCountry());
                                                Constants.country.setId(countryCode != null ? countryCode : "fr");
                                            }
                                        }
                                    }
                                    // A changed global discount alters shown prices, so the
                                    // current page and its two neighbours are redrawn; ViewPager
                                    // keeps adjacent pages alive by default.
                                    if (discountHasChanged && pagerAdapter != null && pagerAdapter.fragments.size() > 0) {
                                        int current = 0;
                                        if (viewPager != null)
                                            current = viewPager.getCurrentItem();
                                        // Clamps a position left over from a longer pager.
                                        // Example: with 5 pages and current 4, page 4 is
                                        // refreshed, page 3 too, but no page 5 since 5 - 4 is not
                                        // more than 1.
                                        if (pagerAdapter.getCount() <= current)
                                            current = pagerAdapter.getCount() - 1;
                                        ((MenuFragment) pagerAdapter.getItem(current)).refreshMenu();
                                        if ((pagerAdapter.getCount() - current) > 1)
                                            ((MenuFragment) pagerAdapter.getItem(current + 1)).refreshMenu();
                                        if (current > 0)
                                            ((MenuFragment) pagerAdapter.getItem(current - 1)).refreshMenu();
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            FirebaseCrashlytics.getInstance().recordException(databaseError.toException());
                        }
                    }));
                }
                // The two branches differ only in the query: all categories of the store, or only
                // those whose field_id child equals fieldId.
                if (fieldId == null) {
                    // The same key guards both branches, so a store's categories are watched
                    // through one listener at a time.
                    if (!listeners.containsKey("stores_categories")) {
                        listeners.put("stores_categories", database.child("stores_categories").child(AppState.selectedStore.getStoreId()).addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    try {
                                        // The whole category map is shared through AppState,
                                        // including categories this screen drops because they have
                                        // no products.
                                        AppState.categoryMap = dataSnapshot.getValue(new GenericTypeIndicator<Map<String, DrawerItemCategory>>() {
                                        });
                                        if (AppState.categoryMap != null && !AppState.categoryMap.isEmpty()) {
                                            categories.clear();
                                            // Each category's id is taken from its database key,
                                            // since MenuFragment pages are created from that id in
                                            // setupPager.
                                            for (String key : AppState.categoryMap.keySet()) {
                                                final DrawerItemCategory theCategory = AppState.categoryMap.get(key);
                                                theCategory.setId(key);
                                                // Only categories with at least one product are
                                                // kept; the order comes from DrawerItemCategory's
                                                // natural ordering.
                                                if (theCategory.getProductCount() > 0)
                                                    categories.add(AppState.categoryMap.get(key));
                                            }
                                            Collections.sort(categories);
                                            // The pager is rebuilt only when the page count
                                            // changes. setupPager also drops categories whose
                                            // available count is zero, so the adapter can hold
                                            // fewer pages than categories, and then every change
                                            // event rebuilds it.
                                            if ((pagerAdapter == null) || pagerAdapter.getCount() != categories.size()) {
                                                // The old position is kept across the rebuild,
                                                // clamped to the new last page. Example: viewing
                                                // page 3 when only 2 pages remain opens page 1.
                                                final int current = (viewPager != null) ? viewPager.getCurrentItem() : 0;
                                                setupPager();
                                                int viewToOpen = Math.min(current, pagerAdapter.getCount() - 1);
                                                viewPager.setCurrentItem(viewToOpen, true);
                                                ((MenuFragment) pagerAdapter.getItem(viewToOpen)).refreshMenu();
                                            }
                                        } else {
                                            // A store with no categories leaves this screen by
                                            // popping the back stack; a failure there is ignored.
                                            try {
                                                getActivity().getSupportFragmentManager().popBackStackImmediate();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                        // Hidden after every processed snapshot, whether pages
                                        // were built or the screen was left.
                                        progressBar.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                // A cancelled categories listener hides the progress bar and shows
                                // a short error toast, since no menu can be built.
                                progressBar.setVisibility(View.GONE);
                                AppUtils.showToast(StoreMenuFragment.this.getActivity(), R.string.error, 1500);
                            }
                        }));
                    }
                } else {
                    // Field mode: the query keeps only categories whose field_id child equals
                    // fieldId; the handling of the result matches the branch above.
                    if (!listeners.containsKey("stores_categories")) {
                        listeners.put("stores_categories", database.child("stores_categories").child(AppState.selectedStore.getStoreId())
                                .orderByChild("field_id").equalTo(fieldId).addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.getValue() != null) {
                                            try {
                                                AppState.categoryMap = dataSnapshot.getValue(new GenericTypeIndicator<Map<String, DrawerItemCategory>>() {
                                                });
                                                if (AppState.categoryMap != null && !AppState.categoryMap.isEmpty()) {
                                                    categories.clear();
                                                    for (String key : AppState.categoryMap.keySet()) {
                                                        final DrawerItemCategory theCategory = AppState.categoryMap.get(key);
                                                        theCategory.setId(key);
                                                        if (theCategory.getProductCount() > 0)
                                                            categories.add(AppState.categoryMap.get(key));
                                                    }
                                                    Collections.sort(categories);
                                                    if ((pagerAdapter == null) || pagerAdapter.getCount() != categories.size()) {
                                                        final int current = (viewPager != null) ? viewPager.getCurrentItem() : 0;
                                                        setupPager();
                                                        int viewToOpen = Math.min(current, pagerAdapter.getCount() - 1);
                                                        viewPager.setCurrentItem(viewToOpen, true);
                                                        ((MenuFragment) pagerAdapter.getItem(viewToOpen)).refreshMenu();
                                                    }
                                                } else {
                                                    try {
                                                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                progressBar.setVisibility(View.GONE);
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        progressBar.setVisibility(View.GONE);
                                        AppUtils.showToast(StoreMenuFragment.this.getActivity(), R.string.error, 1500);
                                    }
                                }));
                    }
                }
                // Counts the permissions and services chain as one pending load; it is lowered
                // once, at the end of either services path.
                counter++;
                database.child("stores_permissions").child(AppState.selectedStore.getStoreId()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A missing permissions node keeps whatever permissions the store already
                        // had; checkPermissions later fills in defaults if still null.
                        if (dataSnapshot.getValue() != null) {
                            try {
                                AppState.selectedStore.setPermissions(dataSnapshot.getValue(Permissions.class));
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        // Services are read only when the store arrived without them; otherwise
                        // the chain ends here and lowers counter at once.
                        if (AppState.selectedStore.getServices() == null) {
                            database.child("stores_services").child(AppState.selectedStore.getStoreId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Missing or unreadable services become a default Services
                                    // object, so later checks never meet null services.
                                    if (dataSnapshot.getValue() != null) {
                                        try {
                                            AppState.selectedStore.setServices(dataSnapshot.getValue(Services.class));
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            try {
                                                AppState.selectedStore.setServices(new Services());
                                            } catch (Exception ex) {
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                            }
                                        }
                                    } else {
                                        try {
                                            AppState.selectedStore.setServices(new Services());
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                    // Ends the permissions and services load; a cancelled read in
                                    // this chain leaves counter above zero, so applySchedules is
                                    // not reached from it.
                                    counter--;
                                    if (counter <= 0)
                                        applySchedules(schedules);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        } else {
                            counter--;
                            if (counter <= 0)
                                applySchedules(schedules);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                // Counts the schedules read; a non-empty schedule adds one more count for the
                // server time read.
                counter++;
                Constants.dbRef().child("stores_schedules").child(AppState.selectedStore.getStoreId()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            try {
                                schedules = dataSnapshot.getValue(new GenericTypeIndicator<Map<String, Schedule>>() {
                                });
                                // A store without schedules is treated as open and needs no server
                                // time.
                                if (schedules == null || schedules.size() == 0)
                                    storeOpen = true;
                                else {
                                    // The extra count is taken before this callback lowers its
                                    // own, so counter cannot reach 0 before the server time is
                                    // stored.
                                    counter++;
                                    fetchServerTimestamp();
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                storeOpen = true;
                            }
                        } else {
                            storeOpen = true;
                        }
                        // Example with both loads pending: counter is 2, goes to 3 here for the
                        // timestamp and back to 2, the services path lowers it to 1, and the
                        // timestamp read lowers it to 0 and applies the schedules.
                        counter--;
                        if (counter <= 0)
                            applySchedules(schedules);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                // Re-attaches the cart watch for the newly selected store without an item to add.
                watchCart(getActivity(), null);
            } else {
                // A store without an id cannot be loaded, so the progress bar stops and an error
                // banner appears.
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null)
                    ((BasicActivity) getActivity()).displayMessage(R.string.firebase_error, R.color.red_message, 0);
            }
        } else {
            // With no connection nothing loads; the bar is hidden after a second instead.
            new Handler().postDelayed(this::hideProgress, 1000);
        }
    }

    /**
     * Reads the store's delivery zones into the selected store, tags each with its key and, for
     * polygon zones, works out which zone holds the user. When the zones cannot be read it tells
     * the user delivery is not supported, but only while the store is open.
     */
    public final void loadDeliveryZones() {
        final String TYPE_SHAPE = "shape";
        // Only "shape" is passed through; any other type becomes null.
        final String deliveryZoneType = (AppState.selectedStore.getInformation().getDeliveryZoneType() == null) ? null :
                AppState.selectedStore.getInformation().getDeliveryZoneType().equals(TYPE_SHAPE) ? TYPE_SHAPE : null;
        // Filtering with equalTo(null) matches only zones with no type_delivery_zone child, so a
        // non-shape store never reads shape zones.
        Constants.dbRef().child("stores_delivery").child(AppState.selectedStore.getStoreId())
                .orderByChild("type_delivery_zone").equalTo(deliveryZoneType).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    try {
                        AppState.selectedStore.setDeliveryZonesMap(dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, DeliveryZone>>() {
                        }));
                        if (AppState.selectedStore.getDeliveryZonesMap() != null) {
                            // Zone ids come from the map keys, because updateUserDeliveryZone
                            // stores the chosen zone by its id.
                            for (String zoneId : AppState.selectedStore.getDeliveryZonesMap().keySet())
                                AppState.selectedStore.getDeliveryZonesMap().get(zoneId).setZoneId(zoneId);
                            // Only polygon stores locate the user inside a zone; other stores keep
                            // the zones without choosing one.
                            if (!TextUtils.isEmpty(AppState.selectedStore.getInformation().getDeliveryZoneType()) &&
                                    AppState.selectedStore.getInformation().getDeliveryZoneType().equals("shape"))
                                updateUserDeliveryZone();
                        } else {
                            if (getActivity() != null && storeOpen)
                                ((BasicActivity) getActivity()).displayMessage(getActivity().getString(R.string.delivery_not_yet_supported,
                                        AppState.selectedStore.getInformation().getName()), R.color.yellow_message, 0);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (getActivity() != null && storeOpen)
                            ((BasicActivity) getActivity()).displayMessage(getActivity().getString(R.string.delivery_not_yet_supported,
                                    AppState.selectedStore.getInformation().getName()), R.color.yellow_message, 0);
                    }
                } else {
                    if (getActivity() != null && storeOpen)
                        ((BasicActivity) getActivity()).displayMessage(getActivity().getString(R.string.delivery_not_yet_supported,
                                AppState.selectedStore.getInformation().getName()), R.color.yellow_message, 0);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Runs only while the store is open, after applySchedules. It fills in default permissions and
     * services, then shows a banner when orders are not allowed or delivery is not offered, and
     * loads delivery zones when both permissions and services allow delivery.
     */
    public final void checkPermissions() {
        if (storeOpen) {
            try {
                if (AppState.selectedStore.getPermissions() == null)
                    AppState.selectedStore.setPermissions(new Permissions());
                if (AppState.selectedStore.getServices() == null)
                    AppState.selectedStore.setServices(new Services());
                // Falls back to an empty name so the banner text can still be formatted.
                final String storeName = (AppState.selectedStore != null) && (AppState.selectedStore.getInformation() != null)
                        && (AppState.selectedStore.getInformation().getName() != null) ? AppState.selectedStore.getInformation().getName() : "";
                // Outside the isMenutiumFlavor build, a store that is not the app owner shows the
                // orders banner even if the checks below pass.
                if (!AppUtils.isMenutiumFlavor() && !AppState.selectedStore.getPermissions().isAppOwner()) {
                    if (getActivity() != null)
                        ((BasicActivity) getActivity()).displayMessage(getActivity().getString(R.string.not_supporting_orders, storeName), R.color.yellow_message, 0);
                }
                // Orders need both the acquired online-orders permission and the store's own
                // ordering service; missing either one shows the banner.
                if (!AppState.selectedStore.getPermissions().acquiredOnlineOrdersPermissions() || !AppState.selectedStore.getServices().isSupportingOrders()) {
                    if (getActivity() != null && storeOpen)
                        ((BasicActivity) getActivity()).displayMessage(getActivity().getString(R.string.not_supporting_orders, storeName), R.color.yellow_message, 0);
                } else {
                    // Delivery also needs both sides: the permission and the service. Zones are
                    // loaded only when none are held yet.
                    if (AppState.selectedStore.getPermissions().isDelivery() && AppState.selectedStore.getServices().isDelivery()) {
                        if (AppUtils.isMapEmpty(AppState.selectedStore.getDeliveryZonesMap()))
                            loadDeliveryZones();
                    } else if (getActivity() != null && storeOpen) {
                        ((BasicActivity) getActivity()).displayMessage(getActivity().getString(R.string.delivery_not_yet_supported, storeName), R.color.yellow_message, 0);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Shows the outside-delivery-area banner when no zone was chosen, the fragment is attached and
     * the store is open.
     */
    public final void notifyOutsideDeliveryArea() {
        try {
            if (TextUtils.isEmpty(AppState.userDeliveryZoneId) && isAdded() && storeOpen)
                ((BasicActivity) Objects.requireNonNull(getActivity())).displayMessage(R.string.location_outside_delivery_area, R.color.yellow_message, 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Final step of the counted loads: decides storeOpen from the schedules and the server time,
     * then either shows the closed banner or checks ordering permissions. It also opens the
     * details of a product named in the launching intent, and stops the progress bar.
     */
    public final void applySchedules(Map<String, Schedule> schedules) {
        // The server time is 0 when the schedules were empty, since no timestamp was fetched then;
        // the result then rests on AppUtils.isStoreOpen alone.
        storeOpen = AppUtils.isStoreOpen(schedules, serverTime);
        if (!storeOpen) {
            if (getActivity() != null)
                ((BasicActivity) getActivity()).displayMessage(R.string.is_now_closed, R.color.yellow_message, 0);
        } else {
            checkPermissions();
        }
        try {
            // Any failure in the product path, including a missing activity, is recorded and the
            // progress bar below is still hidden.
            Intent intent = getActivity().getIntent();
            // A "product_id" extra in the launching intent opens that product's details on top of
            // the menu, on the back stack, once the stored product has been read.
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("product_id")) {
                String productId = intent.getExtras().getString("product_id");
                Constants.dbRef().child("products").child(AppState.selectedStore.getStoreId()).child(productId)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // A product missing from the database still opens details, as an
                                // empty Meal carrying only the requested id.
                                Meal stored = snapshot.getValue(Meal.class);
                                final Meal product = stored != null ? stored : new Meal();
                                product.setId(productId);
                                // The read may finish after the fragment has been detached; then
                                // no transaction is started.
                                if (getActivity() == null) return;
                                final MenuDetailsFragment detailsFragment = MenuDetailsFragment.newInstance(product);
                                // The details replace the drawer container and go on the back
                                // stack, so Back returns to this menu.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                                                R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                        .replace(R.id.drawer_container, detailsFragment).addToBackStack(null).commit();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                            }
                        });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Hidden at the end even when the store is closed, so the closed banner stays without the
        // spinner.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds a new adapter with one MenuFragment page per listed category and attaches it to the
     * pager; an empty list shows a no-data banner instead and leaves the old adapter on the pager.
     */
    public final void setupPager() {
        // The child fragment manager ties the pages to this fragment, so they are removed together
        // with it.
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        if (!categories.isEmpty()) {
            for (DrawerItemCategory theCategory : categories) {
                // Only categories with products, and either no available count or at least one
                // available product, get a page.
                if (theCategory.getProductCount() > 0 && (theCategory.getAvailableProductsCount() == null || theCategory.getAvailableProductsCount() > 0))
                    try {
                        // A page that fails to build is skipped and recorded; the other categories
                        // still get pages.
                        pagerAdapter.addFragment(MenuFragment.newInstance(theCategory.getId()), theCategory.getName());
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
            }
            // setupPager assumes onViewCreated has already found viewPager.
            viewPager.setAdapter(pagerAdapter);
        } else {
            String errorMessage = getResources().getString(R.string.no_data_found) + "\n" + getResources().getString(R.string.empty_menu_list);
            if (getActivity() != null)
                ((BasicActivity) getActivity()).displayMessage(errorMessage, R.color.yellow_message, 4000);
        }
        // Hidden even when no pages were built, since loading has ended.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept for the fragment's lifetime, so coming back from the back
        // stack shows the same tabs and pages.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_menu_container, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before the view goes, because their callbacks touch views and the
        // progress bar.
        removeListeners();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Detached on every pause; onResume reloads, so the database is only watched while this
        // screen is in front.
        removeListeners();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counted reads from an earlier resume are dropped from the count before new ones start.
        counter = 0;
        // Reloads everything on each resume, also re-attaching the two lasting listeners removed
        // in onPause.
        loadStoreData();
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
        // Only the first page is refreshed here, whichever page is on screen.
        if (pagerAdapter != null)
            try {
                ((MenuFragment) pagerAdapter.getItem(0)).refreshMenu();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
    }

    /**
     * Prepares the shared store state and the pager; it must run before onResume, which loads data
     * for AppState.selectedStore. The selected store is replaced on every view creation, so the
     * previous store's data is dropped.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // The "store_id" extra is removed so a later pass through the launching code does not
        // select the same store again.
        if (getActivity() != null && getActivity().getIntent() != null)
            getActivity().getIntent().removeExtra("store_id");
        ((BasicActivity) getActivity()).reinitializeLoyalty();
        // A blank store stands in when no arguments were given; otherwise it is replaced by the
        // store from the arguments below.
        AppState.selectedStore = new Restaurant();
        if (getArguments() != null && !getArguments().isEmpty()) {
            categories = new ArrayList<>();
            if (getActivity() != null) {
                progressBar = ((BasicActivity) getActivity()).progressBar;
                progressBar.setVisibility(View.VISIBLE);
            }
            // The title comes from the chosen field's name in field mode, else from the store
            // information when present.
            AppState.selectedStore = (Restaurant) getArguments().getSerializable("store");
            fieldId = getArguments().getString("field_id");
            if (AppState.selectedStore != null) {
                if (fieldId != null)
                    getActivity().setTitle(AppState.selectedStore.getFieldsMap().get(fieldId).getName());
                else {
                    if (AppState.selectedStore.getInformation() != null)
                        getActivity().setTitle(AppState.selectedStore.getInformation().getName());
                }
            }
            ((BasicActivity) getActivity()).fetchLoyaltyForStore(AppState.selectedStore.getStoreId());
        }
        // The back button shows when isMenutiumFlavor holds or when the store lists more than one
        // field.
        if (AppUtils.isMenutiumFlavor() || (AppUtils.isMenutiumFlavor() || AppState.selectedStore.getFieldsList().size() > 1))
            ((BasicActivity) getActivity()).showBackButton(true);
        else
            ((BasicActivity) getActivity()).showBackButton(false);
        viewPager = rootView.findViewById(R.id.menu_viewpager);
        // Refreshes each page as it is selected, so prices and availability are current when a tab
        // is opened.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    ((MenuFragment) pagerAdapter.getItem(position)).refreshMenu();
                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                } catch (Exception e) {
                    // If the page cannot be refreshed, this screen is left by popping the back
                    // stack; that failure is ignored.
                    try {
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // An adapter kept from an earlier view is put back on the newly found pager.
        if (pagerAdapter != null)
            viewPager.setAdapter(pagerAdapter);
        // The tabs take their labels from CategoryPagerAdapter.getPageTitle.
        TabLayout tabLayout = rootView.findViewById(R.id.menu_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Static, so the listener applies to every instance and outlives this fragment.
     */
    public static void setMenuListener(MenuListener menuListener) {
        StoreMenuFragment.menuListener = menuListener;
    }

    public static MenuListener getMenuListener() {
        return menuListener;
    }

    /**
     * Used for the delayed hide when no data connection is available.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Picks the delivery zone that holds the user's current position, storing its id in
     * AppState.userDeliveryZoneId, then calls notifyOutsideDeliveryArea. Nothing is chosen or
     * shown when the position is 0.0 on either axis.
     */
    public final void updateUserDeliveryZone() {
        // Copies the activity's last coordinate into AppState so later delivery checks use the
        // same point.
        AppState.userLocation = new Coordinate(BasicActivity.coordinate.getLatitude(), BasicActivity.coordinate.getLongitude());
        // Cleared first, so a user no longer inside any zone ends with no zone id.
        AppState.userDeliveryZoneId = null;
        if (AppState.userLocation.getLatitude() != 0.0 && AppState.userLocation.getLongitude() != 0.0) {
            for (final DeliveryZone deliveryZone : AppState.selectedStore.getDeliveryZonesMap().values()) {
                // Only enabled polygon zones are tested; other zone types and disabled zones are
                // skipped.
                if (deliveryZone.getDeliveryZoneType() != null && deliveryZone.getDeliveryZoneType().equals("shape") && deliveryZone.isZoneEnabled()) {
                    try {
                        // The path holds points separated by ";" with latitude and longitude
                        // separated by ",". Example: "36.8,10.1;36.9,10.2;36.7,10.3" gives a
                        // triangle of three LatLng points.
                        final String[] coordinates = deliveryZone.getPath().split(";");
                        final List<LatLng> path = new ArrayList<>();
                        for (String coordinate : coordinates) {
                            // A point without both numbers throws; the outer catch records it and
                            // skips only that zone.
                            final String[] t = coordinate.split(",");
                            path.add(new LatLng(Double.parseDouble(t[0]), Double.parseDouble(t[1])));
                        }
                        // When several zones hold the user, the cheapest wins, and on equal fees
                        // the zone seen later wins. Example: zones with fees 5 and 3 both hold the
                        // user, so the fee-3 zone is kept.
                        if (PointInPolygon.containsLocation(AppState.userLocation.toLatLng(), path, true))
                            if (TextUtils.isEmpty(AppState.userDeliveryZoneId))
                                AppState.userDeliveryZoneId = deliveryZone.getZoneId();
                            else {
                                try {
                                    // If the earlier zone cannot be looked up or has no fee, the
                                    // current zone replaces it.
                                    if (AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId).getFee() >= deliveryZone.getFee())
                                        AppState.userDeliveryZoneId = deliveryZone.getZoneId();
                                } catch (Exception e) {
                                    AppState.userDeliveryZoneId = deliveryZone.getZoneId();
                                }
                            }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            // Called only after all zones were tested, so the banner shows only when none held the
            // user.
            notifyOutsideDeliveryArea();
        }
    }

    /**
     * Holds one MenuFragment per category as a parallel pair of lists, page fragments and tab
     * titles, always added together through addFragment so an index gives the matching page and
     * title.
     */
    public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * getItem returns these exact instances, which lets callers cast them to MenuFragment and
         * call refreshMenu.
         */
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * With null state, page fragments are not restored from saved state when the pager is
         * recreated; pages come from the lists above.
         */
        @Override
        public Parcelable saveState() {
            // Disable saving state of the fragments!
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Pages are only ever appended; setupPager builds a new adapter instead of changing an
         * existing one.
         */
        public final void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Called on the main listener after every cart read in watchCart, once AppState.cart and the
     * cart count are set.
     */
    public interface MenuListener {
        void onReady();
    }
}
