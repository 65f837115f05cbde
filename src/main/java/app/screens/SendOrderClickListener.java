/*
 * Submit handler of the confirmation dialog. It disables confirm, saves the typed note into the
 * cart, checks the connection and that the cart has items and a positive total, decides between
 * background cash submission and online payment, and runs OrderSubmitTask now, or first fetches
 * the partner when the zone is partner-delivered and none is known. Each failure path shows a
 * message and enables confirm again, and the dialog is dismissed at the end in every case.
 */
package app.screens;

import android.text.TextUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppState;
import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseAuthHelper;

import java.util.concurrent.Callable;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.Order;

public class SendOrderClickListener extends DebouncedClickListener {
    public final Order order;
    public final TextInputLayout noteLayout;
    public final CheckoutFragment fragment;

    public SendOrderClickListener(CheckoutFragment fragment, TextInputLayout noteLayout, Order order){
        this.fragment = fragment;
        this.noteLayout = noteLayout;
        this.order = order;
    }

    @Override
    public void onSingleClick() {
        // Confirm stays disabled until a failure path or a later step enables it again.
        fragment.setConfirmEnabled(false);
        AppUtils.hideSoftKeyboard(fragment.getActivity());
        String note = AppUtils.getTextFromInputLayout(noteLayout);
        // An empty note leaves any earlier cart note in place.
        if (!TextUtils.isEmpty(note)) {
            if (fragment.cart != null) {
                try {
                    fragment.cart.setUserNote(note);
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
        }

        try {
            if (FirebaseAuthHelper.isDataConnected(fragment.getActivity())) {
                if (fragment.cart != null && !AppUtils.isMapEmpty(fragment.cart.getItems()) && fragment.cart.getTotalPrice() > 0) {

                    // A missing payment row counts as cash, matching the test in onResume.
                    boolean initCash = fragment.paymentTypeText == null || fragment.paymentTypeText.getText().toString().equals(fragment.getString(R.string.cash));

                    Callable callable = new OrderSubmitTask(this, initCash);

                    // The partner is fetched first only for delivery orders without a known
                    // partnerId whose zone's deliveredBy is "partner"; the submit then runs from
                    // PartnerNameListener once the name arrives.
                    if (fragment.orderType.equals("delivery") && TextUtils.isEmpty(fragment.partnerId) && AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId) != null && AppState.selectedStore.getDeliveryZonesMap().get(AppState.userDeliveryZoneId).getDeliveredBy().equals("partner")) {
                        fragment.fetchDeliveryPartner(false, callable);
                    } else {
                        // Runs synchronously within this click.
                        callable.call();
                    }
                } else {
                    if (fragment.getActivity() != null) {
                        ((BasicActivity) fragment.getActivity()).displayMessage(R.string.failed_to_send_order, R.color.red_message, 2000);
                    }
                    fragment.setConfirmEnabled(true);
                }
            } else {
                if (fragment.getActivity() != null) {
                    ((BasicActivity) fragment.getActivity()).displayMessage(R.string.err_no_internet, R.color.red_message, 2000);
                }
                fragment.setConfirmEnabled(true);
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            if (fragment.getActivity() != null) {
                ((BasicActivity) fragment.getActivity()).displayMessage(R.string.failed_to_send_order, R.color.red_message, 2000);
            }
            fragment.setConfirmEnabled(true);
        }
        // Runs after every branch, including caught exceptions, and before a partner lookup's
        // asynchronous submit has finished.
        fragment.confirmDialog.dismiss();
    }
}
