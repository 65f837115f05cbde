/*
 * Shows a store's fields as a list, or goes straight to the store's menu when there is nothing to
 * choose. newInstance stores the Restaurant in the arguments, and onViewCreated reads it back and
 * sets the title. onResume starts two database listeners, one for the fields permission and one
 * for the fields, and onPause and onDestroyView remove them by reference. The fields listener
 * decides the route: no fields opens the menu without a field, one field opens the menu with that
 * field, and more than one builds a list. The permissions listener leaves the screen when the
 * fields permission turns false.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import app.adapter.FieldAdapter;

import app.auth.AppUtils;

import java.util.HashMap;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Field;
import project.iobird.menutiumandroid.models.Restaurant;
import project.iobird.menutiumandroid.models.WrapContentLinearLayoutManager;

public class StoreFieldsFragment extends Fragment {
    /**
     * Assigned only in onViewCreated from the arguments, so it stays null until then and whenever
     * no view was created.
     */
    public Restaurant restaurant;
    public View fieldsContainer;
    public ProgressBar progressBar;
    /**
     * Both listeners are kept so the exact same objects can be passed to removeEventListener.
     */
    public ValueEventListener fieldsListener, permissionsListener;

    public final void observeFields() {
        // A value listener fires once with the current data at stores_fields/<storeId> and then
        // again on every change while registered.
        fieldsListener = Constants.dbRef().child("stores_fields").child(restaurant.getStoreId())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            try {
                                // GenericTypeIndicator keeps the map's generic types when the
                                // whole node is read. The field list checked next is read from the
                                // restaurant after this call.
                                restaurant.setFieldsMap(dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Field>>() {}));
                                // Example: 0 fields opens the menu with a null field id, 1 field
                                // opens it with that field's id, and 2 or more builds the field
                                // list.
                                if (restaurant.getFieldsList() == null || restaurant.getFieldsList().size() == 0) {
                                    StoreMenuFragment restaurantFragment;
                                    try {
                                        restaurantFragment = StoreMenuFragment.newInstance(restaurant, null);
                                        // The menu replaces this screen under the tag
                                        // restaurantFragment and is added to the back stack, so
                                        // Back returns here.
                                        if (getActivity() != null)
                                            getActivity().getSupportFragmentManager().beginTransaction()
                                                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                                                            R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                                    .replace(R.id.drawer_container, restaurantFragment, "restaurantFragment")
                                                    .addToBackStack("TAG_MENU_CONTAINER_FRAGMENT").commit();
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                } else {
                                    if (restaurant.getFieldsList().size() == 1) {
                                        try {
                                            StoreMenuFragment restaurantFragment = StoreMenuFragment.newInstance(restaurant, restaurant.getFieldsList().get(0).getFieldId());
                                            if (getActivity() != null)
                                                getActivity().getSupportFragmentManager().beginTransaction()
                                                        .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                                                                R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                                        .replace(R.id.drawer_container, restaurantFragment, "restaurantFragment")
                                                        .addToBackStack("TAG_MENU_CONTAINER_FRAGMENT").commit();
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    } else
                                        refreshFields();
                                }
                            } catch (Exception e) {
                                // Data that cannot be parsed shows a yellow message and hides the
                                // spinner, and the screen stays where it is.
                                if (getActivity() != null)
                                    ((BasicActivity) getActivity()).displayMessage(R.string.wrong_data_from_server, R.color.yellow_message, Toast.LENGTH_SHORT);
                                progressBar.setVisibility(View.GONE);
                            }
                        } else {
                            // A missing node is treated like an empty field list, so the menu
                            // opens without a field.
                            progressBar.setVisibility(View.GONE);
                            StoreMenuFragment restaurantFragment;
                            try {
                                restaurantFragment = StoreMenuFragment.newInstance(restaurant, null);
                                if (getActivity() != null)
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                                                    R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                            .replace(R.id.drawer_container, restaurantFragment, "restaurantFragment")
                                            .addToBackStack("TAG_MENU_CONTAINER_FRAGMENT").commit();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A cancelled query only hides the spinner, and no navigation happens.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    public final void observePermissions() {
        // Watches the single Boolean at stores_permissions/<storeId>/fields.
        permissionsListener = Constants.dbRef().child("stores_permissions").child(restaurant.getStoreId()).child("fields")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            try {
                                // A value that cannot be read as a Boolean throws and is ignored
                                // by the empty catch below.
                                restaurant.getPermissions().setFields(dataSnapshot.getValue(Boolean.class));

                                // When fields are not allowed, the Menutium flavor pops this
                                // screen off the back stack, and other flavors simulate a tap on
                                // the restaurant drawer item.
                                if (!restaurant.getPermissions().isFields()) {
                                    if (AppUtils.isMenutiumFlavor()) {
                                        if (getActivity() != null)
                                            getActivity().getSupportFragmentManager().popBackStack();
                                    } else {
                                        if (getActivity() != null)
                                            ((BasicActivity) getActivity()).performNavigationClick(R.id.nav_restaurant, false);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Rebuilds the list on each call. Old children are removed first, so the container holds a
     * single new RecyclerView.
     */
    public final void refreshFields() {
        try {
            ((LinearLayout) fieldsContainer).removeAllViews();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Without a context nothing is built, and the spinner shown by onResume stays visible.
        if (getContext() != null) {
            RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setVisibility(View.VISIBLE);
            ((LinearLayout) fieldsContainer).addView(recyclerView);
            RecyclerView.Adapter<FieldAdapter.FieldViewHolder> adapter = new FieldAdapter(getContext(), restaurant);
            // Stable ids are requested before setAdapter, because RecyclerView rejects this change
            // once an adapter has observers.
            adapter.setHasStableIds(true);
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The Restaurant travels in the arguments as a Serializable under the key store, which
     * onViewCreated reads.
     */
    public static StoreFieldsFragment newInstance(Restaurant store) {
        StoreFieldsFragment fragment = new StoreFieldsFragment();
        Bundle bundleItem = new Bundle();
        bundleItem.putSerializable("store", store);
        fragment.setArguments(bundleItem);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning no view skips onViewCreated, leaves fieldsContainer null, and makes onResume
        // pop back. On a fresh instance restaurant is still null here, so this only applies when
        // an instance that already holds a restaurant creates its view again.
        if (AppUtils.isMenutiumFlavor() && restaurant != null && restaurant.getFieldsList().size() <= 1)
            return fieldsContainer = null;
        return fieldsContainer = inflater.inflate(R.layout.fragment_fields, container, false);
    }

    @Override
    public void onDestroyView() {
        // Repeats the removal done in onPause. Any exception, such as when no listener was ever
        // added, is ignored.
        super.onDestroyView();
        try {
            Constants.dbRef().child("stores_fields").child(restaurant.getStoreId()).removeEventListener(fieldsListener);
            Constants.dbRef().child("stores_permissions").child(restaurant.getStoreId()).child("fields").removeEventListener(permissionsListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        // Listeners are removed on pause and added again in onResume, so updates only arrive while
        // the screen is in the foreground.
        super.onPause();
        try {
            Constants.dbRef().child("stores_fields").child(restaurant.getStoreId()).removeEventListener(fieldsListener);
            Constants.dbRef().child("stores_permissions").child(restaurant.getStoreId()).child("fields").removeEventListener(permissionsListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both observers need the restaurant set by onViewCreated. The spinner stays visible until
        // the fields listener or refreshFields hides it.
        if (fieldsContainer != null) {
            progressBar.setVisibility(View.VISIBLE);
            observePermissions();
            observeFields();
        } else {
            try {
                if (AppUtils.isMenutiumFlavor()) {
                    // No view was created for a store with at most one field, so this screen is
                    // left at once.
                    if (restaurant != null && restaurant.getFieldsList().size() <= 1 &&
                            getActivity() != null)
                        getActivity().getSupportFragmentManager().popBackStack();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (fieldsContainer != null) {
            // With missing or empty arguments, restaurant stays null and the title is not changed.
            if (getArguments() != null && !getArguments().isEmpty()) {
                restaurant = (Restaurant) getArguments().getSerializable("store");
                if (getActivity() != null && restaurant != null) {
                    progressBar = ((BasicActivity) getActivity()).progressBar;

                    // The title is taken, in order, from the store list name (Menutium flavor
                    // only), the store information name, and finally the app name.
                    if (AppUtils.isMenutiumFlavor() && restaurant.getStoreList() != null &&
                            restaurant.getStoreList().getName() != null)
                        getActivity().setTitle(restaurant.getStoreList().getName());
                    else if (restaurant.getInformation() != null && !TextUtils.isEmpty(restaurant.getInformation().getName())) {
                        getActivity().setTitle(restaurant.getInformation().getName());
                    } else
                        getActivity().setTitle(getString(R.string.app_name));
                }
            }

            if (AppUtils.isMenutiumFlavor() && getActivity() != null) {
                ((BasicActivity) getActivity()).showBackButton(true);
            }
        }

        // If the launch intent carries product_id, the menu opens at once with no field selected.
        // Otherwise the store_id extra is removed from the activity intent.
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("product_id")) {
            StoreMenuFragment mRestaurantFragment = StoreMenuFragment.newInstance(restaurant, null);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                            R.anim.slide_away_appear, R.anim.slide_away_disappear)
                    .replace(R.id.drawer_container, mRestaurantFragment, "restaurantFragment")
                    .addToBackStack("TAG_MENU_CONTAINER_FRAGMENT").commit();
        } else {
            if (intent != null && intent.getExtras() != null)
                getActivity().getIntent().removeExtra("store_id");
        }
    }
}
