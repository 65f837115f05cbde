package project.iobird.menutiumandroid.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's cart for one store, stored under users_carts/<uid>/<storeId>: its lines by key,
 * the note for the store, and the counts and total worked out from the lines.
 */
public class Cart implements Serializable {
    private Map<String, CartProductItem> items = new HashMap<>();
    private String userNote;
    private String storeId;
    private transient List<CartProductItem> itemsList;
    private int productCount;
    private double totalPrice;

    public Cart() {
    }

    public Cart(Cart cart) {
        this.items = new HashMap<>(cart.items);
        this.userNote = cart.userNote;
        this.storeId = cart.storeId;
        this.productCount = cart.productCount;
        this.totalPrice = cart.totalPrice;
    }

    /**
     * Takes the content of a newer copy of the same cart, keeping this instance.
     */
    @Exclude
    public void updateCart(Cart cart) {
        this.items = cart.items == null ? new HashMap<>() : cart.items;
        this.userNote = cart.userNote;
        this.storeId = cart.storeId;
        if (itemsList != null) fillList();
        productsCountAndTotalPrice();
    }

    @Exclude
    public void resetValues() {
        items = new HashMap<>();
        userNote = null;
        itemsList = null;
        productCount = 0;
        totalPrice = 0;
    }

    /**
     * Adds the line, or replaces the line with the same key.
     */
    @Exclude
    public void putCartProductItem(CartProductItem item) {
        if (items == null) items = new HashMap<>();
        items.put(item.getKey(), item);
        productsCountAndTotalPrice();
    }

    @Exclude
    public void removeCartProductItem(CartProductItem item) {
        if (items != null) items.remove(item.getKey());
        productsCountAndTotalPrice();
    }

    /**
     * Rebuilds the list view of the lines, oldest first (line keys sort by time).
     */
    @Exclude
    public void fillList() {
        List<String> keys = new ArrayList<>(items.keySet());
        java.util.Collections.sort(keys);
        itemsList = new ArrayList<>();
        for (String key : keys) itemsList.add(items.get(key));
    }

    /**
     * Counts the products (quantities summed) and totals the lines at unit price times quantity.
     */
    @Exclude
    public void productsCountAndTotalPrice() {
        productCount = 0;
        totalPrice = 0;
        if (items == null) return;
        for (CartProductItem item : items.values()) {
            productCount += item.getQuantity();
            totalPrice += item.getItemPrice() * item.getQuantity();
        }
    }

    public Map<String, CartProductItem> getItems() { return items; }

    public void setItems(Map<String, CartProductItem> items) {
        this.items = items == null ? new HashMap<>() : items;
        productsCountAndTotalPrice();
    }

    @Exclude
    public List<CartProductItem> getItemsList() { return itemsList; }

    @Exclude
    public int getProductCount() { return productCount; }

    /**
     * The number of lines.
     */
    @Exclude
    public int getCartItemsCount() { return items == null ? 0 : items.size(); }

    @Exclude
    public double getTotalPrice() { return totalPrice; }

    @PropertyName("user_note")
    public String getUserNote() { return userNote; }

    @PropertyName("user_note")
    public void setUserNote(String userNote) { this.userNote = userNote; }

    @PropertyName("store_id")
    public String getStoreId() { return storeId; }

    @PropertyName("store_id")
    public void setStoreId(String storeId) { this.storeId = storeId; }
}
