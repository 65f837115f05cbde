package app.screens;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import app.auth.AppUtils;
import app.data.LoyaltyTransaction;

import java.util.Map;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;

public class BarcodeLookupListener implements ValueEventListener {
    public final LoyaltyFragment fragment;

    public final String barcode;

    public BarcodeLookupListener(final LoyaltyFragment fragment, final String barcode) {
        this.fragment = fragment;
        this.barcode = barcode;
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        System.out.print(error.getMessage());
        fragment.showReadFailure();
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        //if transactions with this prefix exist
        if (snapshot.getValue() != null) {
            //fetch the transactions that correspond with the id
            Map<String, LoyaltyTransaction> transactionsPerDayMap = snapshot.getValue(new GenericTypeIndicator<Map<String, LoyaltyTransaction>>() {
            });
            //a transaction with the same barcode means the code was already scanned; other tickets
            //of the same store and day don't stop this one
            if (!AppUtils.isMapEmpty(transactionsPerDayMap)) {
                for (LoyaltyTransaction transaction : transactionsPerDayMap.values()) {
                    if (barcode.equals(transaction.getBarcode())) {
                        if (fragment.getActivity() != null)
                            ((BasicActivity) fragment.getActivity()).displayMessage(R.string.code_already_scanned, R.color.red_message, 6000);
                        fragment.progressBarLayout.setVisibility(View.GONE);
                        fragment.scrollView.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        }
        //extract the prefix
        String prefix = barcode.substring(0, fragment.prefixLength);
        //if no transaction is found, look up the loyalty program of the store with this number
        fragment.database.child("loyalty_program").orderByChild("store_number").equalTo(prefix).limitToFirst(1).addListenerForSingleValueEvent(new StoreLookupListener(this));
    }
}
