/*
 * Lists the signed-in user's orders from the Realtime Database and routes the user to sign in, to
 * an order's details, or to a place to start ordering. onCreateView chooses between a sign-in
 * redirect, a sign-in prompt and the list layout. onResume registers the fragment as a value
 * listener on the user's orders query, which is built differently per flavor. onDataChange refills
 * the shared orders list, sorts it and attaches a new adapter, and onDestroyView removes the
 * listener from an identically built query. The host activity's shared progress bar is shown while
 * loading and hidden when data arrives, fails or is cancelled.
 */
package app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.adapter.OrderAdapter;

import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;
import app.auth.OrderHistoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Order;
import project.iobird.menutiumandroid.models.Restaurant;

import static project.iobird.menutiumandroid.controls.BasicActivity.mRestaurant;

public class OrderHistoryFragment extends Fragment implements ValueEventListener {
    public RelativeLayout layout;
    public ListView ordersListView;
    public List<Order> orders;
    public OrderAdapter ordersAdapter;
    public ProgressBar progressBar;
    public ValueEventListener ordersListener;
    /**
     * Counts onCreateView calls on this instance. The first unsigned-in creation redirects to
     * sign-in, and later ones show a prompt instead.
     */
    public int createCount = 0;

    private void onSignInClick(View view) {
        AppUtils.loadSignInFragment(getActivity().getSupportFragmentManager());
    }

