package app.adapter;

import app.screens.LoyaltyFragment;
import app.auth.AppUtils;
import app.data.LoyaltyPrize;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import project.iobird.menutium.R;

/**
 * Lists loyalty prize tiers sorted by LoyaltyPrize's natural order. Rows are clickable only when
 * a listener is given.
 */
public class LoyaltyPointsAdapter extends RecyclerView.Adapter<LoyaltyPointsAdapter.LoyaltyViewHolder> {

    private final List<LoyaltyPrize> points;
    LoyaltyFragment.PrizeSelectionListener listener;
    /**
     * -1 means no row. Positions are cast to short, so positions above 32767 would wrap.
     */
    private short selectedPosition = -1;
    private short pendingPosition = -1;

    public LoyaltyPointsAdapter(List<LoyaltyPrize> points, LoyaltyFragment.PrizeSelectionListener listener) {
        this.points = points;
        // Sorts the caller's list in place. The list is held, not copied, so the caller and the
        // adapter share it.
        Collections.sort(this.points);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    @Override
    public long getItemId(int position) {
        return points.get(position).hashCode();
    }

    @NonNull
    @Override
    public LoyaltyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.loyalty_points_item, viewGroup, false);

        return new LoyaltyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LoyaltyViewHolder loyaltyViewHolder, int position) {
        loyaltyViewHolder.point = points.get(position);

        loyaltyViewHolder.pointsText.setText(String.valueOf(points.get(position).getPoints()));

        final String money = AppUtils.getFormattedPointsEquivalentMoneyValue(points.get(position).getMoney());

        // Display loyalty points equivalent money amount
        loyaltyViewHolder.moneyText.setText(money);

        if ( listener != null) {
            // A view tagged true by a click records the row it is now bound to as pending. The
            // selected row is untagged once a different row is pending.
            if (loyaltyViewHolder.itemView.getTag() != null && (Boolean) loyaltyViewHolder.itemView.getTag())
                pendingPosition = (short) position;
            if ( position == selectedPosition && selectedPosition != pendingPosition )
                loyaltyViewHolder.itemView.setTag(null);
        }

    }

    /**
     * Handles item click
     *
     * @param view Clicked view
     */
    private void handleItemClick(View view) {

            // add tag to clicked view and mark item as clicked
            markSelected(view);
    }

    /**
     * Adds tag to clicked view and marks the pending position as selected
     *
     * @param view Clicked view
     */
    private void markSelected(View view) {
        // selectedPosition takes the pending value recorded at the last bind, not this view's
        // position. The full rebind that follows then records the new pending row.
        view.setTag(true);
        selectedPosition = pendingPosition;
        notifyDataSetChanged();
    }

    /**
     * Contains information about a loyalty point which is visible to the user
     */
    public class LoyaltyViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        @NonNull
        private final TextView pointsText, moneyText;

        private LoyaltyPrize point;

        LoyaltyViewHolder(@NonNull View itemView) {
            super(itemView);

            this.itemView = itemView;

            this.pointsText = itemView.findViewById(R.id.item_loyalty_points);
            this.moneyText = itemView.findViewById(R.id.item_loyalty_money);

            // If prize selection listener is implemented
            if (listener != null)

                // Add click listener to item view
                itemView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view) {

            handleItemClick(view);

            // Check clicked item as tag exists
            if (itemView.getTag() != null) {
                listener.onPrizeSelected(point);
            }
        }
    }

    /**
     * Replaces all items of the adapter
     *
     * @param points Loyalty Points list
     */
    public void updateItems(List<LoyaltyPrize> points) {
        // A null list empties the adapter. The old size is captured first so the removal range can
        // be reported after clearing.
        final int previousSize = this.points.size();

        this.points.clear();

        if (points != null)
            this.points.addAll(points);
        Collections.sort(this.points);


        notifyItemRangeRemoved(0, previousSize);
        notifyItemRangeInserted(0, this.points.size());
    }
}
