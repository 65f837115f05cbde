/*
 * First step of the delivery-partner lookup started by CheckoutFragment.fetchDeliveryPartner: it
 * stores the partner id on the fragment and chains PartnerNameListener to read the partner's name.
 * storeListener picks the failure handling: true, for the lookup at screen start, enables confirm;
 * false, for the lookup at submit time, shows an internal error. onReady is only carried for
 * PartnerNameListener to run.
 */
package app.screens;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.concurrent.Callable;

public class PartnerLookupListener implements ValueEventListener {

    public final boolean storeListener;
    public final CheckoutFragment fragment;
    public final Callable onReady;

    public PartnerLookupListener(CheckoutFragment fragment, boolean storeListener, Callable onReady) {
        this.fragment = fragment;
        this.storeListener = storeListener;
        this.onReady = onReady;
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        if(storeListener) {
            fragment.setConfirmEnabled(true);
        }else{
            fragment.showInternalError();
        }
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        if(dataSnapshot.getValue()!=null){
            // The stored value is cast to String; a value of another type throws from this
            // callback.
            fragment.partnerId = (String) dataSnapshot.getValue();
            if(fragment.partnerId!=null){
                // Reads delivery_partners_profiles/<id>/name once; confirm handling and onReady
                // continue in PartnerNameListener.
                fragment.database.child("delivery_partners_profiles").child(fragment.partnerId).child("name").addListenerForSingleValueEvent(new PartnerNameListener(this));
            }else{
                if(storeListener) {
                    fragment.setConfirmEnabled(true);
                }else{
                    fragment.showInternalError();
                }
            }
        }else{
            if(storeListener) {
                fragment.setConfirmEnabled(true);
            }else{
                fragment.showInternalError();
            }
        }
    }
}