    private void onOrderClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item comes from whichever adapter is currently attached to the list, which
        // onDataChange replaces on each update.
        Order order = (Order) adapterView.getAdapter().getItem(position);
        openOrderDetail(order, null);
    }

    private void onMakeOrderClick(View view) {
        if (getActivity() != null) {
            // The back stack is cleared first, and the replace below is not added to it, so the
            // new screen becomes the root.
            DrawerActivity.clearBackStack(getActivity().getSupportFragmentManager());

            Fragment fragment;
            // Either flavor opens the store fields screen when the shared mRestaurant exists and
            // permits fields. Otherwise the Menutium flavor lists restaurants, and other flavors
            // open the menu of the default store id.
            if ((AppUtils.isMenutiumFlavor() && mRestaurant != null && mRestaurant.getPermissions().isFields()) ||
                    (!AppUtils.isMenutiumFlavor() && mRestaurant != null && mRestaurant.getPermissions().isFields())) {
                fragment = StoreFieldsFragment.newInstance(mRestaurant);
            } else if (AppUtils.isMenutiumFlavor()) {
                fragment = new RestaurantListFragment();
            } else
                fragment = StoreMenuFragment.newInstance(
                        new Restaurant(getString(R.string.default_store_id)), null);

            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                            R.anim.slide_away_appear, R.anim.slide_away_disappear)
                    .replace(R.id.drawer_container, fragment, null).commit();
        }
    }

    private void showNoInternet() {
        progressBar.setVisibility(View.GONE);
        AppUtils.showToast(getActivity(), R.string.err_no_internet, 1500);
    }

    public final void openOrderDetail(Order order, Bundle savedInstanceState) {
        // Only identifying values are passed, not the Order itself. The transaction is added to
        // the back stack so Back returns to the history.
        OrderDetailsFragment fragment = OrderDetailsFragment.newInstance(order.getStoreId(), order.getOrderId(), order.getStoreName(),
                order.getCurrency(), order.getOrderNumber());
        if (getActivity() != null)
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                            R.anim.slide_away_appear, R.anim.slide_away_disappear)
                    .replace(R.id.drawer_container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        // A cancelled query only hides the spinner, and the list keeps whatever it already showed.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createCount++;

        // The cast assumes the host is a BasicActivity, and the spinner belongs to that activity
        // rather than to this view.
        progressBar = ((BasicActivity) getActivity()).progressBar;
        progressBar.setVisibility(View.GONE);

        if (!FirebaseAuthHelper.isUserSignedIn()) {
            // Example: on the first creation with no user, createCount becomes 1 and sign-in loads
            // with no view returned. If this fragment's view is created again while still signed
            // out, createCount is 2 and the prompt below is shown.
            if (createCount < 2) {
                AppUtils.loadSignInFragment(getActivity().getSupportFragmentManager());
                return null;
            }

            RelativeLayout signInAlert = (RelativeLayout) inflater.inflate(R.layout.not_signed_in, container, false);
            ((TextView) signInAlert.findViewById(R.id.must_sign_in_message)).setText(R.string.sign_in_before_getting_history);
            ((TextView) signInAlert.findViewById(R.id.must_sign_in_message)).setOnClickListener(this::onSignInClick);
            // Tapping the prompt message opens the sign-in screen again.
            return signInAlert;
        }

        layout = (RelativeLayout) inflater.inflate(R.layout.fragment_order_history, container, false);
        if (getActivity() != null)
            getActivity().setTitle(getResources().getString(R.string.drawer_order));

        ordersListView = layout.findViewById(R.id.orders_list_view);

        // The list and adapter are fields, so they survive view recreation and keep their old
        // items until new data arrives.
        if (orders == null)
            orders = new ArrayList<>();
        if (ordersAdapter == null)
            ordersAdapter = new OrderAdapter(getActivity(), orders);

        ordersListView.setAdapter(ordersAdapter);
        return layout;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        try {
            // A null value means the query matched no orders, which leads to the make-order prompt
            // in the else branch.
            if (dataSnapshot.getValue() != null) {
                // Clearing first replaces the old contents instead of appending duplicates.
                // Collections.sort relies on Order's natural ordering.
                orders.clear();
                orders.addAll(OrderHistoryUtils.getUserOrdersHistory(dataSnapshot));
                Collections.sort(orders);
                progressBar.setVisibility(View.GONE);
                if (orders != null && orders.size() > 0) {
                    // This local adapter shadows the ordersAdapter field, so the field keeps the
                    // adapter created in onCreateView.
                    BaseAdapter ordersAdapter = new OrderAdapter(getActivity(), orders);
                    ordersListView.setAdapter(ordersAdapter);
                    // The listener removes itself after the first layout pass, so the spinner is
                    // hidden once, after the new rows are laid out.
                    ordersListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            ordersListView.removeOnLayoutChangeListener(this);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    ordersAdapter.notifyDataSetChanged();
                    ordersListView.setOnItemClickListener(this::onOrderClick);
                }
            } else {
                // With no orders, the make-order block is revealed and its text opens the ordering
                // screen.
                layout.findViewById(R.id.go_make_order).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                layout.findViewById(R.id.make_order_text).setOnClickListener(this::onMakeOrderClick);
            }
            // The spinner is hidden on every path through the try, whether or not orders were
            // found.
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            // Parsing or view errors are recorded rather than thrown, and the spinner is still
            // hidden.
            FirebaseCrashlytics.getInstance().recordException(e);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        if (ordersListener != null)
            try {
                // the listener must be removed from the same query it was added to in onResume
                if (AppUtils.isMenutiumFlavor())
                    Constants.dbRef().child(String.format("users_orders/%s", FirebaseAuthHelper.getCurrentUser().getUid()))
                            .orderByChild("created_at").limitToLast(30).removeEventListener(ordersListener);
                else
                    Constants.dbRef().child(String.format("users_orders/%s", FirebaseAuthHelper.getCurrentUser().getUid()))
                            .orderByChild("store_id").equalTo(getString(R.string.default_store_id)).removeEventListener(ordersListener);
                // Clearing the reference lets the next onResume register again, because onResume
                // returns early while a listener is set.
                ordersListener = null;
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                // If removal throws, ordersListener stays set, so later resumes of this instance
                // will not register again.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Already listening since an earlier resume: one listener at a time.
        if (ordersListener != null) return;
        // Both a signed-in user and a data connection are required. Otherwise no listener is added
        // and a no-internet toast appears shortly after.
        if (FirebaseAuthHelper.isUserSignedIn() && FirebaseAuthHelper.isDataConnected(getActivity())) {
            progressBar.setVisibility(View.VISIBLE);
            // addValueEventListener returns the listener it was given, here this fragment. The
            // Menutium flavor takes the 30 most recent orders by created_at, and other flavors
            // take only orders whose store_id equals the default store id.
            ordersListener = AppUtils.isMenutiumFlavor() ?
                    Constants.dbRef().child(String.format("users_orders/%s", FirebaseAuthHelper.getCurrentUser().getUid()))
                            .orderByChild("created_at").limitToLast(30).addValueEventListener(this)
                    : Constants.dbRef().child(String.format("users_orders/%s", FirebaseAuthHelper.getCurrentUser().getUid()))
                    .orderByChild("store_id").equalTo(getString(R.string.default_store_id)).addValueEventListener(this);
        } else {
            // The Handler posts to the current thread's looper, so the toast and spinner change
            // run on the UI thread 500 ms later.
            new Handler().postDelayed(this::showNoInternet, 500);
        }

        try {
            // Removes the launch marker from the activity intent. Failures, for example a missing
            // activity, are ignored.
            getActivity().getIntent().removeExtra("FRAGMENT_LAUNCHED");
        } catch (Exception ignored) {
        }
    }
}
