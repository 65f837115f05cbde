package app.screens;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Iterator;
import java.util.List;

import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.DiscussionMember;

/**
 * Adds the store admin to the discussion members started in
 * {@link OrderDetailsFragment#startDiscussion(boolean)}, then either looks up
 * the delivery partner through {@link DeliveryPartnerLookupListener} or creates
 * the discussion directly when the order has no delivery partner.
 */
public class AdminLookupListener implements ValueEventListener {

    /** Fragment that owns the chat flow. */
    public final OrderDetailsFragment fragment;

    /** Discussion members, filled as the lookups complete. */
    public final List members;

    /** Delivery partner id used to query the {@code delivery_partners} node. */
    public final String deliveryPartnerId;

    /** Display name of the delivery partner. */
    public final String deliveryPartnerName;

    /** {@code true} if the discussion window has expired. */
    public final boolean closed;

    /**
     * @param fragment            Fragment that owns the chat flow
     * @param members             Discussion members collected so far
     * @param deliveryPartnerId   ID of the delivery partner, or {@code null} if none
     * @param deliveryPartnerName Display name of the delivery partner
     * @param closed              {@code true} if the discussion window has expired
     */
    public AdminLookupListener(OrderDetailsFragment fragment, List members,
                               String deliveryPartnerId, String deliveryPartnerName,
                               boolean closed) {
        this.fragment = fragment;
        this.members = members;
        this.deliveryPartnerId = deliveryPartnerId;
        this.deliveryPartnerName = deliveryPartnerName;
        this.closed = closed;
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        // A failed admin lookup ends the flow with the shared error, which re-enables the support
        // button.
        fragment.showDiscussionError();
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        // Take the first admin found; the query is limited to one result.
        if (dataSnapshot.getValue() != null) {
            Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
            if (iterator.hasNext()) {
                DataSnapshot ds = iterator.next();
                // The admin's database key becomes the member id, shown with the order's store
                // name in the "restaurant" role.
                DiscussionMember memberAdmin = new DiscussionMember(ds.getKey(),
                        fragment.order.getStoreName(), "restaurant", null);
                members.add(memberAdmin); // Add the store admin as a discussion participant
            }
        }

        // The partner lookup is skipped when the order has no partner. An empty admin result still
        // creates the discussion without a store member.
        if (deliveryPartnerId != null) {
            Constants.dbRef().child("delivery_partners").orderByChild(deliveryPartnerId).limitToLast(1)
                    .addListenerForSingleValueEvent(new DeliveryPartnerLookupListener(this));
        } else
            fragment.createDiscussion(members, closed);
    }
}
