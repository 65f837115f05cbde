/*
 * Runs the checkout screen: the user picks in-store, to-go or delivery, sees the price breakdown
 * and sends the order. onViewCreated wires the views and starts a one-shot partner lookup plus two
 * live store listeners; once both listeners report, refreshOrderTypes resets the type and may
 * auto-select one. A picked delivery point passes through onLocationPicked, checkLocation and
 * resolveDeliveryZone, where a zone is matched by polygon or by road distance before
 * applyDeliveryZone shows the fees. Confirm opens a dialog whose submit runs
 * SendOrderClickListener and OrderSubmitTask, which read this fragment's public fields and
 * AppState.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import app.auth.AppState;
import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.OnVisibilitySelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.controls.OrderCreatorNew;
import project.iobird.menutiumandroid.models.Cart;
import project.iobird.menutiumandroid.models.CartProductItem;
import project.iobird.menutiumandroid.models.Coordinate;
import project.iobird.menutiumandroid.models.DeliveryZone;
import project.iobird.menutiumandroid.models.Extra;
import project.iobird.menutiumandroid.models.InStoreOrder;
import project.iobird.menutiumandroid.models.Order;
import project.iobird.menutiumandroid.models.Permissions;
import project.iobird.menutiumandroid.models.Services;
import project.iobird.menutiumandroid.models.UserProfile;

import app.geometry.PointInPolygon;

/**
 * Its public fields double as shared state: OrderSubmitTask, SendOrderClickListener,
 * PartnerLookupListener and PartnerNameListener read and write them directly, so renaming or
 * retyping one affects those classes too.
 */
public class CheckoutFragment extends UserProfileFragment {
    public ImageView deliveryIcon;
    public ImageView inStoreIcon;
    public ImageView togoIcon;
    public TextView deliveryAddressText;
    public RelativeLayout tableNumberLayout;
    public TextInputLayout tableNumberInput;
    /**
     * Empty until a type is chosen; the code compares it against "in_store", "delivery" and
     * "togo", and the confirm button shows the select-order-type toast for any other value,
     * including the empty one.
     */
    public String orderType = "";
    public UserProfile userProfile = new UserProfile();
    public OrderCreatorNew orderCreator;
    public ValueEventListener permissionsListener;
    public ImageView visibilityImage;
    public TextView visibilityText;
    public LinearLayout visibilityLayout;
    /**
     * Set only by applyDeliveryZone, to 0 when delivery is free and otherwise to the zone fee;
     * OrderSubmitTask passes it to OrderCreatorNew.
     */
    public double deliveryFee;
    /**
     * Road distance in kilometres from the last directions result; resolveZoneByDistance treats 0
     * or less as no match.
     */
    public double distanceKm;
    public RelativeLayout orderFeePriceLayout;
    public LinearLayout paymentTypeLayout;
    public TextView paymentTypeText;
    /**
     * Null until the user picks a point, and set back to null when the point is unusable or lies
     * outside every zone; while it is null, a delivery confirm opens the picker instead of the
     * dialog.
     */
    public Coordinate selectedCoordinate;
    public AlertDialog confirmDialog;
    /**
     * Smallest zone minimum seen so far by isZoneCovering, where 0 means not yet set; it is never
     * reset, and applyDeliveryZone also requires the cart total to reach it.
     */
    public double minDeliveryPrice = 0;
    public AppUtils.DirectionsTask directionsTask;
    public ProgressBar progressBar;
    public ValueEventListener servicesListener;
    /**
     * Set in onPause so onResume re-adds the store listeners only after they were removed; without
     * it the first onResume after onViewCreated would add them a second time.
     */
    private boolean storeListenersPaused;
    /**
     * Amount already paid with loyalty points, read from the arguments; every final price
     * subtracts it.
     */
    public double loyaltyPaid;
    /**
     * Recomputed from zero by computeDiscount before each price display and passed on with the
     * order.
     */
    public double discountTotal;
    /**
     * Share scope that applyVisibility renders for "private" and "public"; the visibility dialog
     * updates it and OrderSubmitTask sends it with the order.
     */
    public String ordersShareScope;
    public String zoneName;
    /**
     * Filled by PartnerLookupListener; SendOrderClickListener checks it before sending a
     * partner-delivered order.
     */
    public String partnerId;
    public String partnerName;
    public DatabaseReference database;
    public Button confirmButton;
    public Cart cart;

