/*
 * Holds one cart line. The Realtime Database mapper writes it through its getters and setters,
 * with keys renamed by @PropertyName, and Gson writes it through the @Expose fields, renamed by
 * @SerializedName, so each renamed value carries the same snake_case key in both forms. The full
 * constructor builds a line from the product's chosen extras, options and removed ingredients; the
 * empty constructor and setters serve the mappers when a line is read back.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One line of a cart: the product variant with its chosen options, extras (sub-extras included)
 * and removed ingredients, at a unit price times a quantity.
 */
public class CartProductItem implements Serializable {
    @Expose
    private String key;
    @Expose
    @SerializedName("item_price")
    private double itemPrice;
    @Expose
    @SerializedName("total_item_price")
    private double totalItemPrice;
    @Expose
    private int quantity;
    @Expose
    private Map<String, Extra> extras;
    @Expose
    private Map<String, Option> options;
    @Expose
    private Map<String, Ingredient> ingredients;
    @Expose
    private CartProductItemVariant variant;

    public CartProductItem() {
    }

    /**
     * Empty or null option, ingredient and extra maps are stored as null rather than as empty
     * maps, so a line read back may return null from those getters.
     */
    public CartProductItem(String key, double itemPrice, int quantity, Map<String, Extra> extras, Map<String, Extra> subExtras,
                           Map<String, Option> options, Map<String, Ingredient> removedIngredients, CartProductItemVariant variant) {
        this.key = key;
        this.itemPrice = itemPrice;
        this.quantity = quantity;
        // Worked out only here: a unit price of 3.5 at quantity 2 gives 7.0, and later calls to
        // setQuantity or setItemPrice leave it unchanged, while Cart totals from itemPrice times
        // quantity instead.
        this.totalItemPrice = itemPrice * quantity;
        if ((extras != null && !extras.isEmpty()) || (subExtras != null && !subExtras.isEmpty())) {
            this.extras = new HashMap<>();
            if (extras != null) this.extras.putAll(extras);
            // Extras and sub-extras share one map; a sub-extra whose key matches an extra replaces
            // it because it is put second.
            if (subExtras != null) this.extras.putAll(subExtras);
        }
        // new HashMap copies only the map, so the Option and Ingredient objects stay shared with
        // the caller.
        this.options = options == null || options.isEmpty() ? null : new HashMap<>(options);
        this.ingredients = removedIngredients == null || removedIngredients.isEmpty() ? null : new HashMap<>(removedIngredients);
        this.variant = variant;
    }

    /**
     * The line's own key in the cart.
     */
    @Exclude
    public String getId() {
        return key;
    }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    @PropertyName("item_price")
    public double getItemPrice() { return itemPrice; }

    @PropertyName("item_price")
    public void setItemPrice(double itemPrice) { this.itemPrice = itemPrice; }

    @PropertyName("total_item_price")
    public double getTotalItemPrice() { return totalItemPrice; }

    @PropertyName("total_item_price")
    public void setTotalItemPrice(double totalItemPrice) { this.totalItemPrice = totalItemPrice; }

    public int getQuantity() { return quantity; }

    /**
     * Changes the count that Cart sums and multiplies by itemPrice; totalItemPrice is not
     * recomputed.
     */
    public void setQuantity(int quantity) { this.quantity = quantity; }

    public Map<String, Extra> getExtras() { return extras; }

    public void setExtras(Map<String, Extra> extras) { this.extras = extras; }

    public Map<String, Option> getOptions() { return options; }

    public void setOptions(Map<String, Option> options) { this.options = options; }

    public Map<String, Ingredient> getIngredients() { return ingredients; }

    public void setIngredients(Map<String, Ingredient> ingredients) { this.ingredients = ingredients; }

    public CartProductItemVariant getVariant() { return variant; }

    public void setVariant(CartProductItemVariant variant) { this.variant = variant; }
}
