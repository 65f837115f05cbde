/*
 * Turns a cart and the checkout choices into an order, checks it, sends it as JSON under
 * pending_orders in the Realtime Database, and then waits for a status string to come back at that
 * same node. The constructor copies the inputs and works out the total. startOrderCreationProcess
 * calls createFireStoreOrder, which fills the Order, merges changed profile fields into Firestore
 * and wraps the result. When a partner delivery has no partner id, the id is read first and the
 * send happens in a callback. The outcome of the write goes to OrderJSONListener. The server's
 * verdict goes to OrderCreationResultListener and to on-screen messages, but only after
 * listenToPendingOrder has been attached.
 */
package project.iobird.menutiumandroid.controls;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.GsonBuilder;

import app.auth.AppState;
import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.models.Cart;
import project.iobird.menutiumandroid.models.Coordinate;
import project.iobird.menutiumandroid.models.DeliveryZone;
import project.iobird.menutiumandroid.models.FireStoreOrder;
import project.iobird.menutiumandroid.models.LoyaltyPoints;
import project.iobird.menutiumandroid.models.Order;
import project.iobird.menutiumandroid.models.UserProfile;

/**
 * Keeps every checkout input in fields so that the asynchronous database callbacks can still read
 * them after the method that started the work has returned.
 */
public class OrderCreatorNew implements Serializable {

    /**
     * Static, so every instance shares one reference; refreshWeakRefObjects or a new instance
     * replaces it. Because it is weak, get() can return null once the activity is gone.
     */
    private static WeakReference<Activity> mActivity;

    /**
     * Built in startOrderCreationProcess and kept in a field so the partner lookup callback can
     * add the partner fields to this same object before it is serialized.
     */
    private FireStoreOrder tempFireStoreOrder;
    /**
     * Filled with putAll, so adding or removing keys in the caller's map later does not change
     * this map; it is attached to the outgoing order at the very end of createFireStoreOrder.
     */
    private Map<String, Object> currentUserOrdersCount = new HashMap();
    /**
     * SHA-512 digest of the exact JSON string that was written; stays null until a JSON has been
     * built.
     */
    private String orderHashPrint;

    /**
     * Kept so removePendingOrderListener can detach the exact listener that listenToPendingOrder
     * added.
     */
    private ValueEventListener pendingOrderListener;
    private OrderCreatorNew.OrderJSONListener orderJSONListener;
    private OrderCreatorNew.OrderCreationResultListener orderCreationResultListener;

    private Cart cart;
    private Order order;
    private Coordinate chosenLocation;
    private String userAddress;
    private double deliveryFee;
    private double paidWithLoyalty;
    private double totalOrderDiscount;
    private String orderType;
    private UserProfile userProfileToSend;
    private String currentScope;
    private String deliveryPartnerId;
    private String deliveryPartnerName;
    private double distanceToStore;
    private String shapeZoneName;
    private boolean isPaidWithCash;
    private LoyaltyPoints currentLoyaltyPoints;
    private DeliveryZone fixedDeliveryZone;
    private double orderTotalPrice;

    public OrderCreatorNew(Activity activity, Order order, Cart cart, Coordinate chosenLocation, String userAddress,
                           double deliveryFee, double paidWithLoyalty, double totalOrderDiscount, String orderType,
                           UserProfile userProfileToSend, String currentScope, String deliveryPartnerId,
                           String deliveryPartnerName, double distanceToStore, String shapeZoneName,
                           boolean isPaidWithCash, LoyaltyPoints currentLoyaltyPoints, DeliveryZone fixedDeliveryZone,
                           Map<String, Object> currentUserOrdersCount) {
        this.mActivity = new WeakReference<>(activity);
        this.order = order;
        this.cart = cart;
        // The coordinates are copied into a new Coordinate, so later changes to the caller's
        // object are not seen. A null location stays null, and createFireStoreOrder later rejects
        // a delivery order without one.
        if (chosenLocation != null) {
            this.chosenLocation = new Coordinate(chosenLocation.getLatitude(), chosenLocation.getLongitude());
        }
        this.userAddress = userAddress;
        this.deliveryFee = deliveryFee;
        this.paidWithLoyalty = paidWithLoyalty;
        this.totalOrderDiscount = totalOrderDiscount;
        this.orderType = orderType;
        this.userProfileToSend = userProfileToSend;
        this.currentScope = currentScope;
        this.deliveryPartnerId = deliveryPartnerId;
        this.deliveryPartnerName = deliveryPartnerName;
        this.distanceToStore = distanceToStore;
        this.shapeZoneName = shapeZoneName;
        this.isPaidWithCash = isPaidWithCash;
        this.currentLoyaltyPoints = currentLoyaltyPoints;
        this.fixedDeliveryZone = fixedDeliveryZone;
        // A null or empty map from the caller becomes an empty map rather than a null entry.
        this.currentUserOrdersCount.putAll(AppUtils.isMapEmpty(currentUserOrdersCount) ? new HashMap<>() : currentUserOrdersCount);
        // Cart and orderType must be non-null here, because calculateOrderTotalPrice calls methods
        // on both.
        calculateOrderTotalPrice();
    }

