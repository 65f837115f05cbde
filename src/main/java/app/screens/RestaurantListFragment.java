/*
 * Shows the list of stores near the user's selected zone and opens a single store when one is
 * requested by argument or by scanned QR code. On each resume, refreshRestaurants either fetches
 * the one store named by the "store_id" argument and opens its screen, or registers callbacks on
 * the shared BasicActivity.mDBListeners so store additions, removals and updates flow into the
 * StoreListAdapter. Alongside this, a Handler polls whether device location is enabled and a
 * coordinate is known. The fragment's fields carry the adapter, the saved scroll position and the
 * live listeners across pause and resume. releaseResources, run on pause or view destruction,
 * detaches all of these and sets the stopped flag, so the next onResume must rebuild them.
 */
package app.screens;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoQuery;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import app.adapter.StoreListAdapter;

import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseAuthHelper;
import app.auth.FirestoreDataManager;
import app.auth.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.CaptureActivityPortrait;
import project.iobird.menutiumandroid.CountrySelection.LocationSelectionActivity;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Restaurant;
import project.iobird.menutiumandroid.models.StatefulRecyclerView;
import project.iobird.menutiumandroid.models.StoreList;
import project.iobird.menutiumandroid.models.WrapContentLinearLayoutManager;

public class RestaurantListFragment extends Fragment {

    /**
     * Database root taken from Constants.dbRef(); read again in onResume and onViewCreated, and
     * used for the single-store read and for removing service listeners.
     */
    public DatabaseReference dbRef;
    public StoreListAdapter adapter;
    public List<Restaurant> restaurants;
    public StatefulRecyclerView recyclerView;
    public View noRestaurantsView;
    /**
     * Saved list scroll position, captured on pause or view destruction only when the adapter has
     * items, and restored once the full store list arrives in listenToStores.
     */
    public Parcelable scrollState = null;
    private Handler locationHandler;
    public SearchView searchView;
    /**
     * GeoFire queries whose listeners clearListeners detaches; the set is replaced with a new one
     * rather than cleared.
     */
    public Set<GeoQuery> listeners = new HashSet<>();
    public ProgressBar progressBar;
    public LinearLayout localisationLayout;
    public boolean locationAvailable = false;
    /**
     * Set true by releaseResources and false again in onResume; onDestroyView checks it so
     * resources already released in onPause are not released a second time.
     */
    public boolean stopped = false;
    /**
     * Value listeners keyed by store id; releaseResources removes each from the
     * stores_services/<id> node and then empties the map.
     */
    public HashMap<String, ValueEventListener> storeListeners = new HashMap<>();

    public RestaurantListFragment() {
    }

