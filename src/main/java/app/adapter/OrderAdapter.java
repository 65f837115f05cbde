/*
 * Supplies a list of past orders, one row each with date, store name and total. getView inflates
 * sent_order_item only when no recycled view is passed, and stores an OrderViewHolder with the
 * row's text views in the view's tag. The orders list is kept by reference, so the caller's
 * changes show after notifyDataSetChanged.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppUtils;

import java.util.List;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.models.Order;

public class OrderAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Order> orders;

    public OrderAdapter(Activity activity, List<Order> orders) {
        this.activity = activity;
        this.orders = orders;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Order getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        return orders.get(i).hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final OrderViewHolder holder;

        if(view == null) {
            final LayoutInflater mInflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new OrderViewHolder();
            view = mInflater.inflate(R.layout.sent_order_item, viewGroup, false);

            holder.dateText = view.findViewById(R.id.order_date);
            holder.totalText = view.findViewById(R.id.order_total_price);
            holder.storeText = view.findViewById(R.id.order_store_name);

            view.setTag(holder);
        } else {
            // A recycled view already carries its holder in the tag, so findViewById runs only
            // once per row view.
            holder = (OrderViewHolder) view.getTag();
        }

        try {
            holder.order = getItem(position);

            // The creation time is cast to Long before formatting, so it must be stored as that
            // type.
            holder.dateText.setText(AppUtils.parseDateToDisplay((Long) holder.order.getCreatedAt()));
            holder.storeText.setText(holder.order.getStoreName());

            // Without a stored currency, the price is formatted with the second argument true for
            // the order's country. With one, it is formatted with false and the currency text is
            // appended after a space.
            if (holder.order.getCurrency() == null) {
                holder.totalText.setText(AppUtils.displayPrice(holder.order.getTotalPrice(),true, holder.order.getCountryID()));
            } else {
                holder.totalText.setText(AppUtils.displayPrice(holder.order.getTotalPrice(),false, holder.order.getCountryID()) + " " + holder.order.getCurrency());
            }
        } catch (Exception e){
            // A failure is only recorded and leaves the row partly filled, possibly with text from
            // an order shown earlier in the recycled view.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return view;
    }

    public class OrderViewHolder{
        TextView dateText;
        TextView totalText;
        TextView storeText;

        private Order order;
    }
}
