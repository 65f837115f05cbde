/*
 * Shows a bottom sheet with two choices, credit card and cash, and reports the chosen one to a
 * listener before it closes. Callers create it through newInstance, which puts the current type in
 * the arguments and sets the listener directly on the instance. onCreateView looks up the rows and
 * radio buttons and reads the current type. onViewCreated then checks the matching radio and sets
 * each row to send its localized label to the listener.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.auth.DebouncedClickListener;

import project.iobird.menutium.R;

public class PaymentTypeDialog extends BottomSheetDialogFragment {

    /**
     * Set only on the instance, never in the arguments bundle, so it is null after the system
     * recreates the dialog.
     */
    public PaymentTypeListener listener;
    public String paymentType;

    public LinearLayout creditCardLayout;
    public LinearLayout cashLayout;
    public RadioButton creditCardRadio;
    public RadioButton cashRadio;

    /**
     * The type goes into the arguments so it survives recreation; the listener does not.
     */
    public static PaymentTypeDialog newInstance(String paymentType, PaymentTypeListener listener) {
        Bundle args = new Bundle();
        args.putString("KEY_PAYMENT_TYPE", paymentType);
        PaymentTypeDialog fragment = new PaymentTypeDialog();
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    public interface PaymentTypeListener {
        void onPaymentTypeSelected(String paymentType);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.payment_type_dialog, container, false);

        creditCardLayout = root.findViewById(R.id.layout_public);
        cashLayout = root.findViewById(R.id.layout_private);
        creditCardRadio = root.findViewById(R.id.radio_public);
        cashRadio = root.findViewById(R.id.radio_private);

        // Without the argument, credit card is used as the current type.
        if (getArguments() != null && getArguments().containsKey("KEY_PAYMENT_TYPE")) {
            paymentType = getArguments().getString("KEY_PAYMENT_TYPE");
        } else {
            paymentType = getString(R.string.credit_card);
        }

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A dialog recreated by the system has no listener to answer, so it closes.
        if (listener == null) {
            dismiss();
            return;
        }

        updateSelection();

        // Each row sends its own label rather than the current type and then dismisses, so tapping
        // the row that is already selected still reports it.
        creditCardLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                listener.onPaymentTypeSelected(getString(R.string.credit_card));
                dismiss();
            }
        });

        cashLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                listener.onPaymentTypeSelected(getString(R.string.cash));
                dismiss();
            }
        });

    }

    /**
     * Types are compared with the localized label strings, the same ones the rows send to the
     * listener. A value that matches neither leaves both radios as the layout set them.
     */
    public final void updateSelection() {
        if (paymentType.equals(getString(R.string.credit_card))) {
            creditCardRadio.setChecked(true);
            cashRadio.setChecked(false);
        }
        else if (paymentType.equals(getString(R.string.cash))) {
            creditCardRadio.setChecked(false);
            cashRadio.setChecked(true);
        }
    }

}
