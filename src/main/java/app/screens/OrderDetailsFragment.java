/*
 * Shows one order to its customer and keeps the screen in step with the order's Firestore
 * document. onViewCreated reads the arguments and wires the buttons, and onResume calls
 * listenToOrder. Each snapshot replaces the shared order field, and the first snapshot also builds
 * the item list and prices. A status change redraws the step timeline, and "picked" sets up the
 * tracking map, which fills store, client and driver markers from Realtime Database reads. The
 * support button runs requestDiscussion, which may go through startDiscussion and the admin and
 * delivery-partner lookup listeners to createDiscussion and openChat. The cancel button runs a
 * Firestore transaction.
 */
package app.screens;

import androidx.core.content.ContextCompat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.imaging.GlideApp;
import com.bumptech.glide.request.RequestOptions;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CartAdapter;
import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseAuthHelper;
import app.data.GeoLocation;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;
import cn.iwgang.countdownview.CountdownView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.ChatFragment;
import project.iobird.menutiumandroid.MyApplication;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Coordinate;
import project.iobird.menutiumandroid.models.CustomMapView;
import project.iobird.menutiumandroid.models.DeliveryAgent;
import project.iobird.menutiumandroid.models.Discussion;
import project.iobird.menutiumandroid.models.DiscussionMember;
import project.iobird.menutiumandroid.models.FireStoreOrder;
import project.iobird.menutiumandroid.models.OrderItem;
import project.iobird.menutiumandroid.models.WrapContentLinearLayoutManager;

/**
 * Implements OnMapReadyCallback because setupMap passes this fragment to getMapAsync, so the map's
 * later readiness arrives in onMapReady.
 */
public class OrderDetailsFragment extends Fragment implements OnMapReadyCallback {


    /**
     * Assigned in onViewCreated and used for the "orders" document listener, the cancel
     * transaction and the "Discussions" collection, so none of those may run before the view is
     * created.
     */
    public FirebaseFirestore firestore;
    /**
     * storeId, orderId, storeName and currency are taken from the arguments only while still null,
     * so values set earlier survive a later view re-creation.
     */
    public String storeId;
    public String orderId;
    public int orderNumber;
    public String storeName;
    /**
     * Replaced by every snapshot in listenToOrder and null until the first one arrives; most
     * methods below dereference it without a check, so they must run after a snapshot.
     */
    public FireStoreOrder order;
    public TextView cancelButton;
    public String currency;
    public ScrollView scrollView;
    public TextView supportButton;
    /**
     * Handle for the order snapshot listener; listenToOrder removes the old one before registering
     * again, and onDestroyView and onDestroy remove it and set it to null.
     */
    public ListenerRegistration orderRegistration;
    public TextView trackOrderButton;
    public View rootView;
    /**
     * Becomes true on the first setStateText or setStateTextAndImage call; the "received" case
     * resets the timeline only once it has been drawn before.
     */
    public boolean statesUpdated;
    public MenuItem detailsMenuItem;
    public MenuItem trackMenuItem;
    public CustomMapView mapView;
    public GoogleMap googleMap;
    /**
     * True while the first event after listenToOrder is handled, which gates the one-time
     * item-list and price setup.
     */
    public boolean firstLoad;
    /**
     * Parsed from the order's "lat,lng" user coordinates in onMapReady or setupMap, and read by
     * loadStoreLocation for the client marker.
     */
    public Coordinate clientCoordinate;
    public Marker clientMarker;
    public Marker storeMarker;
    public Marker driverMarker;
    public ProgressBar progressBar;
    /**
     * Kept from onViewCreated because setupMap runs later, from the snapshot callback, and passes
     * it to mapView.onCreate.
     */
    public Bundle savedState;
    /**
     * The listener returned by addValueEventListener. Null means a new one must be built; onPause
     * and onDestroyView detach it and set it back to null.
     */
    public ValueEventListener driverLocationListener;
    /**
     * The activity's app-bar timer; updateCancelButton hides and stops it, and the cancel click
     * refuses to cancel while it is visible.
     */
    public CountdownView countdownView;
    /**
     * Makes showRatingDialog show the dialog at most once per fragment instance, even when status
     * snapshots repeat.
     */
    public boolean ratingDialogShown = false;
    /**
     * Keeps 90 until loadDeliveryTime finds a value under stores_profiles/<storeId>/delivery_time.
     */
    public int deliveryTime = 90;