    /**
     * Reports only whether the JSON write to pending_orders finished, not whether the server
     * accepted the order.
     */
    public interface OrderJSONListener {
        void onOrderSent(boolean isPaidWithCash);
        void onFailedToSend();
    }

    /**
     * Receives the status written back to pending_orders: onSuccessfulResult for "success", and
     * onResultReceived with the error code for any listed error status.
     */
    public interface OrderCreationResultListener {
        void onResultReceived(String result);
        void onSuccessfulResult();
    }

    public void setOrderJSONListener(OrderCreatorNew.OrderJSONListener orderJSONListener) {
        this.orderJSONListener = orderJSONListener;
    }

    public void setOrderCreationResultListener(OrderCreatorNew.OrderCreationResultListener orderCreationResultListener) {
        this.orderCreationResultListener = orderCreationResultListener;
    }

    /**
     * Lets the caller attach a new activity, for example after it was recreated, and change the
     * payment choice before the order is built again.
     */
    public void refreshWeakRefObjects(Activity activity, boolean isPaidWithCash) {
        this.mActivity = new WeakReference<>(activity);
        this.isPaidWithCash = isPaidWithCash;
    }

    /**
     * Does nothing when listenToPendingOrder has not run. It needs order.getOrderId() to be
     * non-null to build the path.
     */
    public void removePendingOrderListener() {
        if (pendingOrderListener != null) {
            Constants.dbRef().child("pending_orders").child(order.getOrderId()).removeEventListener(pendingOrderListener);
        }
    }

    /**
     * Refreshes the cart sums first. Example: a cart of 20.000, discount 2, loyalty 3 and delivery
     * fee 1.5 on a delivery order gives 20 − 2 − 3 + 1.5 = 16.5; a pickup order with the same cart
     * gives 15.
     */
    private void calculateOrderTotalPrice() {
        cart.productsCountAndTotalPrice();
        if (orderType.equals("delivery") && deliveryFee > 0) {
            // The number of rounding digits comes from the country setting and falls back to 3
            // when no country is set.
            orderTotalPrice = AppUtils.roundPriceToChosenScale((cart.getTotalPrice() - totalOrderDiscount - paidWithLoyalty + deliveryFee), Constants.country != null ? Constants.country.getDecimalPointDigits() : 3);
        } else {
            orderTotalPrice = AppUtils.roundPriceToChosenScale((cart.getTotalPrice() - totalOrderDiscount - paidWithLoyalty), Constants.country != null ? Constants.country.getDecimalPointDigits() : 3);
        }
    }