    /**
     * The store id travels as the "store_id" argument; refreshRestaurants reads it once and then
     * removes it, so only the first resume opens that store directly.
     */
    public static RestaurantListFragment newInstance(String store_id) {
        RestaurantListFragment fragment = new RestaurantListFragment();
        Bundle args = new Bundle();
        args.putString("store_id", store_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Filtering with an empty string undoes any search text; returning false lets the SearchView
     * carry on with its normal close handling.
     */
    private boolean clearSearchFilter() {
        if ((recyclerView != null) && (recyclerView.getAdapter() != null))
            ((StoreListAdapter) recyclerView.getAdapter()).getFilter().filter("");
        return false;
    }

    private void openLocationSettings(View view) {
        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * With a "store_id" argument the single store is fetched; without one the full list is loaded.
     * Location polling starts in both cases.
     */
    public final void refreshRestaurants() {
        if (getArguments() != null && !getArguments().isEmpty() && getArguments().getString("store_id") != null) {
            try {
                String storeId = getArguments().getString("store_id");
                fetchStore(storeId);
            } catch (Exception e1) {
                if (getActivity() != null)
                    ((BasicActivity) (getActivity())).displayMessage(R.string.internal_error_persist, R.color.yellow_message, 4000);
            }
            // Removed even when the fetch threw, so a later resume falls back to listenToStores
            // instead of fetching the same store again.
            getArguments().remove("store_id");
        } else listenToStores();
        checkLocationPeriodically();
    }

    /**
     * Reads stores_list/<storeId> once. A store that is missing or not published shows a message
     * and falls back to the full list; a published one is wrapped in a Restaurant and its screen
     * replaces this one in drawer_container.
     */
    public final void fetchStore(String storeId) {
        progressBar.setVisibility(View.VISIBLE);
        dbRef.child("stores_list").child(storeId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    StoreList store = dataSnapshot.getValue(StoreList.class);
                    // A snapshot that exists but maps to null, or a store with isPublish() false,
                    // is handled like a missing store.
                    if ((store == null) || !store.isPublish()) {
                        if (getActivity() != null)
                            ((BasicActivity) (getActivity())).displayMessage(R.string.store_not_found, R.color.yellow_message, 4000);
                        listenToStores();
                    } else {
                        Restaurant restaurant = new Restaurant(dataSnapshot.getKey());
                        restaurant.setStoreList(store);
                        try {
                           // isFields chooses RestaurantFragment; otherwise StoreMenuFragment opens
                           // directly. Both go into drawer_container under the tag
                           // "restaurantFragment".
                           if (store.isFields()) {
                               StoreFieldsFragment fragment = StoreFieldsFragment.newInstance(restaurant);
                               getActivity().getSupportFragmentManager().beginTransaction().
                                       setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                                               R.anim.slide_away_appear, R.anim.slide_away_disappear).
                                       replace(R.id.drawer_container, fragment, "restaurantFragment")
                                       .addToBackStack("TAG_MENU_CONTAINER_FRAGMENT").commit();
                           } else {
                               StoreMenuFragment fragment = StoreMenuFragment.newInstance(restaurant, null);
                               getActivity().getSupportFragmentManager().beginTransaction().
                                       setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                                               R.anim.slide_away_appear, R.anim.slide_away_disappear).
                                       replace(R.id.drawer_container, fragment, "restaurantFragment")
                                       .addToBackStack("TAG_MENU_CONTAINER_FRAGMENT").commit();
                           }
                        } catch (Exception e) {
                            if (getActivity() != null)
                                ((BasicActivity) (getActivity())).displayMessage(R.string.store_not_found, R.color.yellow_message, 4000);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        // Hidden only on the published-store path; the fallback paths call
                        // listenToStores, which sets the bar visible again for the list load.
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    if (getActivity() != null)
                        ((BasicActivity) (getActivity())).displayMessage(R.string.store_not_found, R.color.yellow_message, 4000);
                    listenToStores();
                }
                // Removing "redirection" from the activity's intent after any outcome stops a
                // later pass over the same intent from redirecting to the store again.
                if ((getActivity() != null) && (getActivity().getIntent() != null) && (getActivity().getIntent().getExtras() != null)){
                    getActivity().getIntent().removeExtra("redirection");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Each GeoQuery loses all its listeners before the set is replaced, so no query keeps calling
     * back into this fragment.
     */
    public final void clearListeners() {
        for (GeoQuery listener : listeners) {
            listener.removeAllListeners();
        }
        listeners = new HashSet<>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for request codes the scanner does not own, so results from other
        // activities fall through untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String storeId = result.getContents();
            if (storeId != null) {
                // if it is an URL => extract storeId from URL
                if (storeId.contains(getString(R.string.dynamic_link_restaurants, ""))) {
                    // A scanned link keeps only the text after its last slash; for example
                    // ".../restaurants/abc123" becomes "abc123".
                    storeId = storeId.substring(storeId.lastIndexOf('/')+1);
                }
                // Check if store is in the current list or fetch it
                if (BasicActivity.mDBListeners.getStoresList() != null) {
                    // The lookup goes through indexOf with a StoreList built from the id alone, so
                    // whether it matches depends on StoreList.equals. A store already in the
                    // loaded list opens through the adapter; otherwise it is fetched from the
                    // database.
                    int position = BasicActivity.mDBListeners.getStoresList().indexOf(new StoreList(storeId));
                    if (position >= 0) {
                        adapter.openStore(BasicActivity.mDBListeners.getStoresList().get(position));
                    } else
                    // open the store
                    {
                        try {
                            fetchStore(storeId);
                        } catch (Exception e1) {
                            if (getActivity() != null)
                                ((BasicActivity) (getActivity())).displayMessage(R.string.store_not_found, R.color.yellow_message, 4000);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that other menus put in, so only the restaurant_view items
        // are shown.
        menu.clear();

        inflater.inflate(R.menu.restaurant_view, menu);
        menu.findItem(R.id.restaurant_search).setVisible(true);
        final MenuItem searchItem = menu.findItem(R.id.restaurant_search);
        if (getActivity() != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            if (searchItem != null) {
                searchView = (SearchView) searchItem.getActionView();
                ImageView searchIcon = searchView.findViewById(R.id.search_button);
                searchIcon.setImageResource(R.drawable.search_icon);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(
                        getActivity().getComponentName()));
                // Both text changes and submits feed the adapter's filter; returning false leaves
                // the SearchView's own default handling in place.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if ((RestaurantListFragment.this.recyclerView != null) && (RestaurantListFragment.this.recyclerView.getAdapter() != null))
                            ((StoreListAdapter) RestaurantListFragment.this.recyclerView.getAdapter()).getFilter().filter(newText);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if ((RestaurantListFragment.this.recyclerView != null) && (RestaurantListFragment.this.recyclerView.getAdapter() != null))
                            ((StoreListAdapter) RestaurantListFragment.this.recyclerView.getAdapter()).getFilter().filter(query);
                        return false;
                    }
                });
                searchView.setOnCloseListener(() -> RestaurantListFragment.this.clearSearchFilter());

            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restaurant, container, false);
    }

    @Override
    public void onDestroyView() {
        // Scroll position is saved and resources released only if onPause has not already done
        // both, which the stopped flag records.
        recyclerView.stopScroll();
        if (!stopped) {
            if ((recyclerView != null) && (adapter.getItemCount() > 0)) {
                scrollState = recyclerView.onSaveInstanceState();
            } else scrollState = null;
            try {
                releaseResources();
            } catch (Exception ignore) {
            }
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.qr_code) {
            startQrScanner();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Scrolling is stopped before the state is saved so the stored position is a settled one.
        // An empty adapter stores null, so listenToStores does not restore a stale position.
        recyclerView.stopScroll();
        if ((recyclerView != null) && (adapter.getItemCount() > 0)){
            scrollState = recyclerView.onSaveInstanceState();
        } else scrollState = null;
        try {
            releaseResources();
        } catch (Exception ignore) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets the next view destruction release resources again after this
        // resume re-creates them.
        stopped = false;
        dbRef = Constants.dbRef();
        if ((getActivity() != null) && (getActivity() instanceof BasicActivity)) {
            // Title and subtitle come from the first and second zone levels and are set only when
            // their displayed names are non-empty, so an empty name leaves the previous text in
            // place.
            if ((Constants.levelOneZone != null) && !TextUtils.isEmpty(Constants.levelOneZone.getDisplayedName(getActivity())))
                ((BasicActivity) getActivity()).setTitle(Constants.levelOneZone.getDisplayedName(getActivity()));
            if ((Constants.levelTwoZone != null) && !TextUtils.isEmpty(Constants.levelTwoZone.getDisplayedName(getActivity())))
                ((BasicActivity) getActivity()).setSubtitle(Constants.levelTwoZone.getDisplayedName(getActivity()));
            (((BasicActivity) getActivity())).setActionBarOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    RestaurantListFragment.this.openLocationSelection();
                }
            });
        }
        // Collapsing the search view and emptying the adapter make the refresh below start from an
        // unfiltered, empty list.
        if (searchView != null) searchView.onActionViewCollapsed();
        if (adapter != null) adapter.clearStores();
        // Without a data connection nothing is loaded or polled, so the list stays empty until a
        // later resume with connectivity.
        if (FirebaseAuthHelper.isDataConnected(getActivity())) {
            refreshRestaurants();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        if (getActivity() != null)
            progressBar = ((BasicActivity) getActivity()).progressBar;
        BasicActivity.currency = "TND";
        new GeoFire(Constants.dbRef().child("stores_locations"));
        recyclerView = view.findViewById(R.id.listRestaurants);

        dbRef = Constants.dbRef();

        noRestaurantsView = view.findViewById(R.id.no_nearby_restaurants);
        noRestaurantsView.setVisibility(View.GONE);
        noRestaurantsView.findViewById(R.id.show_all_restaurants).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                RestaurantListFragment.this.openLocationSelection();
            }
        });
        localisationLayout = view.findViewById(R.id.localisation_layout);
        localisationLayout.findViewById(R.id.enable_gps_btn).setOnClickListener(v -> RestaurantListFragment.this.openLocationSettings(v));

        // The list and adapter live in fields, so they are created only on the first view and
        // reused when the view is rebuilt.
        if (this.restaurants == null) {
            this.restaurants = new ArrayList<>();
        }

        if (adapter == null) {
            // Stable ids let the RecyclerView match rows across the insert, remove and update
            // calls made from listenToStores.
            adapter = new StoreListAdapter(getContext(), null, BasicActivity.coordinate);
            adapter.setHasStableIds(true);
        }
        // The layout manager and adapter are attached only if the RecyclerView does not already
        // have them.
        if (recyclerView.getLayoutManager() == null)
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
    }

    /**
     * Inside LocationSelectionActivity the activity is reinitialised in place with the "COUNTRY"
     * flag and the method returns. From any other activity a new LocationSelectionActivity is
     * started and this fragment is then popped from the back stack.
     */
    public final void openLocationSelection() {
        try {
            if (getActivity() instanceof LocationSelectionActivity) {
                getActivity().getIntent().putExtra("COUNTRY", true);
                ((LocationSelectionActivity) getActivity()).initialize(new Bundle());
                return;
            } else {
                Intent intent=new Intent(getActivity(),	LocationSelectionActivity.class);
                intent.putExtra("COUNTRY", true);
                startActivity(intent);
            }
        } catch (Exception e){
            e.printStackTrace();
            return;
        }
       try{
           getActivity().getSupportFragmentManager().popBackStackImmediate();
       }catch (Exception ignore){}
    }

    /**
     * Detaches geo query listeners, empties the data and the adapter, stops location polling and
     * removes database listeners, then marks the fragment stopped. onResume must run
     * refreshRestaurants again to rebuild all of this.
     */
    public final void releaseResources(){
        clearListeners();
        if (restaurants != null) {
            restaurants.clear();
        }
        try {
            if (adapter != null)
                adapter.clearStores();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        stopped = true;
        // Passing null removes every pending callback, which ends the polling loop started by
        // checkLocationPeriodically.
        if (locationHandler != null)
            locationHandler.removeCallbacksAndMessages(null);
        progressBar.setVisibility(View.GONE);
        if (storeListeners != null) {
            for (String key : storeListeners.keySet()) {
                dbRef.child("stores_services").child(key).removeEventListener(storeListeners.get(key));
            }
            storeListeners.clear();
        }
    }

    /**
     * First check comes after 1000 ms, then every 500 ms until location services are on and
     * BasicActivity.coordinate reports a location. The loop ends only then, or when
     * releaseResources cancels it.
     */
    public final void checkLocationPeriodically() {
        locationAvailable = false;
        Handler handler =  new Handler();
        // Kept so that releaseResources stops this polling; onResume starts it again.
        locationHandler = handler;
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        try {
                            // The progress bar is hidden on every run, including the first one
                            // 1000 ms after a refresh.
                            RestaurantListFragment.this.progressBar.setVisibility(View.GONE);
                            if (LocationUtils.isLocationEnabled(RestaurantListFragment.this.getContext())) {
                                // Enabling location hides the GPS prompt layout; this method never
                                // shows it again.
                                if (localisationLayout.getVisibility() == View.VISIBLE)
                                    localisationLayout.setVisibility(View.GONE);
                                if (BasicActivity.coordinate.locationAvailable()) {
                                    locationAvailable = true;
                                }
                            } else {
                                locationAvailable = false;
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            locationAvailable = false;
                        } finally {
                            // Poll again until a location is available
                            if (!locationAvailable) {
                                // Reposts the same Runnable on the local handler, which is the one
                                // kept in locationHandler, so cancelling there also stops the
                                // reposts.
                                handler.postDelayed(this, 500);
                            }
                        }
                    }
                },1000);

    }

    /**
     * Sets the callbacks on the shared BasicActivity.mDBListeners before starting it, so the first
     * results already reach this fragment's adapter.
     */
    public final void listenToStores() {
        progressBar.setVisibility(View.VISIBLE);
        BasicActivity.mDBListeners.setStoresListener(new FirestoreDataManager.StoresListener() {
            @Override
            public void onDataReceived(List<StoreList> list) {
                RestaurantListFragment.this.recyclerView.stopScroll();
                // Show list => hide "No restaurant" view
                RestaurantListFragment.this.noRestaurantsView.setVisibility(View.GONE);
                RestaurantListFragment.this.adapter.setStores(list);
                // A saved position is restored over the new list. With none, the current position
                // is stored, so later full reloads keep where the user was.
                if (RestaurantListFragment.this.scrollState != null) {
                    RestaurantListFragment.this.recyclerView.onRestoreInstanceState(RestaurantListFragment.this.scrollState);
                } else {
                    RestaurantListFragment.this.scrollState = RestaurantListFragment.this.recyclerView.onSaveInstanceState();
                }
            }

            @Override
            public void onNoStoresFound() {
                RestaurantListFragment.this.noRestaurantsView.setVisibility(View.VISIBLE);
                // Dropping the saved position means a later non-empty list starts from the top.
                RestaurantListFragment.this.scrollState = null;
            }

            @Override
            public void onSingleStoreReceived(int index, StoreList store) {
                RestaurantListFragment.this.recyclerView.stopScroll();
                // A non-negative index inserts at that position; a negative one appends the store
                // at the end.
                if (index >= 0) {
                    RestaurantListFragment.this.adapter.insertStore(index, store);
                } else {
                    RestaurantListFragment.this.adapter.addStore(store);
                }
                RestaurantListFragment.this.noRestaurantsView.setVisibility(View.GONE);
                // The notice sits in a try block because it needs the attached activity and
                // getString, which can fail once the fragment is detached; the list update above
                // still takes effect.
                try {
                    ((BasicActivity) (getActivity())).displayMessage(getString(R.string.store_added_to_list,store.getName()), R.color.green_message,4000);
                } catch (Exception ignore){}
            }

            @Override
            public void onSingleStoreRemoved(int index, StoreList store) {
                RestaurantListFragment.this.recyclerView.stopScroll();
                RestaurantListFragment.this.adapter.removeStore(index, store);
                // The empty view returns only when the last row is removed; for example, removing
                // one store from a list of one gives a count of 0 and shows it.
                if (RestaurantListFragment.this.adapter.getItemCount() == 0)
                    RestaurantListFragment.this.noRestaurantsView.setVisibility(View.VISIBLE);
                try {
                    ((BasicActivity) (getActivity())).displayMessage(getString(R.string.store_removed_from_list, store.getName()), R.color.yellow_message, 4000);
                } catch (Exception ignore) {}
            }

            @Override
            public void onSingleStoreUpdated(int index, StoreList store) {
                RestaurantListFragment.this.recyclerView.stopScroll();
                RestaurantListFragment.this.adapter.updateStore(index, store);
                RestaurantListFragment.this.noRestaurantsView.setVisibility(View.GONE);
            }

        });
        BasicActivity.mDBListeners.listenToStores();
    }

    /**
     * Starts a portrait QR-only scan on camera 0 with no beep and no saved image. Since it is
     * started from the fragment, the result comes back to this fragment's onActivityResult under
     * IntentIntegrator.REQUEST_CODE.
     */
    public final void startQrScanner() {
        IntentIntegrator barcodeScanner = new IntentIntegrator(getActivity());
        barcodeScanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        barcodeScanner.setPrompt(getString(R.string.scan_code_from_store));
        barcodeScanner.setCameraId(0);
        barcodeScanner.setBeepEnabled(false);
        barcodeScanner.setBarcodeImageEnabled(false);
        barcodeScanner.setCaptureActivity(CaptureActivityPortrait.class);
        startActivityForResult(barcodeScanner.createScanIntent(), IntentIntegrator.REQUEST_CODE);
    }
}
