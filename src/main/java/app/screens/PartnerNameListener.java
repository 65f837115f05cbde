/*
 * Second step of the partner lookup: it stores the partner's name on the fragment, using "partner"
 * when the name is empty. In submit mode (storeListener false) it then runs onReady, the pending
 * OrderSubmitTask, and shows an internal error if that throws; in store mode it ends by enabling
 * confirm whether or not a name was found.
 */
package app.screens;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class PartnerNameListener implements ValueEventListener{

    public final PartnerLookupListener partnerLookupListener;

    public PartnerNameListener(PartnerLookupListener partnerLookupListener) {
        this.partnerLookupListener = partnerLookupListener;
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        if(this.partnerLookupListener.storeListener) {
            this.partnerLookupListener.fragment.setConfirmEnabled(true);
        }else{
            this.partnerLookupListener.fragment.showInternalError();
        }
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        if(dataSnapshot.getValue()!=null) {
            this.partnerLookupListener.fragment.partnerName = (String) dataSnapshot.getValue();
            this.partnerLookupListener.fragment.partnerName = TextUtils.isEmpty(this.partnerLookupListener.fragment.partnerName) ? "partner" : this.partnerLookupListener.fragment.partnerName;
            // Submit mode runs the order only when both a partner id and a callback are present; a
            // missing name runs nothing and leaves confirm as SendOrderClickListener left it,
            // disabled.
            if (!this.partnerLookupListener.storeListener) {
                if (this.partnerLookupListener.fragment.partnerId != null && this.partnerLookupListener.onReady != null) {
                    try {
                        this.partnerLookupListener.onReady.call();
                    } catch (Exception exception) {
                        this.partnerLookupListener.fragment.showInternalError();
                    }
                }
            }
        }
        if(this.partnerLookupListener.storeListener) {
            this.partnerLookupListener.fragment.setConfirmEnabled(true);
        }
    }
}
