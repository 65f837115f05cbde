package app.screens;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Iterator;

import project.iobird.menutiumandroid.models.DiscussionMember;

/**
 * Adds the delivery partner to the members collected by
 * {@link AdminLookupListener}, then creates the discussion through
 * {@link OrderDetailsFragment#createDiscussion}.
 */
public class DeliveryPartnerLookupListener implements ValueEventListener {

    /** Listener holding the collected members, the fragment and the {@code closed} flag. */
    public final AdminLookupListener adminListener;

    /**
     * @param adminListener Listener whose member list and fragment
     *                      reference are needed to create the discussion
     */
    public DeliveryPartnerLookupListener(AdminLookupListener adminListener) {
        this.adminListener = adminListener;
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        // A failed partner lookup ends the flow with the shared error, which re-enables the
        // support button.
        adminListener.fragment.showDiscussionError();
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        // Append the first delivery partner found, if any.
        if (dataSnapshot.getValue() != null) {
            Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
            if (iterator.hasNext()) {
                DataSnapshot ds = iterator.next();
                // The partner's database key becomes the member id, with the name taken from the
                // order.
                DiscussionMember memberPartner = new DiscussionMember(ds.getKey(),
                        adminListener.deliveryPartnerName, "delivery_partner", null);
                adminListener.members.add(memberPartner); // Add the partner to the shared member list
            }
        }

        // Runs even when no partner was found, so the discussion is created with the members
        // collected so far.
        adminListener.fragment.createDiscussion(adminListener.members, adminListener.closed);
    }
}