    /**
     * The loyalty amount travels in the argument bundle under KEY_LOYALTY so the framework
     * restores it with the fragment; onViewCreated reads it back, defaulting to 0.
     */
    public static CheckoutFragment newInstance(double loyaltyPaid){
        Bundle args = new Bundle();
        args.putDouble("KEY_LOYALTY", loyaltyPaid);
        CheckoutFragment fragment = new CheckoutFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because the other methods look their views up through it rather than
        // through the onViewCreated argument.
        rootView = inflater.inflate(R.layout.order_type_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        if(getActivity()!=null){
            getActivity().setTitle(getString(R.string.confirmation));
        }

        initViews();

        // All price math on this screen reads this field, built from AppState.cart each time the
        // view is created; SendOrderClickListener writes the order note into it.
        cart = new Cart(AppState.cart);

        // Must be assigned before fetchDeliveryPartner and listenStorePermissions below, since
        // both start their reads from it.
        database = Constants.dbRef();

        // Store-listener mode: each outcome of this lookup ends by enabling confirm, which is
        // disabled further down in this method; the callbacks arrive on the main thread after this
        // method returns.
        fetchDeliveryPartner(true, null);

        if(getArguments()!=null&&getArguments().containsKey("KEY_LOYALTY")) {
            loyaltyPaid = getArguments().getDouble("KEY_LOYALTY");
        }else{
            loyaltyPaid = 0;
        }

        if(getActivity()!=null){
            // The progress bar comes from the host, cast to BasicActivity; it is only set when an
            // activity was attached, which is why most later uses check getActivity() first.
            progressBar = ((BasicActivity) getActivity()).progressBar;
        }

        togoIcon = rootView.findViewById(R.id.icon_togo);
        inStoreIcon = rootView.findViewById(R.id.icon_in_store);
        deliveryIcon = rootView.findViewById(R.id.icon_delivery);
        deliveryAddressText = rootView.findViewById(R.id.delivery_address);
        tableNumberLayout = rootView.findViewById(R.id.table_number_layout);
        tableNumberInput = rootView.findViewById(R.id.table_number_input);

        orderFeePriceLayout = rootView.findViewById(R.id.order_fee_price_layout);

        confirmButton = rootView.findViewById(R.id.order_confirm_button);

        visibilityLayout = rootView.findViewById(R.id.layout_visibility);
        visibilityText = rootView.findViewById(R.id.order_text_visibility);
        visibilityImage = rootView.findViewById(R.id.order_image_visibility);
        // Starts from the profile's stored scope; the dialog below changes only this field and the
        // row, not the profile.
        ordersShareScope = BasicActivity.currentUserProfile.getOrdersShareScope();
        visibilityLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                VisibilityDialogFragment.newInstance(ordersShareScope, new OnVisibilitySelectedListener() {
                    @Override
                    public void onVisibilitySelected(String scope) {
                        ordersShareScope = scope;
                        applyVisibility(ordersShareScope);
                    }
                }).show(getActivity().getSupportFragmentManager(), "");
            }
        });

        // The payment-type row exists only when the store allows online payment and names a
        // provider; otherwise both fields stay null, and SendOrderClickListener and onResume treat
        // a null text as cash.
        if(AppState.selectedStore.getPermissions().isOnlinePayment()&&!AppUtils.isMapEmpty(AppState.selectedStore.getInformation().getOnlinePaymentProvider())){
            paymentTypeLayout = rootView.findViewById(R.id.payment_type_container);
            paymentTypeText = rootView.findViewById(R.id.payment_type_text);
            if(BasicActivity.currentUserProfile!=null&&!TextUtils.isEmpty(BasicActivity.currentUserProfile.getLastPaymentType())) {
                // A stored "cash" shows the cash label and any other non-empty value the credit
                // card label; with nothing stored, the layout's own text stays.
                paymentTypeText.setText(BasicActivity.currentUserProfile.getLastPaymentType().equals("cash") ? R.string.cash : R.string.credit_card);
            }
        }else{
            paymentTypeLayout = null;
            paymentTypeText = null;
        }

        // refreshOrderTypes, which also attaches the type icons' click handlers, runs only after
        // both listeners started here have reported once.
        listenStorePermissions();

        selectedCoordinate = null;
        // Confirm starts disabled and is first enabled again by the partner lookup started above
        // or by selecting an order type.
        setConfirmEnabled(false);
        phoneLayout.setEnabled(true);
        rootView.findViewById(R.id.location_selection_layout).setOnClickListener(this::onLocationClick);
        applyVisibility(BasicActivity.currentUserProfile.getOrdersShareScope());
        // Each press rebuilds userProfile from the form; if that throws, the error is recorded and
        // the previous profile is kept.
        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                try {
                    userProfile = createProfileFromInputs();
                }catch(Exception exception){
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
                switch (orderType) {
                    case "in_store" -> {
                        if(validateForOrderType(orderType)){
                            // In-store orders also need the table number field to pass the
                            // required-value check before the dialog opens.
                            if(AppUtils.checkTextInputLayoutValueRequirement(tableNumberInput, getString(R.string.required_field))) {
                                InStoreOrder order = new InStoreOrder();
                                try {
                                    // A table number that is not an integer is only recorded, and
                                    // the order still reaches the confirmation dialog with no
                                    // table number set.
                                    order.setTableNumber(Integer.parseInt(AppUtils.getTextFromInputLayout(tableNumberInput)));
                                }catch(Exception exception){
                                    FirebaseCrashlytics.getInstance().recordException(exception);
                                }
                                showConfirmation(getActivity(), order);
                            }
                        }
                    }
                    case "delivery" -> {
                        if(validateForOrderType(orderType)) {
                            // Without a picked point, confirm opens the location picker rather
                            // than the dialog; the picked point then goes through the zone lookup.
                            if (selectedCoordinate == null) {
                                showLocationPicker();
                            } else {
                                showConfirmation(getActivity(), new Order());
                            }
                        }
                    }
                    case "togo" -> {
                        if(validateForOrderType(orderType)) {
                            showConfirmation(getActivity(), new Order());
                        }
                    }
                    // Reached while orderType is still empty, for example before any type was
                    // chosen or auto-selected.
                    default ->
                        AppUtils.showToast(getActivity(), R.string.please_select_order_type, 2000);
                }
            }
        });

        // The hint waits one second and is skipped if the fragment is no longer visible by then,
        // so leaving the screen quickly shows nothing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                    if(isVisible()) {
                        showNotificationHint(getContext());
                    }
            }
        }, 1000);

    }

    /**
     * Shows a notice linking to the app's notification settings on each visit until the user ticks
     * the don't-show-again box; the flag lives under skipHeadsUpCheck in the ProtectedApps
     * preferences. Any exception, including one from a null context, is swallowed and the hint
     * simply does not appear.
     */
    public final void showNotificationHint(Context context) {

        try {

            SharedPreferences sharedPreferences = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
            boolean skipMessage = sharedPreferences.getBoolean("skipHeadsUpCheck", false);
            if (!skipMessage) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
                checkBox.setText(context.getString(R.string.dont_show_again));
                // Every toggle writes the flag at once, so unticking before closing stores false
                // again and the notice keeps appearing.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    sharedPreferencesEditor.putBoolean("skipHeadsUpCheck",isChecked);
                    sharedPreferencesEditor.apply();
                });

                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

                // Both the plain app_package and app_uid keys and the platform's EXTRA_APP_PACKAGE
                // key are set, so settings screens that read either form open this app's page.
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());

                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.important_notice))
                        .setMessage(context.getString(R.string.heads_up_notification_desc))
                        .setView(checkBox)
                        .setPositiveButton(context.getString(R.string.go_to_settings), (dialog, which) -> context.startActivity(intent))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .show();


            }
        }catch(Exception ignored){}
    }

    /**
     * A store-wide percentage takes precedence: with getGlobalDiscount() at 10 and a cart of 50,
     * discountTotal is 50*10/100 = 5 and shows as -5, and per-variant discounts are not looked at.
     */
    public final void computeDiscount(){
        discountTotal = 0;
        if(AppState.selectedStore.getInformation().getGlobalDiscount()>0){
            discountTotal = cart.getTotalPrice()*AppState.selectedStore.getInformation().getGlobalDiscount()/100;
            rootView.findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.discount_value_view)).setText(AppUtils.displayPrice(discountTotal*-1, true, Constants.country.getId()));
        }else {
            // Otherwise each item whose variant carries a positive discount adds its share, and
            // the row hides when the sum stays 0.
            for (CartProductItem cartItem : cart.getItems().values()) {
                if (cartItem.getVariant().getDiscount() != null && cartItem.getVariant().getDiscount() > 0) {
                    double itemTotal = 0;
                    // Without extras the whole line is discounted: item price 8, quantity 2 and a
                    // discount of 25 give 8*2*25/100 = 4.
                    if (cartItem.getExtras() == null) {
                        itemTotal = cartItem.getItemPrice()*cartItem.getQuantity();
                        discountTotal += itemTotal * cartItem.getVariant().getDiscount() / 100;
                        continue;
                    }
                    for (Extra extra : cartItem.getExtras().values()) {
                        // A null sub-extra flag counts as a top-level extra; sub-extras add
                        // nothing.
                        if (extra.isSubExtra() != null && extra.isSubExtra()) {
                            continue;
                        } else {
                            // An extra with quantity 0 or less still counts its price once.
                            itemTotal += extra.getQuantity() > 0 ? (extra.getPrice() * extra.getQuantity()) : extra.getPrice();
                        }
                    }
                    // Extras are taken off getItemPrice() so only the base price is discounted:
                    // price 12, one extra at 2, quantity 3 and 10 percent give (12-2)*3*10/100 =
                    // 3.
                    itemTotal = cartItem.getItemPrice()-itemTotal;
                    discountTotal += itemTotal * cartItem.getQuantity() * cartItem.getVariant().getDiscount() / 100;
                }
            }
            if (discountTotal > 0) {
                rootView.findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.discount_value_view)).setText(AppUtils.displayPrice(discountTotal * -1, true, Constants.country.getId()));
            } else {
                rootView.findViewById(R.id.discount_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the delivery price breakdown for one zone, or blocks confirm when the cart is below
     * the minimum. A null zone throws at the first check and is only recorded by the catch,
     * leaving the screen as it was.
     */
    public final void applyDeliveryZone(DeliveryZone deliveryZone) {
        try {
            // The cart total must reach both the smallest minimum isZoneCovering has seen and this
            // zone's own minimum.
            if(cart.getTotalPrice()>=minDeliveryPrice && cart.getTotalPrice()>=deliveryZone.getMinimumDeliveryPrice()) {
                if(getActivity()!=null) {
                    ((BasicActivity) getActivity()).hideMessage();
                }
                // computeDiscount runs before the totals so the final price uses the cart's
                // current discount.
                computeDiscount();
                rootView.findViewById(R.id.products_price_layout).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.products_price_view)).setText(AppUtils.displayPrice(cart.getTotalPrice(), true, Constants.country.getId()));
                // Free when the fee is 0, or when a non-zero free-delivery threshold is met: fee
                // 3, threshold 40 and total 45 give a fee of 0 and a final price of 45 minus
                // loyalty and discount.
                if (deliveryZone.getFee() == 0 || (deliveryZone.getMinimumPriceForFreeDelivery() != 0 && cart.getTotalPrice() >= deliveryZone.getMinimumPriceForFreeDelivery())) {
                    deliveryFee = 0;
                    ((TextView) rootView.findViewById(R.id.delivery_fee_view)).setText(getString(R.string.free_delivery));
                    ((TextView) rootView.findViewById(R.id.order_final_price)).setText(AppUtils.displayPrice(cart.getTotalPrice()-loyaltyPaid-discountTotal, true, Constants.country.getId()));
                } else {
                    // Example: total 30, loyalty 2, discount 3 and fee 4 show a final price of
                    // 30-2-3+4 = 29.
                    deliveryFee = deliveryZone.getFee();
                    ((TextView) rootView.findViewById(R.id.delivery_fee_view)).setText(AppUtils.displayPrice(deliveryZone.getFee(), true, Constants.country.getId()));
                    ((TextView) rootView.findViewById(R.id.order_final_price)).setText(AppUtils.displayPrice((cart.getTotalPrice() - loyaltyPaid - discountTotal + deliveryZone.getFee()), true, Constants.country.getId()));
                }
                orderFeePriceLayout.setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.products_price_view)).setText(AppUtils.displayPrice(cart.getTotalPrice(), true, Constants.country.getId()));
                if(loyaltyPaid>0){
                    rootView.findViewById(R.id.paid_with_loyalty_layout).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(R.id.paid_with_loyalty_view)).setText(AppUtils.displayPrice(loyaltyPaid*-1, true, Constants.country.getId()));
                }else{
                    rootView.findViewById(R.id.paid_with_loyalty_layout).setVisibility(View.GONE);
                }
                // The click handler is set again on each call, replacing the previous one. The
                // dialog's choice is written into paymentTypeText, which SendOrderClickListener
                // compares with the cash label to choose background submission.
                if(paymentTypeLayout!=null) {
                    paymentTypeLayout.setVisibility(View.VISIBLE);
                    paymentTypeLayout.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onSingleClick() {
                            PaymentTypeDialog.newInstance(paymentTypeText.getText().toString(), new PaymentTypeDialog.PaymentTypeListener() {
                                @Override
                                public void onPaymentTypeSelected(String string) {
                                    paymentTypeText.setText(string);
                                }
                            }).show(getActivity().getSupportFragmentManager(), "");
                        }
                    });
                }
                setConfirmEnabled(true);
            }else {
                // Below the minimum the breakdown and payment row are hidden and the message names
                // this zone's minimum and the store.
                setConfirmEnabled(false);
                orderFeePriceLayout.setVisibility(View.GONE);
                if(paymentTypeLayout!=null) {
                    paymentTypeLayout.setVisibility(View.GONE);
                }
                if(getActivity()!=null) {
                    ((BasicActivity) getActivity()).displayMessage(getString(R.string.delivery_minimum_price, AppUtils.displayPrice(deliveryZone.getMinimumDeliveryPrice(), true, Constants.country.getId()), AppState.selectedStore.getInformation().getName()), R.color.red_message, 0);
                }
            }
            if(getActivity()!=null) {
                progressBar.setVisibility(View.GONE);
            }
        }catch(Exception exception){
            FirebaseCrashlytics.getInstance().recordException(exception);
        }


    }

    /**
     * An unusable point clears selectedCoordinate and stops; a usable one disables confirm until
     * the zone resolution enables it again.
     */
    public final void checkLocation() {
        if(selectedCoordinate==null||!selectedCoordinate.locationAvailable()){
            if(getActivity()!=null) {
                ((BasicActivity) getActivity()).displayMessage(getString(R.string.getting_location_error), R.color.red_message, 0);
            }
            if(getActivity()!=null) {
                progressBar.setVisibility(View.GONE);
            }
            selectedCoordinate = null;
        }else{
            setConfirmEnabled(false);
           resolveDeliveryZone();
        }
    }

    /**
     * Chooses how the zone is found: with no zone map loaded it fetches the map, which resolves
     * again when it arrives; with zone type "shape" it tests polygons; otherwise it works from
     * road distance.
     */
    public final void resolveDeliveryZone(){

        if(getActivity()!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if(AppState.selectedStore.getDeliveryZonesMap()!=null){

            // The provider names are only labels; the objects exist for distanceTo in isFarAway.
            Location location1 = new Location("A");
            Location location2 = new Location("B");

            if(selectedCoordinate!=null){

                if(AppState.selectedStore.getInformation().getDeliveryZoneType()!=null&&AppState.selectedStore.getInformation().getDeliveryZoneType().equals("shape")){
                    resolveShapeZoneList();
                }else {

                    // Reuses the zone cached in AppState.userDeliveryZoneId when the picked point
                    // differs from the profile's last location and both a cached zone id and a
                    // cached point exist. A picked point equal to the stored last location always
                    // takes the fresh directions path below.
                    if (!selectedCoordinate.getCoordinatesString().equals(BasicActivity.currentUserProfile.getLastLocation()) && !TextUtils.isEmpty(AppState.userDeliveryZoneId) && AppState.userLocation != null) {
                        if (!TextUtils.isEmpty(AppState.userDeliveryZoneId) && AppState.userLocation != null) {
                            location1.setLatitude(selectedCoordinate.getLatitude());
                            location1.setLongitude(selectedCoordinate.getLongitude());
                            location2.setLatitude(AppState.userLocation.getLatitude());
                            location2.setLongitude(AppState.userLocation.getLongitude());

                            // If the cached zone is gone from the map or the new point is more
                            // than 100 m from the cached one, the cached point is dropped and the
                            // call repeats, which then takes the directions branch because
                            // AppState.userLocation is null.
                            if (AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId) == null || isFarAway(location1, location2)) {
                                AppState.userLocation = null;
                                ((TextView) rootView.findViewById(R.id.delivery_fee_view)).setText(" - ");
                                resolveDeliveryZone();
                            } else {
                                applyDeliveryZone(AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId));
                            }
                        }
                    } else {
                        // The picked point becomes the cached point that later calls compare
                        // against.
                        AppState.userLocation = new Coordinate(selectedCoordinate.getLatitude(), selectedCoordinate.getLongitude());
                        startDirections(AppUtils.getDirectionsUrl(selectedCoordinate.toLatLng(), AppState.selectedStore.getLocation().toLatLng(), getString(R.string.directions_api_key)));
                    }
                    // Returning here leaves the progress bar visible while the directions request
                    // runs; onDistanceReady, applyDeliveryZone or resolveZoneByDistance hides it.
                    return;
                }
            }else{
                if(getActivity()!=null) {
                    progressBar.setVisibility(View.GONE);
                    ((BasicActivity) getActivity()).displayMessage(getString(R.string.getting_location_error), R.color.red_message, 0);
                }
            }
        } else {
            fetchDeliveryZones();
        }

        // Reached after the shape path, the missing-point path and the fetch path; on the fetch
        // path this hides the bar that fetchDeliveryZones has just shown, before its read returns.
        if(getActivity()!=null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Requires a non-null selectedCoordinate and a loaded zone map. Each zone path is "lat,lng"
     * pairs joined by ';'. Among enabled "shape" zones that pass PointInPolygon.containsLocation,
     * the lowest fee wins; on equal fees the zone met later in map order wins because of >=. A
     * path that fails to parse skips that zone. With no match, userDeliveryZoneId stays null, the
     * outside-area message shows and the point is cleared.
     */
    public final void resolveShapeZoneList() {
        // Cleared first so a zone matched for an earlier point never carries over to this one.
        AppState.userDeliveryZoneId = null;
        if(selectedCoordinate.locationAvailable()) {
            for (DeliveryZone shapeZone : AppState.selectedStore.getDeliveryZonesMap().values()) {
                if (shapeZone.getDeliveryZoneType().equals("shape") &&shapeZone.isZoneEnabled()) {
                    try {
                        // Example: "1.0,2.0;1.5,2.0;1.5,2.5" yields three vertices, latitude first
                        // in each pair.
                        String[] paths = shapeZone.getPath().split(";");
                        List<LatLng> latLngArrayList = new ArrayList<>();
                        for (int i = 0; i < paths.length; i++) {
                            String[] coordinates = paths[i].split(",");
                            latLngArrayList.add(new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1])));
                        }

                        if (PointInPolygon.containsLocation(selectedCoordinate.toLatLng(), latLngArrayList, true)) {
                            if(TextUtils.isEmpty(AppState.userDeliveryZoneId)) {
                                AppState.userDeliveryZoneId = shapeZone.getZoneId();
                            }else{
                                try {
                                    // If looking up the current best zone throws, the new zone
                                    // takes its place.
                                    if (AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId).getFee() >= shapeZone.getFee()) {
                                        AppState.userDeliveryZoneId = shapeZone.getZoneId();
                                    }
                                }catch (Exception ex){
                                    AppState.userDeliveryZoneId = shapeZone.getZoneId();
                                }
                            }
                        }

                    } catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
            }

            if (!TextUtils.isEmpty(AppState.userDeliveryZoneId)) {
                // zoneName is set only on this path and is sent with the order.
                zoneName = AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId).getName();
                applyDeliveryZone(AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId));
                return;
            }
        }
        if(getActivity()!=null) {
            ((BasicActivity) getActivity()).displayMessage(getString(R.string.outside_delivery_area), R.color.red_message, 0);
        }
        selectedCoordinate = null;
        // Confirm is enabled even though no zone matched; with the point cleared, pressing it for
        // a delivery opens the picker again.
        setConfirmEnabled(true);

    }


    /**
     * Builds the confirmation dialog around the given order, an in-store order already carrying
     * its table number. The note field starts with the cart's saved note, and the dialog is kept
     * in confirmDialog so dismissConfirm and SendOrderClickListener can close it.
     */
    public final void showConfirmation(Activity activity, Order order) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        @SuppressLint("InflateParams")
        View confirmationDialogLayout = View.inflate(activity, R.layout.order_confirmation_dialog, null);
        TextView titleText = confirmationDialogLayout.findViewById(R.id.title);
        titleText.setText(activity.getString(R.string.confirm_order_send));
        TextView negativeMessage = confirmationDialogLayout.findViewById(R.id.negative_message);
        negativeMessage.setText(R.string.cancel_call);
        TextView positiveMessage = confirmationDialogLayout.findViewById(R.id.positive_message);
        positiveMessage.setText(R.string.submit);
        TextInputLayout textInput = confirmationDialogLayout.findViewById(R.id.textField);
        if(TextUtils.isEmpty(cart.getUserNote())) {
            textInput.setHint(activity.getString(R.string.note));
        }else{
            AppUtils.setTextToInputLayout(textInput, cart.getUserNote());
        }
        textInput.setVisibility(View.VISIBLE);
        dialogBuilder.setView(confirmationDialogLayout);
        confirmDialog = dialogBuilder.create();
        positiveMessage.setOnClickListener(new SendOrderClickListener(CheckoutFragment.this, textInput, order));

        negativeMessage.setOnClickListener(this::dismissConfirm);

        try {
            // The width is 60 percent of the first value from Constants.widthAndHeightInDp; if
            // sizing throws, the dialog keeps its default size.
            confirmDialog.getWindow().setLayout(Double.valueOf(Constants.widthAndHeightInDp(activity).first * 0.60).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }catch(Exception ignored){ }
        confirmDialog.show();
    }

    /**
     * Price view for in-store and to-go selections, without a delivery fee. The breakdown rows
     * show only for delivery or when loyalty or discount is non-zero; either way the final price
     * is total minus loyalty minus discount, for example 20-5-2 = 13.
     */
    public final void updateTotals() {

        try {

            if(getActivity()!=null) {
                ((BasicActivity) getActivity()).hideMessage();
            }
            computeDiscount();
            if (orderType.equals("delivery") || (loyaltyPaid != 0) || (discountTotal != 0)) {
                rootView.findViewById(R.id.products_price_layout).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.products_price_view)).setText(AppUtils.displayPrice(cart.getTotalPrice(), true, Constants.country.getId()));
                if (loyaltyPaid > 0) {
                    rootView.findViewById(R.id.paid_with_loyalty_layout).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.paid_with_loyalty_view)).setText(AppUtils.displayPrice(loyaltyPaid * -1, true, Constants.country.getId()));
                } else {
                    rootView.findViewById(R.id.paid_with_loyalty_layout).setVisibility(View.GONE);
                }

                ((TextView) rootView.findViewById(R.id.order_final_price)).setText(AppUtils.displayPrice(cart.getTotalPrice() - loyaltyPaid - discountTotal, true, Constants.country.getId()));
            }else{
                ((TextView) rootView.findViewById(R.id.order_final_price)).setText(AppUtils.displayPrice(cart.getTotalPrice() - loyaltyPaid - discountTotal, true, Constants.country.getId()));
            }
            orderFeePriceLayout.setVisibility(View.VISIBLE);
            // Same payment-type handler as in applyDeliveryZone, attached again on each call.
            if(paymentTypeLayout!=null) {
                paymentTypeLayout.setVisibility(View.VISIBLE);
                paymentTypeLayout.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick() {
                        PaymentTypeDialog.newInstance(paymentTypeText.getText().toString(), new PaymentTypeDialog.PaymentTypeListener() {
                            @Override
                            public void onPaymentTypeSelected(String string) {
                                paymentTypeText.setText(string);
                            }
                        }).show(getActivity().getSupportFragmentManager(), "");
                    }
                });
            }
            if(getActivity()!=null) {
                progressBar.setVisibility(View.GONE);
            }
        }catch(Exception exception){
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * When the fragment has no context, both controls are enabled whatever the argument. The
     * confirm button and the visibility row always change together.
     */
    public final void setConfirmEnabled(boolean enabled) {
        if(getContext()!=null) {
            if (enabled) {
                confirmButton.setEnabled(true);
                visibilityLayout.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
                visibilityLayout.setEnabled(false);
            }
        }else{
            confirmButton.setEnabled(true);
            visibilityLayout.setEnabled(true);
        }
    }

    /**
     * Matches a zone by road distance. With distanceKm at 0 or below no zone is tried and the
     * outside-area path follows.
     */
    public final void resolveZoneByDistance(){
        String zoneId = null;
        DeliveryZone matchingZone = null;
        if(distanceKm>0) {
            try {
                //resolve delivery zone
                ArrayList<DeliveryZone> deliveryZoneArrayList = new ArrayList<>(AppState.selectedStore.getDeliveryZonesMap().values());
                if (AppUtils.isListFilled(deliveryZoneArrayList)) {
                    Collections.sort(deliveryZoneArrayList);
                }

                // Sorting first makes the first match the earliest zone in DeliveryZone's own
                // ordering, whatever order the map returned; only enabled zones passing
                // AppUtils.isUserInsideZone count.
                for (DeliveryZone deliveryZone : deliveryZoneArrayList) {
                    if(AppUtils.isUserInsideZone(deliveryZone, distanceKm)&&deliveryZone.isZoneEnabled()) {
                        zoneId = deliveryZone.getZoneId();
                        matchingZone = deliveryZone;
                        break;
                    }
                }
            } catch (Exception ignored) { }
            // A failure in applyDeliveryZone is ignored here; the zone id is still stored below.
            try {
                if(matchingZone != null) {
                    applyDeliveryZone(matchingZone);
                }
            }catch(Exception ignored){ }
        }
        // Written after applyDeliveryZone has run, and set to null on a miss.
        AppState.userDeliveryZoneId = zoneId;
        try {
            // A miss shows the outside-area message, clears the point and enables confirm so the
            // next delivery press reopens the picker.
            if (TextUtils.isEmpty(zoneId)) {
                if (getActivity() != null) {
                    ((BasicActivity) getActivity()).displayMessage(getString(R.string.outside_delivery_area), R.color.red_message, 0);
                }
                selectedCoordinate = null;
                setConfirmEnabled(true);
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }catch(Exception exception){
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * One-shot read of the store's zones; a successful read replaces AppState's zone map and, when
     * a usable point is already picked, continues the zone resolution.
     */
    public final void fetchDeliveryZones(){
        if(getActivity()!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Under the database's ordering of value types, startAt(0.0) on distance_limit leaves out
        // zones where that value is missing or a number below zero.
        database.child("stores_delivery").child(AppState.selectedStore.getStoreId()).orderByChild("distance_limit").startAt(0.0).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(dataSnapshot.getValue()!=null) {
                            try {
                                // Each map key is copied into its zone as the zone id, which the
                                // resolvers store in AppState.userDeliveryZoneId.
                                AppState.selectedStore.setDeliveryZonesMap((Map<String, DeliveryZone>) dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, DeliveryZone>>() {}));
                                for (String zoneId : AppState.selectedStore.getDeliveryZonesMap().keySet())
                                    AppState.selectedStore.getDeliveryZonesMap().get(zoneId).setZoneId(zoneId);

                                if(AppState.selectedStore.getDeliveryZonesMap()!=null&&selectedCoordinate!=null&&selectedCoordinate.locationAvailable()) {

                                    // A null zone type means distance mode: if a directions result
                                    // with a distance already exists, only the progress bar is
                                    // hidden, otherwise a directions request starts. Zone type
                                    // "shape" tests polygons, and any other type does nothing more
                                    // here.
                                    if(AppState.selectedStore.getInformation().getDeliveryZoneType()==null){
                                        if(directionsTask!=null&&!TextUtils.isEmpty(directionsTask.distance)){
                                            if(getActivity()!=null) {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }else{
                                            String path = AppUtils.getDirectionsUrl(selectedCoordinate.toLatLng(), AppState.selectedStore.getLocation().toLatLng(), getString(R.string.directions_api_key));
                                            startDirections(path);
                                        }
                                    }else{
                                        if(AppState.selectedStore.getInformation().getDeliveryZoneType().equals("shape")){
                                            resolveShapeZoneList();
                                        }
                                    }
                                }else {
                                    // Zones loaded but no usable point: the location error shows.
                                    if(getActivity()!=null) {
                                        progressBar.setVisibility(View.GONE);
                                        ((BasicActivity) getActivity()).displayMessage(getString(R.string.getting_location_error), R.color.red_message, 0);
                                    }
                                }
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                if(getActivity()!=null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }else{
                            if(getActivity()!=null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        if(getActivity()!=null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Posting to a Handler runs the transaction after the current click callback returns, which
     * includes the confirmation dialog's dismissal in SendOrderClickListener. The payment fragment
     * replaces the drawer content and goes on the back stack, so Back returns here; any exception
     * is ignored and nothing opens.
     */
    public final void openOrderFragmentDeferred(FragmentManager fragmentManager, String url, Order order, OrderCreatorNew creator) {
        new Handler().post(() -> {
            try {
                OnlinePaymentFragment fragment = OnlinePaymentFragment.newInstance(url, order, creator);
                if (fragment != null) {
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                            .replace(R.id.drawer_container, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            } catch (Exception ignored) { }
        });
    }
    
    /**
     * Keeps live listeners on the store's permissions and services until onPause or onDestroyView
     * removes them. The shared counter starts at 2 and each callback of either listener lowers it,
     * so refreshOrderTypes runs when it lands on exactly zero, which first happens once both
     * listeners have reported; callbacks after that take it below zero.
     */
    public final void listenStorePermissions(){
        final byte[] pendingRequests = new byte[1];
        pendingRequests[0] = 2;
        permissionsListener = database.child("stores_permissions").child(AppState.selectedStore.getStoreId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Lowered before the null check, so a node with no data still counts as reported.
                pendingRequests[0]--;
                if(dataSnapshot.getValue()!=null) {
                    try {
                        // The fetched permissions replace the store's current ones;
                        // refreshOrderTypes and the selection gates read them from
                        // AppState.selectedStore.
                        if(dataSnapshot.getValue(Permissions.class)!= AppState.selectedStore.getPermissions()) {
                            AppState.selectedStore.setPermissions(dataSnapshot.getValue(Permissions.class));
                        }
                    }catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
                if(pendingRequests[0] == 0){
                    refreshOrderTypes();
                }
            }

            // A cancel before the first data never lowers the counter, so refreshOrderTypes, and
            // with it the icons' click handlers, does not run.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        servicesListener = database.child("stores_services").child(AppState.selectedStore.getStoreId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                pendingRequests[0]--;
                if(dataSnapshot.getValue()!=null) {
                    try {
                        if(dataSnapshot.getValue(Services.class)!= AppState.selectedStore.getServices()) {
                            AppState.selectedStore.setServices(dataSnapshot.getValue(Services.class));
                        }
                    }catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
                if(pendingRequests[0] == 0){
                    refreshOrderTypes();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Each call replaces directionsTask; onDistanceReady reads the result from that field,
     * fetchDeliveryZones checks its distance to skip a second request, and onPause and
     * onDestroyView cancel it.
     */
    public final void startDirections(String directionsUrl) {
        directionsTask = new AppUtils.DirectionsTask(true);
        directionsTask.execute(directionsUrl, "DIRECTIONS");
        directionsTask.setDownloadListener(this::onDistanceReady);
    }

    private void onDistanceReady(){
        try {
            // A null distance means no route came back; the location error shows and no zone is
            // set.
            if (directionsTask.distanceInMeters == null) {
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                    ((BasicActivity) getActivity()).displayMessage(getString(R.string.getting_location_error), R.color.red_message, 0);
                }
            } else {
                // Metres to kilometres: 2350 m gives 2.35 km.
                distanceKm = ((double) directionsTask.distanceInMeters)/1000;
                resolveZoneByDistance();
            }
        }catch(Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            if(progressBar!=null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only "private" and "public" change the row; any other value leaves it as it was.
     */
    public final void applyVisibility(String visibility) {
        if(visibility.equals("private")){
            visibilityText.setText(R.string.visibility_private);
            visibilityImage.setImageResource(R.drawable.menu_login);
        }else if(visibility.equals("public")){
            visibilityText.setText(R.string.visibility_public);
            visibilityImage.setImageResource(R.drawable.globe);
        }
    }

    public final void showInternalError() {
        if(getActivity()!=null) {
            ((BasicActivity) getActivity()).displayMessage(getString(R.string.internal_error_persist), R.color.red_message, 0);
        }
    }

    /**
     * Opens the picker centred on the country coordinates from Constants and adds it over the
     * drawer content with a back-stack entry. The pick callback restores the action bar before
     * handing the point to onLocationPicked; any exception while opening is swallowed and nothing
     * opens.
     */
    public final void showLocationPicker() {
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            LocationPickerFragment fragment = LocationPickerFragment.newInstance(new Coordinate(Constants.country.getLatitude(), Constants.country.getLongitude()));
            fragment.setPickListener(new LocationPickerFragment.LocationPickListener() {
                @Override
                public void onLocationPicked(double latitude, double longitude, String locationName) {
                    if (getActivity() != null && (getActivity()) instanceof BasicActivity) {
                        ((BasicActivity) getActivity()).changeActionBarVisibility(true);
                    }
                    CheckoutFragment.this.onLocationPicked(latitude, longitude, locationName);
                }
            });
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                    .add(R.id.drawer_container, fragment, LocationPickerFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        } catch (Exception exception) { }
    }

    private void dismissConfirm(View view) {
        confirmDialog.dismiss();
    }

    /**
     * Distance is in metres, so points 120 m apart count as far away and points 80 m apart do not.
     */
    public final boolean isFarAway(Location location1, Location location2){
        return location1.distanceTo(location2) > 100;
    }

    /**
     * Allowed when permissions and services both enable to-go and the flavor condition holds: for
     * app-owner stores it always holds, for others only when the AppUtils flavor check returns
     * true. Tapping the already selected type does nothing, and a refused tap throws if the
     * fragment has no activity.
     */
    private void selectTogo(View view){
        if(AppState.selectedStore.getPermissions().isTogo()&&AppState.selectedStore.getServices().isTogo()&&((!AppUtils.isMenutiumFlavor())==AppState.selectedStore.getPermissions().isAppOwner()||AppState.selectedStore.getPermissions().isAppOwner())) {
            if (!orderType.equals("togo")) {
                setConfirmEnabled(true);
                orderType = "togo";
                tableNumberLayout.setVisibility(View.GONE);
                rootView.findViewById(R.id.location_selection_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.delivery_fee_layout).setVisibility(View.GONE);
                if(getActivity()!=null) {
                    ((BasicActivity) getActivity()).hideMessage();
                }
                if(getContext()!=null) {
                    togoIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_togo_active));
                    inStoreIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_in_store_inactive));
                    deliveryIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_delivery_inactive));
                }
                // updateTotals runs after orderType is set, because its breakdown depends on
                // whether the type is delivery.
                updateTotals();
            }
        }else{
            ((BasicActivity) Objects.requireNonNull(getActivity())).displayMessage(R.string.not_supported, R.color.red_message, 2000);
        }
    }

    /**
     * Same gate and re-selection rule as selectTogo, applied to in-store, and it also shows the
     * table number field.
     */
    private void selectInStore(View view){
        if(AppState.selectedStore.getPermissions().isInStore()&&AppState.selectedStore.getServices().isInStore()&&((!AppUtils.isMenutiumFlavor())==AppState.selectedStore.getPermissions().isAppOwner()||AppState.selectedStore.getPermissions().isAppOwner())) {
            if (!orderType.equals("in_store")) {
                setConfirmEnabled(true);
                orderType = "in_store";
                tableNumberLayout.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.location_selection_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.delivery_fee_layout).setVisibility(View.GONE);
                if(getActivity()!=null) {
                    ((BasicActivity) getActivity()).hideMessage();
                }
                if(getContext()!=null) {
                    inStoreIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_in_store_active));
                    togoIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_togo_inactive));
                    deliveryIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_delivery_inactive));
                }
                updateTotals();
            }
        }else{
            ((BasicActivity) Objects.requireNonNull(getActivity())).displayMessage(R.string.not_supported, R.color.red_message, 2000);
        }
    }

    /**
     * Resets to no order type with all icons inactive, then may pick one automatically; the reset
     * lets the select methods, which ignore re-selection, apply the chosen type. The
     * hasOnClickListeners checks keep a later call from replacing the handlers.
     */
    public final void refreshOrderTypes(){

        orderType = "";
        if(getContext()!=null) {
            inStoreIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_in_store_inactive));
            togoIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_togo_inactive));
            deliveryIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_delivery_inactive));
        }

        if(!inStoreIcon.hasOnClickListeners()) {
            inStoreIcon.setOnClickListener(this::selectInStore);
        }

        if(!togoIcon.hasOnClickListeners()) {
            togoIcon.setOnClickListener(this::selectTogo);
        }

        if(!deliveryIcon.hasOnClickListeners()) {
            deliveryIcon.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    // Delivery needs permissions and services, a non-empty zone map and the same
                    // flavor condition as the other types; otherwise a not-yet-supported message
                    // names the store.
                    if(AppState.selectedStore.getPermissions().isDelivery()&&AppState.selectedStore.getServices().isDelivery()&&!AppUtils.isMapEmpty(AppState.selectedStore.getDeliveryZonesMap())&&((!AppUtils.isMenutiumFlavor())==AppState.selectedStore.getPermissions().isAppOwner()||AppState.selectedStore.getPermissions().isAppOwner())) {
                        // When some zone minimum is reached: with no point picked the breakdown
                        // stays hidden until one is chosen, and with a point the cached zone is
                        // applied again.
                        if(isZoneCovering(cart.getTotalPrice(), AppState.selectedStore.getDeliveryZonesMap())){
                            if(selectedCoordinate == null){
                                orderFeePriceLayout.setVisibility(View.GONE);
                                if(paymentTypeLayout!=null) {
                                    paymentTypeLayout.setVisibility(View.GONE);
                                }
                            } else{
                                applyDeliveryZone(AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId));
                            }
                            if(!orderType.equals("delivery")) {
                                rootView.findViewById(R.id.location_selection_layout).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.delivery_fee_layout).setVisibility(View.VISIBLE);
                                if (getActivity() != null) {
                                    ((BasicActivity) getActivity()).hideMessage();
                                }
                            }
                        }else{
                            // No zone minimum is reached: confirm is disabled and the message
                            // shows the smallest minimum isZoneCovering has just found.
                            setConfirmEnabled(false);
                            rootView.findViewById(R.id.location_selection_layout).setVisibility(View.GONE);
                            rootView.findViewById(R.id.delivery_fee_layout).setVisibility(View.GONE);
                            orderFeePriceLayout.setVisibility(View.GONE);
                            if(paymentTypeLayout!=null) {
                                paymentTypeLayout.setVisibility(View.GONE);
                            }
                            if(getActivity()!=null) {
                                ((BasicActivity) getActivity()).displayMessage(getString(R.string.delivery_minimum_price, AppUtils.displayPrice(minDeliveryPrice, true, Constants.country.getId()), AppState.selectedStore.getInformation().getName()), R.color.red_message, 0);
                            }
                        }
                        // Delivery is marked selected even when no minimum is reached, with
                        // confirm left disabled.
                        if(!orderType.equals("delivery")) {
                            orderType = "delivery";
                            tableNumberLayout.setVisibility(View.GONE);
                            if(getContext()!=null) {
                                deliveryIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_delivery_active));
                                inStoreIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_in_store_inactive));
                                togoIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.order_type_togo_inactive));
                            }
                        }
                    }else{
                        if(getActivity()!=null) {
                            ((BasicActivity) getActivity()).displayMessage(getActivity().getString(R.string.delivery_not_yet_supported, AppState.selectedStore.getInformation().getName()), R.color.red_message, 2000);
                        }
                    }
                }
            });
        }

        // Auto-selection order: in-store when acquiredInStorePermissionOnly holds, to-go when
        // acquiredTogoPermissionOnly holds, in-store when in-store and to-go are enabled in both
        // permissions and services and delivery in neither, and delivery when
        // acquiredDeliveryPermissionOnly holds or delivery is enabled in both, since A || (!A &&
        // B) equals A || B. Otherwise no type is chosen.
        if(AppState.selectedStore.getPermissions().acquiredInStorePermissionOnly()){
            inStoreIcon.performClick();
        }else if(AppState.selectedStore.getPermissions().acquiredTogoPermissionOnly()){
            togoIcon.performClick();
        }else if(AppState.selectedStore.getPermissions().isInStore()&&AppState.selectedStore.getPermissions().isTogo()&&AppState.selectedStore.getServices().isInStore()&&AppState.selectedStore.getServices().isTogo()&&!AppState.selectedStore.getPermissions().isDelivery()&&!AppState.selectedStore.getServices().isDelivery()){
            inStoreIcon.performClick();
        }else if(AppState.selectedStore.getPermissions().acquiredDeliveryPermissionOnly()||!AppState.selectedStore.getPermissions().acquiredDeliveryPermissionOnly()&&(AppState.selectedStore.getPermissions().isDelivery()&&AppState.selectedStore.getServices().isDelivery())){
            deliveryIcon.performClick();
        }
    }

    /**
     * Returns true at the first zone, in map iteration order, whose minimum the total reaches,
     * while lowering minDeliveryPrice to the smallest minimum seen; because of the early return it
     * reflects only the zones visited. Example: minimums 15 then 10 and a total of 12 give true
     * with minDeliveryPrice 10; a total of 8 gives false with 10.
     */
    public final boolean isZoneCovering(double totalPrice, Map<String, DeliveryZone> deliveryZonesMap) {
        for(DeliveryZone deliveryZone : deliveryZonesMap.values()){
            // A zone minimum of 0 leaves the field at 0, so the next zone's minimum replaces it.
            if(minDeliveryPrice == 0){
                minDeliveryPrice = deliveryZone.getMinimumDeliveryPrice();
            }else{
                if(deliveryZone.getMinimumDeliveryPrice()<minDeliveryPrice) {
                    minDeliveryPrice = deliveryZone.getMinimumDeliveryPrice();
                }
            }
            if(totalPrice>=deliveryZone.getMinimumDeliveryPrice()){
                return true;
            }
        }
        return false;
    }

    private void onLocationClick(View view) {
        showLocationPicker();
    }

    /**
     * Hides the breakdown and payment row until the new point's zone resolves, stores a copy of
     * the point, shows its name and starts checkLocation.
     */
    public final void onLocationPicked(double latitude, double longitude, String locationName) {

        if (getActivity() != null) {
            progressBar.setVisibility(View.GONE);
            ((BasicActivity) getActivity()).hideMessage();
        }

        Coordinate coordinate;
        try {
            coordinate = new Coordinate(latitude, longitude);
            orderFeePriceLayout.setVisibility(View.GONE);
            if(paymentTypeLayout!=null) {
                paymentTypeLayout.setVisibility(View.GONE);
            }
            selectedCoordinate = new Coordinate(coordinate.getLatitude(), coordinate.getLongitude());
            deliveryAddressText.setText(locationName);
            if (getActivity() != null) {
                ((BasicActivity) getActivity()).hideMessage();
            }
            checkLocation();
        }catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 310 with RESULT_OK is handled; missing coordinate extras become 0 and
        // go through the same onLocationPicked path as a picker result.
        if(requestCode == 310 && resultCode  == Activity.RESULT_OK && getContext() != null){
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            Address address = null;
            try {
                // A failed parcel read leaves address null, which selects the unknown-location
                // label.
                address = data.getParcelableExtra("address");
            }catch(Exception ignored){}
            String addressLine = address!=null?address.getAddressLine(0):getString(R.string.leku_unknown_location);
            onLocationPicked(latitude, longitude, addressLine);
        }
    }

    @Override
    public void onDestroyView() {
        // Each cleanup step has its own try so a failure in one does not skip the others; the
        // listeners are removed from the same paths listenStorePermissions added them to.
        try {
            AppUtils.cancelAsyncTask(directionsTask);
        }catch(Exception ignored){ }
        try{
            database.child("stores_permissions").child(AppState.selectedStore.getStoreId()).removeEventListener(permissionsListener);
        }catch(Exception ignored){ }
        try{
            database.child("stores_services").child(AppState.selectedStore.getStoreId()).removeEventListener(servicesListener);
        }catch(Exception ignored){ }
        super.onDestroyView();
    }

    @Override
    public void onPause(){
        // Same cleanup as onDestroyView, run on every pause; onResume adds the listeners again.
        try {
            AppUtils.cancelAsyncTask(directionsTask);
        }catch(Exception ignored){ }
        try{
            database.child("stores_permissions").child(AppState.selectedStore.getStoreId()).removeEventListener(permissionsListener);
        }catch(Exception ignored){ }
        try{
            database.child("stores_services").child(AppState.selectedStore.getStoreId()).removeEventListener(servicesListener);
        }catch(Exception ignored){ }
        storeListenersPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity()!=null) {
            getActivity().setTitle(getString(R.string.confirmation));
        }
        // The listeners removed in onPause listen again.
        if(storeListenersPaused) {
            storeListenersPaused = false;
            // The re-added listeners deliver current data again and lower the shared counter
            // further below zero, so a resume does not reset the chosen order type.
            database.child("stores_permissions").child(AppState.selectedStore.getStoreId()).addValueEventListener(permissionsListener);
            database.child("stores_services").child(AppState.selectedStore.getStoreId()).addValueEventListener(servicesListener);
        }
        // orderCreator exists only after a submit; it gets the current activity and the same cash
        // test SendOrderClickListener uses.
        if(orderCreator!=null) {
            orderCreator.refreshWeakRefObjects(getActivity(), paymentTypeText == null || paymentTypeText.getText().toString().equals(getString(R.string.cash)));
        }
    }

    /**
     * Reads the store's delivery partner id once; PartnerLookupListener then reads the partner's
     * name. With storeListener true each outcome ends by enabling confirm; with false, failures
     * show an internal error and a found partner runs onReady.
     */
    public final void fetchDeliveryPartner(boolean storeListener, Callable<Void> onReady) {
        database.child("stores_partners").child(AppState.selectedStore.getStoreId()).child("delivery_partner_id").addListenerForSingleValueEvent(new PartnerLookupListener(this, storeListener, onReady));
    }
}
