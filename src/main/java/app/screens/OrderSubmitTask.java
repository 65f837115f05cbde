/*
 * Finishes an order submission for SendOrderClickListener, either called at once or after the
 * partner lookup. It gives the order an id if it has none, builds an OrderCreatorNew from the
 * fragment's public fields, then either starts CreateOrderService as a foreground service and
 * navigates away, or opens the online payment fragment with a payment URL. Failing to create the
 * id or start the service shows an error and enables confirm again.
 */
package app.screens;

import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import app.auth.AppState;
import app.auth.AppUtils;

import java.util.concurrent.Callable;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.MyApplication;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.OrderCreatorNew;
import project.iobird.menutiumandroid.services.CreateOrderService;

public class OrderSubmitTask implements Callable<Void> {

    /**
     * True when the payment row is absent or shows the cash label; it picks the service path over
     * the payment fragment.
     */
    public final boolean submitInBackground;
    public final SendOrderClickListener listener;

    public OrderSubmitTask(SendOrderClickListener listener, boolean submitInBackground) {
        this.listener = listener;
        this.submitInBackground = submitInBackground;
    }

    @Override
    public Void call() {
        // An order that already has an id keeps it; otherwise Firestore generates a new document
        // id on the device without writing anything.
        if(TextUtils.isEmpty(listener.order.getOrderId())){
            try {
                String id = FirebaseFirestore.getInstance().collection("orders").document().getId();
                listener.order.setOrderId(id);
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                if (listener.fragment.getActivity() != null) {
                    ((BasicActivity) listener.fragment.getActivity()).displayMessage(R.string.internal_error_persist, R.color.red_message, 2000);
                }
                listener.fragment.setConfirmEnabled(true);
                return null;
            }
        }

        // Built from the fragment's state when submit runs; the delivery zone is looked up through
        // AppState.userDeliveryZoneId only for delivery orders, and the host must be a
        // BasicActivity for the loyalty points.
        listener.fragment.orderCreator = new OrderCreatorNew(listener.fragment.getActivity(), listener.order, listener.fragment.cart, listener.fragment.selectedCoordinate, listener.fragment.deliveryAddressText.getText().toString(), listener.fragment.deliveryFee, listener.fragment.loyaltyPaid, listener.fragment.discountTotal, listener.fragment.orderType, listener.fragment.userProfile, listener.fragment.ordersShareScope, listener.fragment.partnerId, listener.fragment.partnerName, listener.fragment.distanceKm, listener.fragment.zoneName, submitInBackground, ((BasicActivity) listener.fragment.getActivity()).getCurrentLoyaltyPoints(), listener.fragment.orderType.equals("delivery") ? AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId) : null, BasicActivity.currentUserOrdersCount);
        if (submitInBackground) {
            // The order and creator travel as intent extras, so both must be storable in an
            // Intent.
            Intent myIntent = new Intent(MyApplication.getAppContext(), CreateOrderService.class);
            myIntent.putExtra("order", listener.order);
            myIntent.putExtra("order_creator", listener.fragment.orderCreator);
            try {
                // If the service cannot start, the user sees an error, confirm is enabled again
                // and no navigation happens.
                ContextCompat.startForegroundService(MyApplication.getAppContext(), myIntent);
            } catch (Exception ignored) {
                if (listener.fragment.getActivity() != null) {
                    ((BasicActivity) listener.fragment.getActivity()).displayMessage(listener.fragment.getString(R.string.internal_error_persist), R.color.red_message, 0);
                }
                listener.fragment.setConfirmEnabled(true);
                return null;
            }
            ((BasicActivity) listener.fragment.getActivity()).performNavigationClick(R.id.nav_restaurant, false);
        } else {
            // The production URL is used only when permissions and services allow online payment,
            // the provider map has a "name" matching the provider string in this line ignoring
            // case, and the production build check passes; every other case gets the test URL.
            String url = (AppState.selectedStore.getPermissions().isOnlinePayment() && AppState.selectedStore.getServices().isOnlinePayment() && !AppUtils.isMapEmpty(AppState.selectedStore.getInformation().getOnlinePaymentProvider()) && AppState.selectedStore.getInformation().getOnlinePaymentProvider().containsKey("name") && AppState.selectedStore.getInformation().getOnlinePaymentProvider().get("name").toString().toLowerCase().equals("Ingenico".toLowerCase()) )? (AppUtils.isMenutiumProd() ? listener.fragment.getString(R.string.ingenico_payment_prod_url) : listener.fragment.getString(R.string.ingenico_payment_test_url)) : listener.fragment.getString(R.string.ingenico_payment_test_url);
            // Deferred so the dialog dismissal in SendOrderClickListener runs before the fragment
            // swap.
            listener.fragment.openOrderFragmentDeferred(listener.fragment.getActivity().getSupportFragmentManager(), url, listener.order, listener.fragment.orderCreator);
        }
        return null;
    }
}
