/*
 * Checks, as the step after the store lookup, whether the store has the loyalty permission,
 * reading stores_permissions for the store key. If it does, ServicesListener goes on to check the
 * store's services; this listener passes itself so that step can reach the store key, the program
 * snapshot and, through storeListener, the fragment and the barcode. Without the permission,
 * loyalty_unavailable is shown and the content restored.
 */
package app.screens;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.Permissions;

public class PermissionsListener implements ValueEventListener {
    public final StoreLookupListener storeListener;
    public final String storeKey;
    /**
     * The loyalty_program child found by store number; ServicesListener reads the program settings
     * from it.
     */
    public final DataSnapshot storeSnapshot;

    public PermissionsListener(final StoreLookupListener storeListener, final String storeKey, final DataSnapshot storeSnapshot) {
        this.storeListener = storeListener;
        this.storeKey = storeKey;
        this.storeSnapshot = storeSnapshot;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        // A missing permissions record gives null and is treated the same as a disabled loyalty
        // module.
        Permissions permissions = snapshot.getValue(Permissions.class);
        //check permissions module
        if (permissions != null && permissions.isLoyalty()) {
            //check if the loyalty service is enabled for the store
            storeListener.barcodeListener.fragment.database.child("stores_services").child(storeKey).addListenerForSingleValueEvent(new ServicesListener(this));
        } else {
            if (storeListener.barcodeListener.fragment.getActivity() != null)
                ((BasicActivity) storeListener.barcodeListener.fragment.getActivity()).displayMessage(R.string.loyalty_unavailable, R.color.red_message, 6000);

            storeListener.barcodeListener.fragment.progressBarLayout.setVisibility(View.GONE);
            storeListener.barcodeListener.fragment.scrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        storeListener.barcodeListener.fragment.showReadFailure();
    }
}
