/*
 * Shows one menu category of the selected store as a two-column grid of meals, kept in sync with
 * the database rows under products/<storeId> whose category_id equals the category passed to
 * newInstance. onResume starts the live subscription and onDestroyView removes it, saving the
 * scroll position so that the next onResume can restore it. The inflated view, meal list and
 * adapter are kept in fields and reused when the view is recreated. The options menu adds a search
 * box that filters the adapter, a cart badge that opens the cart screen, and actions to call or
 * share the restaurant, which read the shared selectedStore.
 */
package app.screens;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import app.adapter.ChildEventAdapter;
import app.adapter.MenuAdapter;
import app.auth.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.Meal;
import project.iobird.menutiumandroid.models.StatefulRecyclerView;
import project.iobird.menutiumandroid.models.WrapContentGridLayoutManager;

import static app.auth.AppState.selectedStore;
import static project.iobird.menutiumandroid.controls.Constants.dbRef;

/**
 * The fields are public and outlive the view, so state built for one view is reused by the next.
 */
public class MenuFragment extends Fragment {
    /**
     * Inflated once and reused by onCreateView, so the meal grid and its error layout survive
     * being taken off screen and put back.
     */
    public FrameLayout container;
    public StatefulRecyclerView recyclerView;
    /**
     * Backing list handed to the adapter; it is created only if still null, so meals loaded
     * earlier are kept.
     */
    public List<Meal> meals;
    public MenuAdapter mealAdapter;
    /**
     * Held so the same listener can be removed from the same category query in onDestroyView and
     * before a new subscription.
     */
    public ChildEventListener productListener;
    public String categoryId;
    /**
     * Written in onDestroyView from the recycler's saved state and given back to the recycler in
     * onResume.
     */
    public Parcelable scrollState;

    /**
     * Filtering with an empty string removes any search restriction. Returning false lets the
     * SearchView carry on with its own close behaviour.
     */
    private boolean resetFilter() {
        ((MenuAdapter) Objects.requireNonNull(recyclerView.getAdapter())).getFilter().filter("");
        return false;
    }