    /**
     * The bundle keys written here, including "store name" with a space and "order_number", must
     * match the keys onViewCreated reads back.
     */
    public static OrderDetailsFragment newInstance(String storeId, String orderId, String storeName, String currency, int orderNumber) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putString("storeId", storeId);
        args.putString("orderId", orderId);
        args.putString("store name", storeName);
        args.putString("currency", currency);
        args.putInt("order_number", orderNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns Void so that it can be passed as a Callable<Void> to createAlertDialog; the replace
     * is added to the back stack, so Back returns to this screen.
     */
    private Void openReviewScreen() {
        ReviewFragment reviewFragment = ReviewFragment.newInstance(order, Constants.ReviewType.ORDER_REVIEW, null);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                .replace(R.id.drawer_container, reviewFragment)
                .addToBackStack(null)
                .commit();
        return null;
    }

    /**
     * Uses 100 pixels of padding around the bounds; newLatLngBounds can throw if the map has no
     * size yet, and that exception is recorded rather than raised.
     */
    private void animateToBounds(LatLngBounds bounds) {
        try {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
    }
    /**
     * Asks only when an activity is attached, the dialog has not been shown, and the rating is
     * null or at most -1; a rating of 4, for example, skips the dialog.
     */
    public final void showRatingDialog() {
        if (getActivity() != null && !ratingDialogShown && (order.getOrderRating() == null || order.getOrderRating() <= -1)) {
            AppUtils.createAlertDialog(getActivity(),
                    getString(R.string.ask_user_to_rate_order_title),
                    getString(R.string.ask_user_to_rate_order_desc),
                    getString(R.string.ef_ok),
                    getString(R.string.cancel_call),
                    R.layout.custom_dialog_layout,
                    this::openReviewScreen,
                    null);
            // Set right after the dialog is created, so later snapshots with status "validated" or
            // "delivered" do not show it again.
            ratingDialogShown = true;
        }
    }

    /**
     * Includes only the markers that exist. When none does, LatLngBounds.Builder.build throws
     * IllegalStateException, and the empty catch ignores it, so the camera stays where it is.
     */
    public final void fitMapBounds() {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (clientMarker != null && clientMarker.getPosition() != null) builder.include(clientMarker.getPosition());
            if (storeMarker != null && storeMarker.getPosition() != null) builder.include(storeMarker.getPosition());
            if (driverMarker != null && driverMarker.getPosition() != null) builder.include(driverMarker.getPosition());
            LatLngBounds bounds = builder.build();
            // The bounds are computed now, but the animation runs 300 ms later on this thread's
            // looper, so a marker moved in between is not included.
            new Handler().postDelayed(() -> animateToBounds(bounds), 300);
        } catch (Exception e) {}
    }

    /**
     * A single read of stores_locations/<storeId>; called from onMapReady and from setupMap's
     * later branch, both of which run only when googleMap has been assigned.
     */
    public final void loadStoreLocation() {
        Constants
                .dbRef()
                .child("stores_locations")
                .child(storeId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The client marker is added inside this check as well, so a missing store
                        // location leaves the map without either marker.
                        if (dataSnapshot.getValue() != null) {
                            GeoLocation location = dataSnapshot.getValue(GeoLocation.class);
                            if (location != null) {
                                LatLng storeLocation = new LatLng(location.getLatitude(), location.getLongitude());
                                // The store marker gets a title only when a store name came from
                                // the arguments; otherwise it has an icon and no title.
                                if (storeName != null) {
                                    storeMarker = googleMap.addMarker(new MarkerOptions()
                                            .position(storeLocation)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_no_active)).title(storeName));
                                } else {
                                    storeMarker = googleMap.addMarker(new MarkerOptions()
                                            .position(storeLocation)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_no_active)));
                                }
                            }
                            // clientCoordinate is null if the coordinate parsing never ran, so a
                            // failure to add the client marker is recorded rather than allowed to
                            // stop the callback.
                            try {
                                clientMarker = googleMap.addMarker(new MarkerOptions()
                                        .position(clientCoordinate.toLatLng())
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_client))
                                        .title(getString(R.string.you_are_here)));
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            // The map is refitted only while the tracking scroll view is shown.
                            if (scrollView.getVisibility() == View.VISIBLE) fitMapBounds();
                        }
                    }

                    // A failed read is ignored, which leaves the map without store and client
                    // markers.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Collects the member ids in the same order as the members, then writes the Discussion to
     * Discussions/<orderId> with set, so each order maps to a single document and a second call
     * overwrites it.
     */
    public final void createDiscussion(List<DiscussionMember> users, boolean canOnlyRead) {
        List<String> membersIds = new ArrayList<>();
        for (DiscussionMember u : users) {
            membersIds.add(u.getId());
        }
        // The discussion is final so the completion callback can pass the same object to openChat.
        final Discussion discussion = new Discussion(orderId, membersIds, users);
        firestore
                .collection("Discussions")
                .document(orderId)
                .set(discussion)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // On success the chat opens read-only when canOnlyRead is true; any
                        // failure goes to showDiscussionError, which re-enables the support
                        // button.
                        if (task.isSuccessful()) {
                            openChat(discussion, canOnlyRead);
                        } else {
                            showDiscussionError();
                        }
                    }
                });
    }

    /**
     * Also assigns scrollView, so scrollView stays null until the first snapshot with a non-empty
     * order type; setupMap, fitMapBounds and the track button all depend on it.
     */
    public final void setupOrderType(FireStoreOrder order) {
        scrollView = rootView.findViewById(R.id.scrollview_layout);
        loadDeliveryTime();
        // The caller checks for an empty type first; any type other than "delivery" hides the two
        // delivery steps and the line joining them.
        if (!order.getOrderType().equals("delivery")) {
            rootView.findViewById(R.id.vertical_line).setVisibility(View.GONE);
            rootView.findViewById(R.id.state_4).setVisibility(View.GONE);
            rootView.findViewById(R.id.state_5).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the cancel reason is empty; otherwise it shows the state_16 block, whose
     * title comes from AppUtils.getOrderCancelReasonMessage.
     */
    public final void showCancelReason() {
        if (!TextUtils.isEmpty(order.getCancelReason())) {
            LinearLayout state16Layout = rootView.findViewById(R.id.state_16);
            state16Layout.setVisibility(View.VISIBLE);
            TextView title16= rootView.findViewById(R.id.canceling_order_title16);
            TextView details16 = rootView.findViewById(R.id.canceling_order_details16);
            title16.setText(AppUtils.getOrderCancelReasonMessage(getContext(), order.getCancelReason()));
            if (!TextUtils.isEmpty(order.getCancelDetails())) {
                // A canceled_by map that holds "store_id" credits the store by name, and any other
                // map credits the delivery service; both use the same format string, filled with
                // the cancel details.
                if (order.getCanceledBy().containsKey("store_id")) {
                    details16.setText(getString(R.string.canceled_order_store_wrote, order.getStoreName(), order.getCancelDetails()));
                    details16.setVisibility(View.VISIBLE);
                } else {
                    details16.setText(getString(R.string.canceled_order_store_wrote, getString(R.string.the_delivery_service), order.getCancelDetails()));
                    details16.setVisibility(View.VISIBLE);
                }
            } else {
                // With no cancel details, only the reason title stays visible.
                details16.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works back from the total to the products price. For example, a total of 25 with a discount
     * of 5, loyalty of 2 and a delivery fee of 3 gives a products price of 25 + 5 + 2 - 3 = 29.
     */
    public final void showPrices(FireStoreOrder order) {
        try {
            // The breakdown is built for delivery orders, for a non-zero loyalty payment or for
            // any non-null discount; any other order shows only the final total.
            if (order.getOrderType().equals("delivery") || order.getPaidWithLoyalty() != 0.0 || order.getTotalDiscount() != null) {
                double productsPrice = order.getTotalPrice();
                if (order.getTotalDiscount() != null && order.getTotalDiscount() > 0) {
                    rootView.findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
                    TextView discountView = rootView.findViewById(R.id.discount_value_view);
                    // The discount and the loyalty payment are shown as negative amounts, while
                    // the delivery fee is shown as positive.
                    discountView.setText(AppUtils.displayPrice(order.getTotalDiscount() * -1, true, order.getCountryID()));
                    productsPrice += order.getTotalDiscount();
                    // The products-price row becomes visible only when at least one adjustment
                    // applied, even though its text is set in every case of this branch.
                    rootView.findViewById(R.id.products_price_layout).setVisibility(View.VISIBLE);

                }
                if (order.getPaidWithLoyalty() > 0.0) {
                    rootView.findViewById(R.id.paid_with_loyalty_layout).setVisibility(View.VISIBLE);
                    TextView paidWithLoyaltyView = rootView.findViewById(R.id.paid_with_loyalty_view);
                    paidWithLoyaltyView.setText(AppUtils.displayPrice(order.getPaidWithLoyalty() * -1, true, order.getCountryID()));
                    productsPrice += order.getPaidWithLoyalty();
                    rootView.findViewById(R.id.products_price_layout).setVisibility(View.VISIBLE);
                }
                if (order.getDeliveryFee() != null && order.getDeliveryFee() > 0.0) {
                    rootView.findViewById(R.id.delivery_fee_layout).setVisibility(View.VISIBLE);
                    TextView deliveryFeeView = rootView.findViewById(R.id.delivery_fee_view);
                    deliveryFeeView.setText(AppUtils.displayPrice(order.getDeliveryFee(), true, order.getCountryID()));
                    productsPrice -= order.getDeliveryFee();
                    rootView.findViewById(R.id.products_price_layout).setVisibility(View.VISIBLE);
                }
                TextView productsPriceView = rootView.findViewById(R.id.products_price_view);
                productsPriceView.setText(AppUtils.displayPrice(productsPrice, true, order.getCountryID()));
                TextView totalView = rootView.findViewById(R.id.order_final_price);
                totalView.setText(AppUtils.displayPrice(order.getTotalPrice(), true, order.getCountryID()));
            } else {
                TextView totalView = rootView.findViewById(R.id.order_final_price);
                totalView.setText(AppUtils.displayPrice(order.getTotalPrice(), true, order.getCountryID()));
            }
        } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
    }

    /**
     * A single read of delivery_agents_profiles/<agentId>; the caller must first make sure the
     * agent id is not empty, because it is used as a child path.
     */
    public final void loadDeliveryAgentProfile() {
        Constants
                .dbRef()
                .child("delivery_agents_profiles")
                .child(order.getDeliveryAgentId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            final DeliveryAgent deliveryAgent = dataSnapshot.getValue(DeliveryAgent.class);
                            if (deliveryAgent != null) {
                                // The read may finish after the fragment has left its activity;
                                // without this check requireContext would throw.
                                if (isAdded()) {
                                    if (deliveryAgent.getImage() != null && !TextUtils.isEmpty(deliveryAgent.getImage().getUrl())) {
                                        // Loads only when the image has a non-empty URL, with a
                                        // placeholder shown during loading and on error and a 1000
                                        // ms cross-fade.
                                        GlideApp.with(requireContext()).load(deliveryAgent.getImage().getUrl())
                                                .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH).centerCrop()
                                                        .placeholder(R.drawable.profile_photo_placeholder).error(R.drawable.profile_photo_placeholder))
                                                .transition(DrawableTransitionOptions.withCrossFade(1000))
                                                .into((ShapedImageView) rootView.findViewById(R.id.driver_photo));
                                    }
                                    if (!TextUtils.isEmpty(deliveryAgent.getName())) {
                                        ((TextView) rootView.findViewById(R.id.driver_name)).setText(deliveryAgent.getName());
                                        // The driver marker comes from the separate location
                                        // listener and may not exist yet; in that case it keeps
                                        // the empty title it is created with.
                                        if (driverMarker != null) driverMarker.setTitle(deliveryAgent.getName());
                                    }
                                    // The click listener captures this DeliveryAgent, so the call
                                    // dialog uses the phone number from this read.
                                    rootView.findViewById(R.id.driver_call).setOnClickListener(new DebouncedClickListener() {
                                        @Override public void onSingleClick() {
                                            AppUtils.createPhoneCallDialog(getActivity(), deliveryAgent.getPhone(), null);
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Reads delivery_agents_params/<agentId>/vehicle once and uses the integer as an index into
     * the vehicles string array; a value of 1, for example, shows the array's second entry.
     */
    public final void loadDeliveryVehicle() {
        Constants
                .dbRef()
                .child("delivery_agents_params")
                .child(order.getDeliveryAgentId())
                .child("vehicle")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            try {
                                // A null value fails on unboxing, and an index outside the array
                                // throws; both are caught and recorded, and the vehicle text is
                                // left unchanged.
                                int vehicleType = dataSnapshot.getValue(Integer.class);
                                String[] vehicles = getResources().getStringArray(R.array.vehicles);
                                ((TextView) rootView.findViewById(R.id.driver_vehicle)).setText(vehicles[vehicleType]);
                            } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Shows the progress bar, then reads Discussions/<orderId>. An existing discussion opens,
     * read-only after 24 hours; a missing one is created through startDiscussion unless the window
     * has closed.
     */
    public final void requestDiscussion() {
        progressBar.setVisibility(View.VISIBLE);
        firestore
                .collection("Discussions")
                .document(orderId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            // Subtracting the stored server offset from the device clock estimates
                            // server time. An order created at hour 0 and checked at hour 25 gives
                            // 25 hours, which is at least a day, so the conversation counts as
                            // closed.
                            long timeDifference = new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer).getTime() - order.getCreatedAt().getTime();
                            // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds; the cast makes the
                            // multiplication long arithmetic.
                            long oneDay = (long) 24 * 60 * 60 * 1000;
                            boolean conversationClosed = timeDifference >= oneDay; // Conversation closed after 24h of duration
                            if (task.getResult() != null && task.getResult().exists()) {
                                Discussion discussion = task.getResult().toObject(Discussion.class);
                                openChat(discussion, conversationClosed);
                            } else {
                                // With no discussion and the window closed, only an information
                                // dialog is shown and the button and spinner are reset; otherwise
                                // startDiscussion runs with false, since conversationClosed is
                                // false on that path.
                                if (conversationClosed) {
                                    try {
                                        AppUtils.createInformationDialog(getContext(), R.string.discussion_closed_title, R.string.discussion_with_support_closed, android.R.string.ok, false, null);
                                    } catch (Exception e) {}
                                    supportButton.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);
                                } else startDiscussion(conversationClosed);
                            }
                        } else {
                            // A failed read re-enables the support button, shows the error message
                            // and hides the spinner.
                            showDiscussionError();
                        }
                    }
                });
    }

    /**
     * Removes any earlier registration first, so repeated calls from onResume do not stack
     * listeners; every registration starts again with firstLoad true and repeats the first-load
     * setup.
     */
    public final void listenToOrder() {
        try {
            if (orderRegistration != null) try {
                orderRegistration.remove();
            } catch (Exception e) { e.printStackTrace(); }
            // Set before registering, because Firestore can deliver the first event right away.
            firstLoad = true;
            orderRegistration = firestore.collection("orders").document(orderId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(final DocumentSnapshot snapshot, FirebaseFirestoreException ex) {
                    // Ensure we always remove the loading spinner
                    try {
                        // The spinner is hidden on every event, including errors and missing
                        // documents, so it cannot stay on screen.
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) { /* ignore */ }
                    // A null or missing snapshot leaves order unchanged, but the handler still
                    // clears firstLoad at its end.
                    if (snapshot != null && snapshot.exists()) {
                        String previousState = null;
                        // Captured before order is replaced, so the comparison below can tell
                        // whether the status actually changed.
                        if (order != null && order.getStatus() != null) previousState = order.getStatus();

                        order = snapshot.toObject(FireStoreOrder.class);
                        if (order != null && order.getStatus() != null) {
                            try {
                                // Runs once per registration: the type-dependent views, a price
                                // fill-in for items whose price is null or at most -1, the item
                                // list, and the price breakdown.
                                if (firstLoad) {
                                    if (!TextUtils.isEmpty(order.getOrderType())) setupOrderType(order);
                                    for (OrderItem meal : order.extractMealsList()) {
                                        if (meal.getItemPrice() == null || meal.getItemPrice() <= -1) meal.calculateItemPrice();
                                    }
                                    RecyclerView recyclerView = rootView.findViewById(R.id.products_recyclerView);
                                    recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                                    // Added inside the first-load block, so each registration adds
                                    // another divider decoration to the same RecyclerView.
                                    recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), RecyclerView.VERTICAL));
                                    recyclerView.setAdapter(new CartAdapter(getContext(), order.extractMealsList(), "checking"));
                                    showPrices(order);
                                }
                                // Snapshots that change other fields, but not the status, leave
                                // the timeline untouched.
                                if (firstLoad || !order.getStatus().equals(previousState)) {
                                    // Hidden on each redraw; only the "canceled" case shows it
                                    // again, through showCancelReason.
                                    rootView.findViewById(R.id.state_16).setVisibility(View.GONE);
                                    // A status that matches none of the cases leaves the timeline
                                    // as it was, with the state_16 block hidden.
                                    switch (order.getStatus()) {
                                        // Only this status enables cancelling. The steps are reset
                                        // to off only if they were drawn before, because the
                                        // layout already starts in that state.
                                        case "received":
                                            updateCancelButton(true, false);
                                            if (statesUpdated) {
                                                setStateText(R.id.state_1, R.string.order_accepted, R.drawable.state_off);
                                                setStateText(R.id.state_2, R.string.order_preparing, R.drawable.state_off);
                                                setStateText(R.id.state_3, R.string.order_prepared, R.drawable.state_off);
                                                setStateTextAndImage(R.id.order_delivery_text, R.string.order_on_the_way, R.id.order_delivery_img, R.drawable.state_off);
                                                setStateTextAndImage(R.id.order_delivered_text, R.string.order_arrived, R.id.order_delivered_img, R.drawable.state_off);
                                                if (rootView.findViewById(R.id.delivery_map_layout).getVisibility() == View.VISIBLE) {
                                                    rootView.findViewById(R.id.delivery_map_layout).setVisibility(View.GONE);
                                                }
                                            }
                                            break;
                                        case "validated":
                                            // The missing timestamp is filled in on the local
                                            // object with server-adjusted time and is not written
                                            // back to Firestore.
                                            if (order != null && order.getValidatedAt() == null) order.setValidatedAt(new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
                                            updateCancelButton(false, true);
                                            setStateText(R.id.state_1, R.string.order_accepted, R.drawable.state_ok);
                                            setStateText(R.id.state_2, R.string.order_preparing, R.drawable.state_ok);
                                            // A delivery order shows "prepared" as pending,
                                            // waiting for pickup, while other order types show it
                                            // as done.
                                            setStateText(R.id.state_3, R.string.order_prepared, order.getOrderType().equals("delivery") ? R.drawable.state_pending : R.drawable.state_ok);
                                            setStateTextAndImage(R.id.order_delivery_text, R.string.order_on_the_way, R.id.order_delivery_img, R.drawable.state_off);
                                            setStateTextAndImage(R.id.order_delivered_text, R.string.order_arrived, R.id.order_delivered_img, R.drawable.state_off);
                                            if (rootView.findViewById(R.id.delivery_map_layout).getVisibility() == View.VISIBLE) {
                                                rootView.findViewById(R.id.delivery_map_layout).setVisibility(View.GONE);
                                            }
                                            // Orders that are not delivered count as finished once
                                            // validated, so they ask for a rating here; delivery
                                            // orders ask in "delivered".
                                            if (!TextUtils.isEmpty(order.getOrderType()) && !order.getOrderType().equals("delivery")) {
                                                showRatingDialog();
                                            }
                                            break;
                                        // The accepted step shows done and the preparing step
                                        // pending; the map is hidden if it was open.
                                        case "in_progress":
                                            if (order != null && order.getInProgressAt() == null) order.setInProgressAt(new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
                                            updateCancelButton(false, true);
                                            setStateText(R.id.state_1, R.string.order_accepted, R.drawable.state_ok);
                                            setStateText(R.id.state_2, R.string.order_preparing, R.drawable.state_pending);
                                            setStateText(R.id.state_3, R.string.order_prepared, R.drawable.state_off);
                                            setStateTextAndImage(R.id.order_delivery_text, R.string.order_on_the_way, R.id.order_delivery_img, R.drawable.state_off);
                                            setStateTextAndImage(R.id.order_delivered_text, R.string.order_arrived, R.id.order_delivered_img, R.drawable.state_off);
                                            if (rootView.findViewById(R.id.delivery_map_layout).getVisibility() == View.VISIBLE) {
                                                rootView.findViewById(R.id.delivery_map_layout).setVisibility(View.GONE);
                                            }
                                            break;
                                        // The first step shows as rejected with the cancel icon,
                                        // and the reason block appears through showCancelReason.
                                        case "canceled":
                                            if (order != null && order.getCanceledAt() == null) order.setCanceledAt(new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
                                            updateCancelButton(false, false);
                                            setStateText(R.id.state_1, R.string.order_rejected, R.drawable.state_cancel);
                                            setStateText(R.id.state_2, R.string.order_preparing, R.drawable.state_off);
                                            setStateText(R.id.state_3, R.string.order_prepared, R.drawable.state_off);
                                            setStateTextAndImage(R.id.order_delivery_text, R.string.order_on_the_way, R.id.order_delivery_img, R.drawable.state_off);
                                            setStateTextAndImage(R.id.order_delivered_text, R.string.order_arrived, R.id.order_delivered_img, R.drawable.state_off);
                                            if (rootView.findViewById(R.id.delivery_map_layout).getVisibility() == View.VISIBLE) {
                                                rootView.findViewById(R.id.delivery_map_layout).setVisibility(View.GONE);
                                            }
                                            showCancelReason();
                                            break;
                                        // The only status that shows the map; earlier steps show
                                        // done and "on the way" shows pending.
                                        case "picked":
                                            if (order != null && order.getPickedAt() == null) order.setPickedAt(new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
                                            updateCancelButton(false, false);
                                            // The first call creates the map, and onMapReady then
                                            // places the markers; later calls reload the markers
                                            // only while the tracking view is visible.
                                            setupMap(savedState);
                                            rootView.findViewById(R.id.delivery_map_layout).setVisibility(View.VISIBLE);
                                            setStateText(R.id.state_1, R.string.order_accepted, R.drawable.state_ok);
                                            setStateText(R.id.state_2, R.string.order_preparing, R.drawable.state_ok);
                                            setStateText(R.id.state_3, R.string.order_prepared, R.drawable.state_ok);
                                            setStateTextAndImage(R.id.order_delivery_text, R.string.order_on_the_way, R.id.order_delivery_img, R.drawable.state_pending);
                                            setStateTextAndImage(R.id.order_delivered_text, R.string.order_arrived, R.id.order_delivered_img, R.drawable.state_off);
                                            // Posted so that the scroll runs after the layout has
                                            // placed state_4 and its bottom value is final.
                                            scrollView.post(this::scrollToStateFour);
                                            // Re-attaches only an existing listener object. When
                                            // it is null, onMapReady or onResume creates one once
                                            // googleMap exists, since the handler uses googleMap.
                                            if (driverLocationListener != null && !TextUtils.isEmpty(order.getDeliveryAgentId()))
                                                listenDriverLocation();
                                            break;
                                        // Every step shows done, the map is hidden, and the rating
                                        // dialog is offered.
                                        case "delivered":
                                            if (order != null && order.getDeliveredAt() == null) order.setDeliveredAt(new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
                                            updateCancelButton(false, false);
                                            setStateText(R.id.state_1, R.string.order_accepted, R.drawable.state_ok);
                                            setStateText(R.id.state_2, R.string.order_preparing, R.drawable.state_ok);
                                            setStateText(R.id.state_3, R.string.order_prepared, R.drawable.state_ok);
                                            setStateTextAndImage(R.id.order_delivery_text, R.string.order_on_the_way, R.id.order_delivery_img, R.drawable.state_ok);
                                            setStateTextAndImage(R.id.order_delivered_text, R.string.order_arrived, R.id.order_delivered_img, R.drawable.state_ok);
                                            if (rootView.findViewById(R.id.delivery_map_layout).getVisibility() == View.VISIBLE) {
                                                rootView.findViewById(R.id.delivery_map_layout).setVisibility(View.GONE);
                                            }
                                            showRatingDialog();
                                            break;
                                        // The same as delivered, except that the last step reads
                                        // "returned" with the cancel icon.
                                        case "returned":
                                            if (order != null && order.getReturnedAt() == null) order.setReturnedAt(new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
                                            updateCancelButton(false, false);
                                            setStateText(R.id.state_1, R.string.order_accepted, R.drawable.state_ok);
                                            setStateText(R.id.state_2, R.string.order_preparing, R.drawable.state_ok);
                                            setStateText(R.id.state_3, R.string.order_prepared, R.drawable.state_ok);
                                            setStateTextAndImage(R.id.order_delivery_text, R.string.order_on_the_way, R.id.order_delivery_img, R.drawable.state_ok);
                                            setStateTextAndImage(R.id.order_delivered_text, R.string.order_returned, R.id.order_delivered_img, R.drawable.state_cancel);
                                            if (rootView.findViewById(R.id.delivery_map_layout).getVisibility() == View.VISIBLE) {
                                                rootView.findViewById(R.id.delivery_map_layout).setVisibility(View.GONE);
                                            }
                                            break;
                                    }
                                }
                            } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e);}
                        }

                    }
                    // Runs at the end of each handled event, so the first-load block runs at most
                    // once per registration.
                    firstLoad = false;
                }
                // Scrolls the scroll view so that the bottom of state_4, the "on the way" step,
                // comes into view.
                private void scrollToStateFour() {
                    scrollView.smoothScrollTo(0, rootView.findViewById(R.id.state_4).getBottom());
                }
            });
        } catch (Exception e) {FirebaseCrashlytics.getInstance().recordException(e);}
    }

    /**
     * Starts from setupOrderType on the first snapshot and overwrites deliveryTime only when a
     * value exists.
     */
    public final void loadDeliveryTime() {
        Constants
                .dbRef()
                .child("stores_profiles")
                .child(storeId)
                .child("delivery_time")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            if (dataSnapshot.getValue() != null) {
                                // Null has already been ruled out; a value that cannot convert to
                                // Integer throws, and the exception is caught and recorded.
                                deliveryTime = dataSnapshot.getValue(Integer.class);
                            }
                        } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Re-enables the support button whether or not the chat opens, and replaces the current screen
     * through the back stack only while an activity is attached.
     */
    public final void openChat(Discussion discussion, boolean canOnlyRead) {
        if (supportButton != null) supportButton.setEnabled(true);
        if (getActivity() != null) {
            ChatFragment chatFragment = ChatFragment.newInstance(discussion, canOnlyRead);

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                    .replace(R.id.drawer_container, chatFragment)
                    .addToBackStack(null)
                    .commit();
        }
        // Every discussion path ends here or in showDiscussionError, and both hide the spinner
        // that requestDiscussion showed.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /**
     * The first call, while mapView is still null, creates the map; onMapReady then loads the
     * markers. Later calls skip creation and load the markers directly, but only while the
     * tracking scroll view is visible.
     */
    public final void setupMap(Bundle savedInstanceState) {
        if (mapView == null) {
            mapView = rootView.findViewById(R.id.tracking_mapView);
            // Receives scrollView, which setupOrderType assigns, so the map depends on the first
            // snapshot having a non-empty order type.
            mapView.setViewParent(scrollView);
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
            try {
                ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                // The height is 0.7 times the first value of the pair; a first value of 400, for
                // example, gives a height of 280.
                layoutParams.height = (int) (Constants.widthAndHeightInDp(getContext()).first * 0.7f);
                mapView.setLayoutParams(layoutParams);
            } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
        } else if (scrollView.getVisibility() == View.VISIBLE) {
            // The same work as onMapReady, minus the map setup, for a map that already exists.
            rootView.findViewById(R.id.delivery_map_layout).setVisibility(View.VISIBLE);
            // The coordinates are stored as "lat,lng"; "12.5,-3.25" becomes latitude 12.5 and
            // longitude -3.25, and a string without a comma throws.
            String[] coordinates = order.getUserCoordinates().split(",");
            clientCoordinate = new Coordinate(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
            loadStoreLocation();
            if (!TextUtils.isEmpty(order.getDeliveryAgentId())) {
                listenDriverLocation();
                loadDeliveryAgentProfile();
                loadDeliveryVehicle();
            }
            fitMapBounds();
        }
    }

    /**
     * Creates the Realtime Database listener when none exists and keeps the returned object;
     * otherwise it attaches the kept object again. Each update moves or creates the driver marker
     * and refits the map.
     */
    public final void listenDriverLocation() {
        if (driverLocationListener == null) {
            driverLocationListener = Constants
                    .dbRef()
                    .child("delivery_agents_locations")
                    .child(order.getDeliveryAgentId())
                    .child("coordinates")
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                // The coordinates node is read with toString, so it must hold a
                                // "lat,lng" string to parse.
                                String driverCoordinates = dataSnapshot.getValue().toString();
                                if (!TextUtils.isEmpty(driverCoordinates)) {
                                    String[] coordinates = driverCoordinates.split(",");
                                    LatLng driverLocation = new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                                    // The first update creates the marker with an empty title,
                                    // which loadDeliveryAgentProfile replaces with the driver's
                                    // name; later updates only move it.
                                    if (driverMarker == null) {
                                        driverMarker = googleMap.addMarker(new MarkerOptions()
                                                .position(driverLocation)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_driver)).title(""));
                                    } else driverMarker.setPosition(driverLocation);
                                    // The map is refitted on each position update while the
                                    // tracking view is visible.
                                    if (scrollView.getVisibility() == View.VISIBLE) fitMapBounds();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
        } else {
            // Attaches the same listener object after onPause has detached it from this path.
            Constants
                    .dbRef()
                    .child("delivery_agents_locations")
                    .child(order.getDeliveryAgentId())
                    .child("coordinates")
                    .addValueEventListener(driverLocationListener);
        }
    }

    /**
     * Starts the members with the customer and the app's admin account, then chains
     * AdminLookupListener and, when a delivery partner id exists, DeliveryPartnerLookupListener,
     * which ends in createDiscussion; canOnlyRead travels with them as their closed flag.
     */
    public final void startDiscussion(boolean canOnlyRead) {
        final List<DiscussionMember> members = new ArrayList<>();
        String storeId = order.getStoreId();
        String partnerId = order.getDeliveryPartnerId();
        String partnerName = order.getDeliveryPartnerName();
        String currentUserId = FirebaseAuth.getInstance().getUid();
        String currentUserName = order.getUserName();
        // FirebaseAuthHelper.getCurrentUser is dereferenced, so this path needs a signed-in user.
        String currentUserPhoto = FirebaseAuthHelper.getCurrentUser().getPhotoUrl() == null ? null : FirebaseAuthHelper.getCurrentUser().getPhotoUrl().toString();
        // The profile's photo URL is used first; the auth account's photo URL is used only when
        // the profile has no photo.
        members.add(new DiscussionMember(currentUserId, currentUserName, "customer", BasicActivity.currentUserProfile.getPhoto() != null ? BasicActivity.currentUserProfile.getPhoto().getUrl() : currentUserPhoto));
        // The admin member's id and display name come from string resources and do not depend on
        // the order.
        members.add(new DiscussionMember(MyApplication.getAppContext().getString(R.string.admin_authentication_id), MyApplication.getAppContext().getString(R.string.app_name), "admin", null));
        // orderByChild sorts the admins by their child named after this store id, and children
        // without that child sort first, so limitToLast(1) returns a child that has it, if any
        // does.
        Constants
                .dbRef()
                .child("admins")
                .orderByChild(storeId)
                .limitToLast(1)
                .addListenerForSingleValueEvent(new AdminLookupListener(this, members, partnerId, partnerName, canOnlyRead));
    }

    /**
     * Sets the icon, text colour and enabled flag from enabled, and in every call hides and stops
     * the countdown timer.
     */
    public final void updateCancelButton(boolean enabled, boolean useTimer) {
        try {
            if (cancelButton != null) {
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(0, enabled ? R.drawable.cancel_order : R.drawable.cancel_order_gray, 0, 0);
                cancelButton.setTextColor(getResources().getColor(enabled ? R.color.white : R.color.gray));
                cancelButton.setEnabled(enabled);
            }
            if (countdownView != null) {
                countdownView.setVisibility(View.GONE);
                countdownView.stop();
            }
        } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
    }

    /**
     * Acts only when both fine and coarse location permissions are granted, and then turns off the
     * my-location layer, the map toolbar and the my-location button; without both permissions the
     * map keeps its defaults.
     */
    public final void enableMyLocation() {
        if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    /**
     * Starts in details mode, with only the track item visible; onOptionsItemSelected swaps the
     * two items.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_my_order, menu);
        detailsMenuItem = menu.findItem(R.id.menu_details);
        trackMenuItem = menu.findItem(R.id.menu_track);
        detailsMenuItem.setVisible(false);
        trackMenuItem.setVisible(true);
    }

    /**
     * An intent extra "discussion_id" opens the chat right away with a null discussion, and the
     * "order_id" and "FRAGMENT_LAUNCHED" extras are removed so later reads of the intent no longer
     * find them.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_details_layout, container, false);
        setHasOptionsMenu(true);
        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
            if (getActivity().getIntent().getExtras().containsKey("discussion_id")) {
                openChat(null, false);
            }
            if (getActivity().getIntent().getExtras().containsKey("order_id")) {
                getActivity().getIntent().removeExtra("order_id");
            }
            if (getActivity().getIntent().getExtras().containsKey("FRAGMENT_LAUNCHED")) {
                getActivity().getIntent().removeExtra("FRAGMENT_LAUNCHED");
            }
        }
        return rootView;
    }

    /**
     * Each teardown step sits in its own catch, because the map, the activity and the registration
     * may be null by now.
     */
    @Override
    public void onDestroy() {
        if (googleMap != null) {
            try {
                googleMap.clear();
            } catch (Exception e) {}
        }
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (Exception e) {}
        }
        try {
            ((BasicActivity) Objects.requireNonNull(getActivity())).hideMessage();
        } catch (Exception e) {}
        try {
            orderRegistration.remove();
        } catch (Exception e) {}
        orderRegistration = null;
        super.onDestroy();
    }

    /**
     * Detaches the driver listener and nulls it, then tears down the map and nulls mapView,
     * googleMap and driverMarker; a view created later rebuilds them through setupMap's first
     * branch.
     */
    @Override
    public void onDestroyView() {
        try {
            countdownView.setVisibility(View.GONE);
            Constants
                    .dbRef()
                    .child("delivery_agents_locations")
                    .child(order.getDeliveryAgentId())
                    .child("coordinates")
                    .removeEventListener(driverLocationListener);
            driverLocationListener = null;
        } catch (Exception e) {}
        if (mapView != null) {
            try {
                googleMap.clear();
            } catch (Exception e) {}
            try {
                mapView.onDestroy();
            } catch (Exception e) {}
            // The next view creates its own map and driver marker.
            mapView = null;
            googleMap = null;
            driverMarker = null;
        }
        try {
            ((BasicActivity) Objects.requireNonNull(getActivity())).hideMessage();
        } catch (Exception e) {}
        // Also removes the order listener, so onResume must call listenToOrder again before the
        // new view gets updates.
        try {
            orderRegistration.remove();
        } catch (Exception e) {}
        orderRegistration = null;
        super.onDestroyView();
    }

    /**
     * Passes the low-memory call on to the MapView, which needs the host's lifecycle calls.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            try {
                mapView.onLowMemory();
            } catch (Exception e) {}
        }
    }

    /**
     * Runs once the map from setupMap is ready; it parses the client coordinates, adds the store
     * and client markers, and starts the driver work when the order has a delivery agent.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The fragment may already be resumed when this async callback arrives, so the map view is
        // resumed here as well.
        mapView.onResume();
        enableMyLocation();
        rootView.findViewById(R.id.delivery_map_layout).setVisibility(View.VISIBLE);
        String[] coordinates = order.getUserCoordinates().split(",");
        clientCoordinate = new Coordinate(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
        loadStoreLocation();
        if (!TextUtils.isEmpty(order.getDeliveryAgentId())) {
            listenDriverLocation();
            loadDeliveryAgentProfile();
            loadDeliveryVehicle();
        }
    }

    /**
     * Track shows the timeline scroll view and hides the products; Details does the reverse. The
     * two items swap so that only one is visible.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_track) {
            detailsMenuItem.setVisible(true);
            trackMenuItem.setVisible(false);
            scrollView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.products_layout).setVisibility(View.GONE);
        } else if (item.getItemId() == R.id.menu_details) {
            detailsMenuItem.setVisible(false);
            trackMenuItem.setVisible(true);
            scrollView.setVisibility(View.GONE);
            rootView.findViewById(R.id.products_layout).setVisibility(View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nulling the listener lets onResume rebuild it; the removal sits in a try because order or
     * the listener may still be null.
     */
    @Override
    public void onPause() {
        try {
            Constants
                    .dbRef()
                    .child("delivery_agents_locations")
                    .child(order.getDeliveryAgentId())
                    .child("coordinates")
                    .removeEventListener(driverLocationListener);
            driverLocationListener = null;
        } catch (Exception e) {}
        if (mapView != null) {
            try {
                mapView.onPause();
            } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e);}
        }
        try {
            ((BasicActivity) Objects.requireNonNull(getActivity())).hideMessage();
        } catch (Exception e) {}
        super.onPause();
    }

    /**
     * Re-registers the order listener on every resume, and hides the spinner straight away when
     * either id is missing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(storeId) && !TextUtils.isEmpty(orderId)) {
            listenToOrder();
        } else progressBar.setVisibility(View.GONE);
        // The driver listener removed in onPause listens again once the map is ready.
        if (driverLocationListener == null && googleMap != null && order != null && !TextUtils.isEmpty(order.getDeliveryAgentId())) {
            // Before the map is ready, googleMap is null and onMapReady registers the listener
            // instead.
            listenDriverLocation();
        }
        // Forwards the resume to an existing map view, as the MapView lifecycle needs.
        if (mapView != null) {
            try {
                mapView.onResume();
            } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e);}
        }
    }

    /**
     * Reads the arguments, sets the activity title and order number, takes the timer and progress
     * bar from the activity, and wires the cancel, support and track buttons.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        savedState = savedInstanceState;
        cancelButton = view.findViewById(R.id.button_cancel_order);
        supportButton = view.findViewById(R.id.button_support);
        trackOrderButton = view.findViewById(R.id.button_track_order);
        firestore = FirebaseFirestore.getInstance();

        if (getActivity() != null) {
            ((BasicActivity) getActivity()).showBackButton(true);
        }
        if (getArguments() != null && !getArguments().isEmpty()) {
            // Fields set before are kept, so a fragment returning from the back stack keeps its
            // ids when its view is created again.
            storeId = storeId == null ? getArguments().getString("storeId") : storeId;
            orderId = orderId == null ? getArguments().getString("orderId") : orderId;
            storeName = storeName == null ? getArguments().getString("store name") : storeName;
            currency = currency == null ? getArguments().getString("currency") : currency;
            // Read on every view creation; a missing key gives 0.
            orderNumber = getArguments().getInt("order_number");
        }

        if (getActivity() != null && getActivity() instanceof BasicActivity) {
            ((BasicActivity) getActivity()).setTitle(storeName);
            ((BasicActivity) getActivity()).setTitleComplement(getString(R.string.order_number, orderNumber));
            countdownView = ((BasicActivity) getActivity()).getAppBarTimer();

            // Reuses the progress bar held from an earlier view and shows it until listenToOrder's
            // first event hides it.
            if (progressBar == null) progressBar = ((BasicActivity) getActivity()).progressBar;
            progressBar.setVisibility(View.VISIBLE);
        }

        // Refuses while the countdown is visible or when a loaded order is past "received";
        // otherwise, including before the first snapshot, it asks for confirmation.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // countdownView is dereferenced without a check, so it depends on the activity
                // having supplied it.
                if (countdownView.getVisibility() == View.VISIBLE) {
                    if (getActivity() != null)
                        ((BasicActivity) getActivity()).displayMessage(R.string.order_is_in_progress, R.color.red_message, 6000);
                } else if (order != null && !order.getStatus().equals("received")) {
                    if (getActivity() != null)
                        ((BasicActivity) getActivity()).displayMessage(R.string.cannot_cancel_order, R.color.red_message, 6000);
                } else
                    AppUtils.createAlertDialog(getActivity(),
                            getString(R.string.your_order_will_be_canceled),
                            null,
                            getString(R.string.i_am_sure),
                            getString(R.string.no_thanks),
                            R.layout.warning_dialog_layout,
                            new Callable<Void>() {
                                @Override
                                public Void call() {
                                    // Reads the order inside the transaction and cancels it only
                                    // if it is still "received", so a store that accepts the order
                                    // meanwhile wins. Firestore re-runs the function on
                                    // contention.
                                    firestore.runTransaction(new Transaction.Function<Void>() {
                                        @Nullable
                                        @Override
                                        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                            DocumentReference orderRef = firestore.collection("orders").document(orderId);
                                            // A missing document gives a null order, and the
                                            // transaction then ends without writing.
                                            FireStoreOrder order = transaction.get(orderRef).toObject(FireStoreOrder.class);
                                            if (order != null && order.getStatus() != null && order.getStatus().equals("received")) {
                                                Map<String, Object> canceledBy = new HashMap<>();
                                                canceledBy.put("id", FirebaseAuthHelper.getCurrentUser().getUid());
                                                canceledBy.put("name", BasicActivity.currentUserProfile.getName());

                                                Map<String, Object> orderUpdates = new HashMap<>();
                                                // Writes the status, a server-adjusted updated_at
                                                // and canceled_by with the user's id and name; the
                                                // snapshot listener then redraws the screen as
                                                // "canceled".
                                                orderUpdates.put("status", "canceled");
                                                orderUpdates.put("updated_at", new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
                                                orderUpdates.put("canceled_by", canceledBy);
                                                transaction.update(orderRef, orderUpdates);
                                            }
                                            return null;
                                        }
                                    }).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // Only a canceled task shows the message; a task that
                                            // fails another way, or a transaction that skipped the
                                            // update, shows nothing here.
                                            if (task.isCanceled()) {
                                                ((BasicActivity) getActivity()).displayMessage(R.string.cannot_cancel_order, R.color.red_message, 6000);
                                            }
                                        }
                                    });
                                    // The confirm callable returns at once; the transaction result
                                    // arrives asynchronously.
                                    return null;
                                }
                            },
                            new Callable<Void>() {
                                // The dismiss action does nothing beyond closing the dialog.
                                @Override
                                public Void call() {
                                    return null;
                                }
                            });
            }
        });

        // Disables the button for the duration of the request; openChat, showDiscussionError and
        // the closed-window dialog path re-enable it.
        supportButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                supportButton.setEnabled(false);
                requestDiscussion();
            }
        });

        // Toggles between the timeline and the products with the same effect as the menu items,
        // but without changing the menu items' visibility.
        trackOrderButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // The catch covers the case where scrollView is still null, before setupOrderType
                // has run.
                try {
                    if (scrollView.getVisibility() == View.VISIBLE) {
                        scrollView.setVisibility(View.GONE);
                        rootView.findViewById(R.id.products_layout).setVisibility(View.VISIBLE);
                        trackOrderButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.track_order, 0, 0);
                        trackOrderButton.setText(getString(R.string.track_order));
                    } else {
                        scrollView.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.products_layout).setVisibility(View.GONE);
                        trackOrderButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.order_details, 0, 0);
                        trackOrderButton.setText(getString(R.string.order_details));
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * The shared failure path for the discussion read, the discussion write and both lookup
     * listeners' onCancelled.
     */
    public final void showDiscussionError() {
        supportButton.setEnabled(true);
        if (getActivity() != null)
            ((BasicActivity) getActivity()).displayMessage(R.string.cannot_load_discussion, R.color.red_message, 6000);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Puts the state drawable at the text's left. Text next to state_off is light gray and every
     * other state is black, and the colour changes only while a context is attached.
     */
    public final void setStateText(int textviewId, int text, int imgId) {
        TextView statusTextView = rootView.findViewById(textviewId);
        statusTextView.setText(text);
        statusTextView.setCompoundDrawablesWithIntrinsicBounds(imgId, 0, 0, 0);
        if (getContext() != null) {
            if (imgId == R.drawable.state_off)
                statusTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            else statusTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }

        if (!statesUpdated) statesUpdated = true;
    }

    /**
     * Uses a separate ImageView for the state icon. Both the icon and the colour are applied only
     * while a context is attached, and the text changes in every case.
     */
    public final void setStateTextAndImage(int textviewID, int text, int imgviewID, int imgId) {
        TextView statusTextView = rootView.findViewById(textviewID);
        ImageView statusImage = rootView.findViewById(imgviewID);
        statusTextView.setText(text);
        if (getContext() != null) {
            statusImage.setImageDrawable(ContextCompat.getDrawable(getContext(), imgId));
            if (imgId == R.drawable.state_off)
                statusTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            else statusTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
        // Marks the timeline as drawn, so a later "received" snapshot resets these steps.
        if (!statesUpdated) statesUpdated = true;
    }}