    /**
     * Makes two chained single reads, first the store's partner id and then that partner's name,
     * and runs orderCreationProcess only after both have returned. A missing id or a cancelled
     * read calls onFailedToSend and the callback is not run. A missing name still goes ahead,
     * using a default.
     */
    private void doubleCheckDeliveryPartnerID(Callable<Void> orderCreationProcess) {
        FirebaseDatabase.getInstance().getReference().child("stores_partners").child(AppState.selectedStore.getStoreId()).child("delivery_partner_id").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    // Overwrites the partner id passed to the constructor with the stored value. A
                    // value that is not a String would throw ClassCastException here.
                    deliveryPartnerId = (String) snapshot.getValue();
                    if (deliveryPartnerId!=null) {
                        FirebaseDatabase.getInstance().getReference().child("delivery_partners_profiles").child(deliveryPartnerId).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (snapshot.getValue() != null) {
                                    deliveryPartnerName = (String) snapshot.getValue();
                                }
                                // A missing or empty name becomes "partner", so the order is never
                                // sent with a blank partner name.
                                deliveryPartnerName = TextUtils.isEmpty(deliveryPartnerName) ? "partner" : deliveryPartnerName;
                                try {
                                    // Any exception that escapes the callback is reported as a
                                    // failed send.
                                    orderCreationProcess.call();
                                } catch (Exception e) {
                                    if (orderJSONListener != null) {
                                        orderJSONListener.onFailedToSend();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                if (orderJSONListener != null) {
                                    orderJSONListener.onFailedToSend();
                                }
                            }
                        });
                    } else {
                        if (orderJSONListener != null) {
                            orderJSONListener.onFailedToSend();
                        }
                    }
                } else {
                    if (orderJSONListener != null) {
                        orderJSONListener.onFailedToSend();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (orderJSONListener != null) {
                    orderJSONListener.onFailedToSend();
                }
            }
        });
    }

    /**
     * Deletes the pending node once a final status has been handled, so the status is not left
     * behind at that path.
     */
    private void removeOrderFromPendingOrder() {
        Constants.dbRef().child("pending_orders").child(order.getOrderId()).removeValue();
    }

    private void sendOrderJsonToDatabase(String orderID, String orderJSON) {
        // The whole order is stored as one JSON string value. The completion result picks
        // onOrderSent or onFailedToSend.
        Constants.dbRef().child("pending_orders").child(orderID).setValue(orderJSON).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    if (orderJSONListener != null) {
                        orderJSONListener.onOrderSent(isPaidWithCash);
                    }
                } else {
                    if (orderJSONListener != null) {
                        orderJSONListener.onFailedToSend();
                    }
                }
            }
        });
    }

    /**
     * Changes the Order that is passed in and returns a FireStoreOrder wrapped around it. It
     * throws a plain Exception at the first required value that is missing or empty, so the caller
     * only learns that building failed.
     */
    public FireStoreOrder createFireStoreOrder(Order order) throws Exception {
        if (totalOrderDiscount > 0) {
            // Discount and total are always rounded to 3 digits here, whatever the country's digit
            // setting.
            order.setTotalDiscount(AppUtils.roundPriceToChosenScale(totalOrderDiscount, 3));
        }
        // A null current user throws NullPointerException. startOrderCreationProcess catches it
        // like the explicit checks and reports a failed send.
        order.setUserUid(FirebaseAuthHelper.getCurrentUser().getUid());
        // It means the user not signed in successfully
        if (TextUtils.isEmpty(order.getUserUid())) {
            throw new Exception();
        }
        // Recomputes the total so that any cart changes since construction are included.
        calculateOrderTotalPrice();
        order.setTotalPrice(AppUtils.roundPriceToChosenScale(orderTotalPrice, 3));
        order.setStoreId(AppState.selectedStore.getStoreId());
        if (TextUtils.isEmpty(order.getStoreId())) {
            throw new Exception();
        }
        order.setStoreName(AppState.selectedStore.getInformation().getName());
        if (TextUtils.isEmpty(order.getStoreName())) {
            throw new Exception();
        }
        order.setCurrency(BasicActivity.currency);
        // The items map is built from the cart, so an empty cart fails the check below.
        order.generateItemsMap(cart);
        if (AppUtils.isMapEmpty(order.getItems())) {
            throw new Exception();
        }
        order.setStatus("received");
        order.setOrderType(orderType);
        if (TextUtils.isEmpty(order.getOrderType())) {
            throw new Exception();
        }
        order.setUserName(userProfileToSend.getName());
        if (TextUtils.isEmpty(order.getUserName())) {
            throw new Exception();
        }
        order.setUserPhone(userProfileToSend.getPhone());
        if (TextUtils.isEmpty(order.getUserPhone())) {
            throw new Exception();
        }
        order.setNote(cart.getUserNote());
        // Needs a live activity to resolve the app name string.
        order.setAppName(mActivity.get().getString(R.string.app_name));
        order.setPlatform("android");
        order.setAppVersion("6.4.20");
        order.setPaidWithLoyalty(paidWithLoyalty);
        // Paying any amount with loyalty points needs a loyalty record whose id goes into the
        // order.
        if (paidWithLoyalty > 0) {
            if (currentLoyaltyPoints == null) {
                throw new Exception();
            }
            order.setLoyaltyPointsID(currentLoyaltyPoints.getId());
        }
        // Paid is the inverse of cash: a cash order is sent unpaid.
        order.setPaid(!isPaidWithCash);

        // Collects only the profile fields that differ from the cached profile, so that an
        // unchanged profile causes no Firestore write.
        Map user_data = new HashMap();

        if (orderType.equals("delivery")) {
            // The address is kept only when it is non-empty and does not contain the text of
            // R.string.delivery_position.
            if (!TextUtils.isEmpty(userAddress) && !userAddress.contains(mActivity.get().getString(R.string.delivery_position))) {
                order.setUserAddress(userAddress);
            }
            order.setDeliveryFee(deliveryFee);
            // A delivery order with no usable location is rejected.
            if (chosenLocation == null || !chosenLocation.locationAvailable()) {
                throw new Exception();
            } else {
                // Stored as "lat,lng"; a location of 1.5 and 2.25 gives "1.5,2.25".
                order.setUserCoordinates(chosenLocation.getLatitude() + "," + chosenLocation.getLongitude());
                // Each changed field is set both in user_data and in the cached profile, so the
                // next order skips fields that have not changed.
                if (BasicActivity.currentUserProfile.getLastLocation() == null ||
                        !BasicActivity.currentUserProfile.getLastLocation().equals(order.getUserCoordinates())) {
                    user_data.put("last_location", order.getUserCoordinates());
                    BasicActivity.currentUserProfile.setLastLocation(order.getUserCoordinates());
                }
                if (BasicActivity.currentUserProfile.getAddress() == null ||
                        !BasicActivity.currentUserProfile.getAddress().equals(userAddress)) {
                    user_data.put("address", userAddress);
                    BasicActivity.currentUserProfile.setAddress(userAddress);
                }
            }
        }

        if (BasicActivity.currentUserProfile.getOrdersShareScope() == null || !BasicActivity.currentUserProfile.getOrdersShareScope().equals(currentScope)) {
            user_data.put("orders_share_scope", currentScope);
            BasicActivity.currentUserProfile.setOrdersShareScope(currentScope);
        }

        // Name and phone are only filled in when the profile has none; an existing value is never
        // overwritten.
        if (TextUtils.isEmpty(BasicActivity.currentUserProfile.getName())) {
            user_data.put("name", order.getUserName());
            BasicActivity.currentUserProfile.setName(order.getUserName());
        }

        if (TextUtils.isEmpty(BasicActivity.currentUserProfile.getPhone())) {
            user_data.put("phone", order.getUserPhone());
            BasicActivity.currentUserProfile.setPhone(order.getUserPhone());
        }

        // Follows the paid flag: a paid order counts as "credit_card" and an unpaid one as "cash".
        String paymentType = order.isPaid() ? "credit_card" : "cash";
        if (TextUtils.isEmpty(BasicActivity.currentUserProfile.getLastPaymentType()) || !BasicActivity.currentUserProfile.getLastPaymentType().equals(paymentType)) {
            user_data.put("last_payment_type", paymentType);
            BasicActivity.currentUserProfile.setLastPaymentType(paymentType);
        }

        if (!user_data.isEmpty()) {
            // Merge keeps the other profile fields. The write is not awaited and starts before the
            // partner and zone checks below, so the profile can be updated even if one of those
            // checks then throws.
            FirebaseFirestore.getInstance().collection("users_profiles").document(FirebaseAuthHelper.getCurrentUser().getUid()).set(user_data, SetOptions.merge());
        }

        FireStoreOrder fireStoreOrder = new FireStoreOrder(order);
        // Distance takes precedence over zone name and is multiplied by 1000, so 2.5 becomes 2500.
        // The zone name is used only when the distance is zero or negative.
        if (distanceToStore > 0) {
            fireStoreOrder.setDistance(distanceToStore * 1000);
        } else if (!TextUtils.isEmpty(shapeZoneName)) {
            fireStoreOrder.setZoneName(shapeZoneName);
        }
        // Any scope other than "public" or "private" leaves both flags at their defaults.
        if (currentScope.equals("public")) {
            fireStoreOrder.setPublic(true);
            fireStoreOrder.setPrivate(false);
        } else if (currentScope.equals("private")) {
            fireStoreOrder.setPublic(false);
            fireStoreOrder.setPrivate(true);
        }

        // Checks the zone found through AppState. When that zone is delivered by a partner and no
        // id is known, building fails here, so the later lookup in startOrderCreationProcess only
        // runs when the fixed zone, not this one, says partner.
        if (!TextUtils.isEmpty(AppState.userDeliveryZoneId) && AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId) != null
                && AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId).getDeliveredBy().equals("partner")) {
            fireStoreOrder.setDeliveryPartnerId(deliveryPartnerId);
            fireStoreOrder.setDeliveryPartnerName(deliveryPartnerName);
            if (TextUtils.isEmpty(fireStoreOrder.getDeliveryPartnerId())) {
                throw new Exception();
            }
        }

        // Both photos are optional: any exception, such as a missing photo object, is ignored and
        // the URL stays unset.
        try {
            fireStoreOrder.setUserPhoto(BasicActivity.currentUserProfile.getPhoto().getUrl());
        } catch (Exception ignored) { }
        try {
            fireStoreOrder.setRestaurantPhoto(AppState.selectedStore.getInformation().getLogo().getUrl());
        } catch (Exception ignored) { }
        if (Constants.levelOneZone != null && !AppUtils.isMapEmpty(Constants.levelOneZone.getName())) {
            // A zone whose "default" name is "all" is sent as "all"; any other zone is sent by its
            // id. A name map without a "default" key would throw here.
            fireStoreOrder.setLevelOneZoneID(Constants.levelOneZone.getName().get("default").equals("all") ? "all" : Constants.levelOneZone.getId());
        }
        if (Constants.levelTwoZone != null && !AppUtils.isMapEmpty(Constants.levelTwoZone.getName())) {
            fireStoreOrder.setLevelTwoZoneID(Constants.levelTwoZone.getName().get("default").equals("all") ? "all" : Constants.levelTwoZone.getId());
        }
        // For this flavor the store must have both zone ids, or the order is rejected.
        if (AppUtils.isMenutiumFlavor()) {
            if (AppState.selectedStore.getInformation() == null)
                throw new Exception();
            if (TextUtils.isEmpty(AppState.selectedStore.getInformation().getLevelOneZoneID()))
                throw new Exception();
            fireStoreOrder.setStoreLevelOneZoneID(AppState.selectedStore.getInformation().getLevelOneZoneID());
            if (TextUtils.isEmpty(AppState.selectedStore.getInformation().getLevelTwoZoneID()))
                throw new Exception();
            fireStoreOrder.setStoreLevelTwoZoneID(AppState.selectedStore.getInformation().getLevelTwoZoneID());
        }
        fireStoreOrder.setUserOrdersCount(currentUserOrdersCount);
        return fireStoreOrder;
    }

    /**
     * Assumes the activity is a BasicActivity; a gone activity or a failed cast is silently
     * ignored.
     */
    public void showOrderSuccessfullySent() {
        try {
            ((BasicActivity) mActivity.get()).displayMessage(R.string.sent_order, R.color.green_message, 2000);
        } catch (Exception ignored) {}
    }

    /**
     * Hides the progress bar and shows the failure message, then shows a hint 2000 ms later, after
     * the first message's 2000 ms display. Exceptions are recorded in Crashlytics.
     */
    public void showFailedToSendOrder() {
        if (mActivity.get() != null) {
            try {
                ((BasicActivity) mActivity.get()).progressBar.setVisibility(View.GONE);
                ((BasicActivity) mActivity.get()).displayMessage(R.string.failed_to_send_order, R.color.red_message, 2000);
                new Handler().postDelayed(() -> {
                    try {
                        ((BasicActivity) mActivity.get()).displayMessage(R.string.refresh_or_check_internet, R.color.red_message, 2000);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }, 2000L);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Adds a persistent listener on the order's pending node. The node first holds the order JSON,
     * which matches none of the cases, so nothing happens until the server replaces it with
     * "success" or one of the listed error codes. Any other value is ignored and the listener
     * stays attached.
     */
    public void listenToPendingOrder() {
        pendingOrderListener = Constants.dbRef().child("pending_orders").child(order.getOrderId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String status = (String) snapshot.getValue();
                    if (!TextUtils.isEmpty(status)) {
                        switch (status) {
                            case "success":
                                // The listener is detached before the node is deleted, so the
                                // deletion is not handled again; a snapshot that no longer exists
                                // would be skipped by the exists check anyway.
                                removePendingOrderListener();
                                removeOrderFromPendingOrder();
                                showOrderSuccessfullySent();
                                if (orderCreationResultListener != null) {
                                    orderCreationResultListener.onSuccessfulResult();
                                }
                                break;
                            case "error_pending_order":
                            case "error_received_data":
                            case "error_order_number":
                            case "error_function_crashed":
                            case "error_write_firestore":
                            case "error_hash":
                            case "error_country_id":
                            case "error_loyalty":
                                removePendingOrderListener();
                                removeOrderFromPendingOrder();
                                showFailedToSendOrder();
                                if (orderCreationResultListener != null) {
                                    orderCreationResultListener.onResultReceived(status);
                                }
                                break;
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    /**
     * Entry point for sending. Any failure in building, looking up or serializing ends in
     * onFailedToSend, while success is reported later by sendOrderJsonToDatabase.
     */
    public void startOrderCreationProcess() {
        try {
            tempFireStoreOrder = createFireStoreOrder(order);
            // Takes the lookup path only for a delivery order that has no partner id yet and whose
            // fixed zone is delivered by a partner.
            if (orderType.equals("delivery") && TextUtils.isEmpty(tempFireStoreOrder.getDeliveryPartnerId()) && fixedDeliveryZone != null && fixedDeliveryZone.getDeliveredBy().equals("partner")) {
                doubleCheckDeliveryPartnerID(new Callable<Void>() {
                    @Override
                    public Void call() {
                        try {
                            // Copies the values that doubleCheckDeliveryPartnerID just read into
                            // the order that was already built.
                            tempFireStoreOrder.setDeliveryPartnerId(deliveryPartnerId);
                            tempFireStoreOrder.setDeliveryPartnerName(deliveryPartnerName);
                            GsonBuilder gson = new GsonBuilder();
                            // Only fields marked with @Expose go into the JSON.
                            gson.excludeFieldsWithoutExposeAnnotation();
                            String jsonOrder = gson.create().toJson(tempFireStoreOrder);
                            // The hash is taken over exactly the string that is sent, so it
                            // matches what is stored in pending_orders.
                            orderHashPrint = CryptLib.sha512Hash(jsonOrder);
                            sendOrderJsonToDatabase(tempFireStoreOrder.getOrderId(), jsonOrder);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            if (orderJSONListener != null) {
                                orderJSONListener.onFailedToSend();
                            }
                        }
                        // Callable<Void> has to return a value, so null is returned; failures have
                        // already been reported above.
                        return null;
                    }
                });
            } else {
                GsonBuilder gson = new GsonBuilder();
                gson.excludeFieldsWithoutExposeAnnotation();
                String jsonOrder = gson.create().toJson(tempFireStoreOrder);
                orderHashPrint = CryptLib.sha512Hash(jsonOrder);
                sendOrderJsonToDatabase(tempFireStoreOrder.getOrderId(), jsonOrder);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (orderJSONListener != null) {
                orderJSONListener.onFailedToSend();
            }
        }
    }

    /**
     * Uses the same formula as calculateOrderTotalPrice, based on the cart total as last computed,
     * and stores the result in orderTotalPrice as a side effect.
     */
    public double getOrderTotalPrice() {
        if (orderType.equals("delivery") && deliveryFee > 0) {
            orderTotalPrice = AppUtils.roundPriceToChosenScale((cart.getTotalPrice() - totalOrderDiscount - paidWithLoyalty + deliveryFee), (Constants.country != null ? Constants.country.getDecimalPointDigits() : 3));
            return orderTotalPrice;
        } else {
            orderTotalPrice = AppUtils.roundPriceToChosenScale((cart.getTotalPrice() - totalOrderDiscount - paidWithLoyalty), (Constants.country != null ? Constants.country.getDecimalPointDigits() : 3));
            return orderTotalPrice;
        }
    }

    public String getOrderID() {
        return order.getOrderId();
    }

    /**
     * Null until startOrderCreationProcess has serialized the order.
     */
    public String getOrderHashPrint() {
        return orderHashPrint;
    }

    public boolean isPaidWithCash() {
        return isPaidWithCash;
    }
}
