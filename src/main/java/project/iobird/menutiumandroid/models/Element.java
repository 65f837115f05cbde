/*
 * Models one selectable element of an option: its price, a per-element maximum, the chosen
 * quantity and an optional group of extras with its own minimum and maximum. Gson writes every
 * @Expose field, id included, while the Realtime Database mapper skips id because its getter and
 * setter are excluded.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

/**
 * One choice of an Option, with its price, the most that can be taken and its own extras.
 */
public class Element implements Serializable {
    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private double price;
    @Expose
    private Integer max;
    /**
     * Null until the element is first chosen; increaseQuantity turns null into 1.
     */
    @Expose
    private Integer quantity;
    @Expose
    private int row;
    /**
     * Boxed counts, so a database entry without the key leaves them null rather than 0.
     */
    @Expose
    @SerializedName("min_extras")
    private Integer minExtras;
    @Expose
    @SerializedName("max_extras")
    private Integer maxExtras;
    @Expose
    @SerializedName("extras_title")
    private String extrasTitle;
    @Expose
    private Map<String, Extra> extras;

    public Element() {
    }

    /**
     * Excluded from the database mapping, so id is neither read from nor written to a key named id
     * there and has to be set through setId.
     */
    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Exclude
    public void increaseQuantity() {
        // From null the count starts at 1; otherwise 2 becomes 3. No bound against max is checked
        // here.
        quantity = quantity == null ? 1 : quantity + 1;
    }

    @Exclude
    public void decreaseQuantity() {
        // From null the count becomes 0; otherwise it drops by one without stopping at zero, so 0
        // becomes -1.
        quantity = quantity == null ? 0 : quantity - 1;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    @PropertyName("min_extras")
    public Integer getMinExtras() {
        return minExtras;
    }

    @PropertyName("min_extras")
    public void setMinExtras(Integer minExtras) {
        this.minExtras = minExtras;
    }

    @PropertyName("max_extras")
    public Integer getMaxExtras() {
        return maxExtras;
    }

    @PropertyName("max_extras")
    public void setMaxExtras(Integer maxExtras) {
        this.maxExtras = maxExtras;
    }

    @PropertyName("extras_title")
    public String getExtrasTitle() {
        return extrasTitle;
    }

    @PropertyName("extras_title")
    public void setExtrasTitle(String extrasTitle) {
        this.extrasTitle = extrasTitle;
    }

    public Map<String, Extra> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Extra> extras) {
        this.extras = extras;
    }
}
