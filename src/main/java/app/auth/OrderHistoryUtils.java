package app.auth;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import project.iobird.menutiumandroid.models.Order;

/**
 * Reads the user's order history (users_orders/<uid>).
 */
public class OrderHistoryUtils {

    /**
     * One Order per child, with its key as the order id; children that are not orders are
     * skipped.
     */
    public static Collection<Order> getUserOrdersHistory(DataSnapshot snapshot) {
        List<Order> orders = new ArrayList<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            Order order = child.getValue(Order.class);
            if (order != null && order.getCreatedAt() instanceof Long) {
                order.setOrderId(child.getKey());
                orders.add(order);
            }
        }
        return orders;
    }
}
