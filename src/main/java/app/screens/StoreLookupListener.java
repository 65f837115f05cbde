package app.screens;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.auth.AppUtils;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;

public class StoreLookupListener implements ValueEventListener {
    public final BarcodeLookupListener barcodeListener;

    public StoreLookupListener(final BarcodeLookupListener barcodeListener) {
        this.barcodeListener = barcodeListener;
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        barcodeListener.fragment.showReadFailure();
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        //the store key must exist and must not be an array of results
        if (snapshot.getValue() != null && snapshot.getChildrenCount() == 1) {
            //fetch the store key from the snapshot keys
            for (DataSnapshot permissions : snapshot.getChildren()) {
                String storeKey = permissions.getKey() != null ? permissions.getKey() : "";
                //if the user is in menutium flavor, all stores will be granted access to the program. Otherwise, only the default store
                if (AppUtils.isMenutiumFlavor() || storeKey.equals(barcodeListener.fragment.getString(R.string.default_store_id))) {
                    //check if the loyalty process is available for the store
                    barcodeListener.fragment.database.child("stores_permissions").child(storeKey).addListenerForSingleValueEvent(new PermissionsListener(this, storeKey, permissions));
                } else {
                    if (barcodeListener.fragment.getActivity() != null)
                        ((BasicActivity) barcodeListener.fragment.getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);

                    barcodeListener.fragment.progressBarLayout.setVisibility(View.GONE);
                    barcodeListener.fragment.scrollView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (barcodeListener.fragment.getActivity() != null)
                ((BasicActivity) barcodeListener.fragment.getActivity()).displayMessage(R.string.loyalty_unavailable, R.color.red_message, 6000);

            barcodeListener.fragment.progressBarLayout.setVisibility(View.GONE);
            barcodeListener.fragment.scrollView.setVisibility(View.VISIBLE);
        }
    }
}