    /**
     * Click handler for the cart badge's custom action view. It does the same as the menu_cart
     * branch of onOptionsItemSelected, because clicks on a custom action view are not passed to
     * that method.
     */
    private void openCart(View view) {
        if (getActivity() == null)
            return;

        Fragment someFragment = CartFragment.newInstance(BasicActivity.userOrder, "new");
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Replace this fragment with cart screen
        transaction.setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear);
        // Replacing drawer_container and adding the step to the back stack means Back brings this
        // menu screen back.
        transaction.replace(R.id.drawer_container, someFragment);
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commit();
    }

    /**
     * The category id goes into the arguments under "category_id", which onViewCreated reads, so
     * it survives a recreation of the fragment.
     */
    public static MenuFragment newInstance(String categoryId) {
        MenuFragment fragment;
        fragment = new MenuFragment();
        Bundle b = new Bundle();
        b.putString("category_id", categoryId);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Opens the call dialog for selectedStore. If a phone number is already cached it is used at
     * once; otherwise it is read once from the database. Nothing happens if the store has no
     * information.
     */
    public final void callRestaurant() {
        if (selectedStore.getInformation() != null) {
            if (TextUtils.isEmpty(selectedStore.getInformation().getPhone())) {
                // Only the phone field of the store profile is read, for example
                // stores_profiles/<storeId>/phone.
                String dbPath = "stores_profiles/" + selectedStore.getStoreId() + "/phone";

                dbRef().child(dbPath).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            // Spaces are removed before dialing, so "12 34 56" becomes "123456".
                            String phone = dataSnapshot.getValue().toString().replaceAll(" ", "");
                            AppUtils.createPhoneCallDialog(getActivity(), phone, selectedStore);
                            // Caching the number means the next call skips the database read and
                            // takes the else branch.
                            selectedStore.getInformation().setPhone(phone);
                        } else {
                            if (getActivity() != null)
                                ((BasicActivity) getActivity()).displayMessage(R.string.phone_number_unavailable, R.color.yellow_message, 2000);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        //do nothing
                    }
                });
            } else {
                // Same space stripping as the database path, so both branches pass the dialog the
                // same form of number.
                String phone = selectedStore.getInformation().getPhone().replaceAll(" ", "");
                AppUtils.createPhoneCallDialog(getActivity(), phone, selectedStore);
            }
        }
    }

    /**
     * Builds a short shareable link to the store and hands it to the system share sheet. The
     * activity's progress bar stays visible until the link request completes.
     */
    public final void shareRestaurant() {
        ((BasicActivity) getActivity()).progressBar.setVisibility(View.VISIBLE);
        // The store id is put into the dynamic_link_restaurants format string to form the deep
        // link that the short link points to.
        final String RESTAURANT_LINK = String.format(getString(R.string.dynamic_link_restaurants), selectedStore.getStoreId());
        // The preview tags always get the store's name as title and a description built from it.
        // An image is added only when the store has a photo with a non-null URL.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(RESTAURANT_LINK))
                .setDomainUriPrefix(getString(R.string.dynamic_link_base_url))
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder()
                                .setMinimumVersion(112)
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("com.example.app")
                                .setAppStoreId("YOUR_APP_STORE_ID")
                                .setMinimumVersion("4.2").build())
                .setSocialMetaTagParameters(
                        selectedStore.getInformation().getPhoto() != null
                                && selectedStore.getInformation().getPhoto().getUrl() != null ?
                                new DynamicLink.SocialMetaTagParameters.Builder()
                                        .setImageUrl(Uri.parse(selectedStore.getInformation().getPhoto().getUrl()))
                                        .setTitle(selectedStore.getInformation().getName())
                                        .setDescription(String.format(getString(R.string.discover_restaurant), selectedStore.getInformation().getName()))
                                        .build() :
                                new DynamicLink.SocialMetaTagParameters.Builder()
                                        .setTitle(selectedStore.getInformation().getName())
                                        .setDescription(String.format(getString(R.string.discover_restaurant), selectedStore.getInformation().getName()))
                                        .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        // The screen was left before the link came back.
                        if (getActivity() == null) return;
                        ((BasicActivity) getActivity()).progressBar.setVisibility(View.GONE);
                        // A successful task can still have a null result, so both are checked
                        // before the short link is read.
                        if (task.isSuccessful() && task.getResult() != null) {
                            // A plain-text ACTION_SEND carrying only the short link, shown through
                            // a chooser titled with share_restaurant.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, task.getResult().getShortLink().toString());
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_restaurant)));
                        } else
                            Snackbar.make(getActivity().findViewById(android.R.id.content),
                                            getResources().getString(R.string.err_action_failed),
                                            Snackbar.LENGTH_LONG)
                                    .show();
                    }
                });
    }

    /**
     * Registers a child listener on the products of selectedStore whose category_id equals
     * categoryId, and mirrors each change into mealAdapter. Every callback uses the snapshot key
     * as the meal id, and any exception is recorded instead of being thrown.
     */
    public final void subscribeProducts() {
        // Get all products of the category from Database
        final String DB_PRODUCTS = "products";
        final String CATEGORY_ID = "category_id";

        // A resume without a new view still holds the previous listener, which goes first.
        if (productListener != null)
            dbRef().child(DB_PRODUCTS).child(selectedStore.getStoreId()).orderByChild(CATEGORY_ID).equalTo(categoryId).removeEventListener(productListener);
        // The listener is stored so that a later removal on an equal query can detach it.
        productListener = dbRef().child(DB_PRODUCTS).child(selectedStore.getStoreId()).orderByChild(CATEGORY_ID).equalTo(categoryId).addChildEventListener(new ChildEventAdapter() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildKey) {
                // Snapshots with no value are skipped before they are turned into a Meal.
                if (snapshot.getValue() == null) return;
                try {
                    Meal meal = snapshot.getValue(Meal.class);

                    if (meal != null) {
                        meal.setId(snapshot.getKey());
                        // Only available meals reach the grid; an unavailable one is never added.
                        if (meal.isAvailable()) {
                            // The first available meal hides the "no products" layout and shows
                            // the grid again.
                            if (container.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE) {
                                container.findViewById(R.id.grid_layout).setVisibility(View.VISIBLE);
                                container.findViewById(R.id.error_layout).setVisibility(View.GONE);
                            }
                            // An unavailable meal switches to the error layout only while the
                            // adapter still has no meals, so a category whose meals are all
                            // unavailable shows no_products_available.
                            mealAdapter.addMeal(meal);
                        } else if (mealAdapter.getMealCount() == 0) {
                            container.findViewById(R.id.grid_layout).setVisibility(View.GONE);
                            container.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildKey) {
                if (snapshot.getValue() == null) return;
                try {
                    Meal meal = snapshot.getValue(Meal.class);
                    if (meal != null) {
                        meal.setId(snapshot.getKey());
                        // A change can make a meal available again, so it goes through updateMeal,
                        // and the error layout is hidden if it was showing.
                        if (meal.isAvailable()) {
                            if (container.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE) {
                                container.findViewById(R.id.grid_layout).setVisibility(View.VISIBLE);
                                container.findViewById(R.id.error_layout).setVisibility(View.GONE);
                            }
                            mealAdapter.updateMeal(meal);
                        } else {
                            // A meal that becomes unavailable is taken out of the grid. If it was
                            // the last one, the error layout takes the grid's place.
                            mealAdapter.removeMeal(meal);
                            if (mealAdapter.getMealCount() == 0) {
                                container.findViewById(R.id.grid_layout).setVisibility(View.GONE);
                                container.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() == null) return;
                try {
                    Meal meal = snapshot.getValue(Meal.class);
                    if (meal != null) {
                        meal.setId(snapshot.getKey());
                    }
                    // The removal goes to the adapter with the meal built from the snapshot and
                    // its key as id.
                    mealAdapter.removeMeal(meal);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Brings the screen back to an unfiltered menu with its own options. Invalidating the options
     * menu makes onCreateOptionsMenu and onPrepareOptionsMenu run again, so the cart badge count
     * is refreshed.
     */
    public void refreshMenu() {
        try {
            if (mealAdapter != null)
                mealAdapter.resetFilter();
            setMenuVisibility(true);
            setHasOptionsMenu(true);
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            AppUtils.hideSoftKeyboard(getActivity());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items already in the menu from being shown next to the ones
        // inflated here.
        menu.clear();
        inflater.inflate(R.menu.cart_badge, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // The share action is shown only when AppUtils.isMenutiumFlavor() returns true.
        if (!AppUtils.isMenutiumFlavor()) {
            menu.findItem(R.id.share).setVisible(false);
        }
        if (getActivity() != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            if (searchManager != null) {
                if (searchItem != null) {
                    // The search view is wired only when the activity, its SearchManager and the
                    // search item all exist.
                    final SearchView searchView = (SearchView) searchItem.getActionView();

                    ImageView button = searchView.findViewById(R.id.search_button);
                    button.setImageResource(R.drawable.search_icon);
                    searchView.setSearchableInfo(
                            searchManager.getSearchableInfo(getActivity().getComponentName()));
                    // Every keystroke filters the adapter with the current text. Returning false
                    // from both callbacks leaves the SearchView's default handling in place.
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            ((MenuAdapter) Objects.requireNonNull(recyclerView.getAdapter())).getFilter().filter(newText);
                            return false;
                        }
                    });
                    // Closing the search clears the filter, so the full list comes back.
                    searchView.setOnCloseListener(this::resetFilter);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the layout; later calls return the same FrameLayout, which keeps
        // its recycler and adapter.
        if (this.container == null) {
            this.container = (FrameLayout) inflater.inflate(R.layout.fragment_menu_list, container, false);
        }

        return this.container;
    }

    @Override
    public void onDestroyView() {

        // The scroll position is saved before the view goes away. The product listener is detached
        // so that no callbacks reach the adapter while the fragment has no view; failures are
        // recorded.
        try {
            if (recyclerView != null) {
                scrollState = recyclerView.onSaveInstanceState();
            }
            DatabaseReference dbReference = dbRef().child("products").child(selectedStore.getStoreId());
            dbReference.orderByChild("category_id").equalTo(categoryId).removeEventListener(productListener);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selecting menu_cart does the same as openCart.
        if (item.getItemId() == R.id.menu_cart) {
            Fragment someFragment = CartFragment.newInstance(BasicActivity.userOrder, "new");
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Replace this fragment with cart screen
            transaction.setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear);
            transaction.replace(R.id.drawer_container, someFragment);
            transaction.addToBackStack(null);
            // Commit the transaction
            transaction.commit();
            return true;
        } else if (item.getItemId() == R.id.restaurant_phone) {
            // Calling needs CALL_PHONE. Without it, permission is requested and the call is made
            // later from onRequestPermissionsResult.
            int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CALL_PHONE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                callRestaurant();
            } else {
                // The request code here must match the one checked in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                        290);
            }
            return true;
        } else if (item.getItemId() == R.id.share)
            shareRestaurant();

        // Share falls through to the superclass after starting the link, while cart and phone
        // return true directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            // A fresh badge action view is installed each time the menu is prepared, and its count
            // is then set from BasicActivity.cartCount.
            menu.findItem(R.id.menu_cart).setActionView(R.layout.actionbar_badge_layout);
            RelativeLayout notificationCount = (RelativeLayout) menu.findItem(R.id.menu_cart).getActionView();
            final TextView mTextView = notificationCount.findViewById(R.id.actionbar_notification_textView);
            // The badge is hidden when the cart is empty. Counts above 9 are capped, so 12 shows
            // "9+" and 3 shows "3".
            if (BasicActivity.cartCount > 0) {
                mTextView.setVisibility(View.VISIBLE);
                if (BasicActivity.cartCount > 9)
                    mTextView.setText("9+");
                else
                    mTextView.setText("".concat(String.valueOf(BasicActivity.cartCount)));
            } else {
                mTextView.setVisibility(View.GONE);
            }

            // The custom action view needs its own click listener to open the cart.
            notificationCount.setOnClickListener(view -> openCart(view));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 290) {
            // Only one permission is requested, so only the first result is checked. A denial does
            // nothing.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callRestaurant();
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing on every resume reloads live updates after onDestroyView removed the
        // listener.
        subscribeProducts();
        if (scrollState != null)
            recyclerView.onRestoreInstanceState(scrollState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // The error layout's message is set up front, so it reads no_products_available whenever
        // the category has no available meals.
        TextView errorMessage = container.findViewById(R.id.firebase_error_message);

        errorMessage.setText(R.string.no_products_available);
        // The arguments are kept, so a recreated fragment reads its category again.
        if (!getArguments().isEmpty()) {
            categoryId = getArguments().getString("category_id");
        }

        // The recycler is looked up again on each view creation, but since the container is reused
        // it is the same widget.
        recyclerView = container.findViewById(R.id.menuRecyclerView);
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(getContext(),
                2, GridLayoutManager.VERTICAL, false));
        if (meals == null)
            meals = new ArrayList<>();
        // The adapter is created once with the activity and the shared meals list, and reused
        // afterwards.
        if (mealAdapter == null) {
            mealAdapter = new MenuAdapter(getActivity(), meals);
            // Stable ids have to be set before the adapter is attached to the recycler.
            mealAdapter.setHasStableIds(true);
        }

        // The adapter is attached only if the recycler has none yet, which is the case on the
        // first view creation.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(mealAdapter);
        }
    }
}
