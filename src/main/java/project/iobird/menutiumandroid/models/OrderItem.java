/*
 * Holds one line of a placed order, built from a cart line's variant and choices. Two mappers read
 * it. Gson uses the annotated fields under their snake_case names, and Firestore uses the getters
 * and setters, whose @PropertyName tags give the same keys. The unit price is either carried over
 * from the cart or rebuilt by calculateItemPrice from the chosen option elements and extras.
 * getTotalItemPrice multiplies that unit price by the quantity. The two computed methods carry
 * @Exclude so that Firestore does not map them as fields.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

/**
 * An ordered line, made from a cart line; stored in the order's items map.
 */
public class OrderItem implements Serializable {
    @Expose
    @SerializedName("product_id")
    private String productId;
    @Expose
    private String name;
    @Expose
    @SerializedName("main_image")
    private Image mainImage;
    /**
     * Primitive, so a line mapped without a quantity holds 0, and its total is then 0.
     */
    @Expose
    private int quantity;
    @Expose
    @SerializedName("item_price")
    private Double itemPrice;
    @Expose
    private Integer discount;
    @Expose
    private Map<String, Option> options;
    @Expose
    private Map<String, Extra> extras;
    @Expose
    private Map<String, Ingredient> ingredients;
    @Expose
    @SerializedName("extras_title")
    private String extrasTitle;
    @Expose
    @SerializedName("ingredients_title")
    private String ingredientsTitle;

    /**
     * Firestore's object mapping needs a public no-argument constructor; here every reference
     * field starts null and quantity starts at 0.
     */
    public OrderItem() {
    }

    /**
     * With no variant, the product id, name, image, discount and both titles stay null, while
     * quantity, price and the three choice maps still come from the cart line. The maps are
     * assigned, not copied, so the order line and the cart line share the same map objects.
     */
    public OrderItem(CartProductItem item) {
        CartProductItemVariant variant = item.getVariant();
        if (variant != null) {
            this.productId = variant.getProductId();
            this.name = variant.getName();
            this.mainImage = variant.getMainImage();
            this.discount = variant.getDiscount();
            this.extrasTitle = variant.getExtrasTitle();
            this.ingredientsTitle = variant.getIngredientsTitle();
        }
        this.quantity = item.getQuantity();
        this.itemPrice = item.getItemPrice();
        this.options = item.getOptions();
        this.extras = item.getExtras();
        this.ingredients = item.getIngredients();
    }

    /**
     * For lines stored without a unit price: the chosen elements (each times its quantity, at
     * least once) plus the extras (each times its quantity, at least once).
     */
    @Exclude
    public void calculateItemPrice() {
        double price = 0;
        if (options != null) {
            for (Option option : options.values()) {
                if (option.getElements() != null) {
                    for (Element e : option.getElements().values()) {
                        // A null quantity counts as 1, and so does 0 or less: an element priced
                        // 2.5 adds 5.0 with quantity 2 and 2.5 with quantity 0.
                        price += e.getPrice() * Math.max(1, e.getQuantity() == null ? 1 : e.getQuantity());
                    }
                } else if (option.getElement() != null) {
                    // An option with no elements map adds its single element's price once.
                    price += option.getElement().getPrice();
                }
            }
        }
        if (extras != null) {
            // Extras use the same floor: with the 5.0 element above and one extra at 1.0 with
            // quantity 0, itemPrice becomes 6.0.
            for (Extra extra : extras.values()) price += extra.getPrice() * Math.max(1, extra.getQuantity());
        }
        // Replaces any stored price; the line's quantity, discount and ingredients play no part in
        // this sum.
        itemPrice = price;
    }

    @Exclude
    public double getTotalItemPrice() {
        // A null price gives 0; a unit price of 6.0 with quantity 3 gives 18.0.
        return (itemPrice == null ? 0 : itemPrice) * quantity;
    }

    @PropertyName("product_id")
    public String getProductId() { return productId; }

    @PropertyName("product_id")
    public void setProductId(String productId) { this.productId = productId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @PropertyName("main_image")
    public Image getMainImage() { return mainImage; }

    @PropertyName("main_image")
    public void setMainImage(Image mainImage) { this.mainImage = mainImage; }

    public int getQuantity() { return quantity; }

    public void setQuantity(int quantity) { this.quantity = quantity; }

    @PropertyName("item_price")
    public Double getItemPrice() { return itemPrice; }

    @PropertyName("item_price")
    public void setItemPrice(Double itemPrice) { this.itemPrice = itemPrice; }

    public Integer getDiscount() { return discount; }

    public void setDiscount(Integer discount) { this.discount = discount; }

    public Map<String, Option> getOptions() { return options; }

    public void setOptions(Map<String, Option> options) { this.options = options; }

    public Map<String, Extra> getExtras() { return extras; }

    public void setExtras(Map<String, Extra> extras) { this.extras = extras; }

    public Map<String, Ingredient> getIngredients() { return ingredients; }

    public void setIngredients(Map<String, Ingredient> ingredients) { this.ingredients = ingredients; }

    @PropertyName("extras_title")
    public String getExtrasTitle() { return extrasTitle; }

    @PropertyName("extras_title")
    public void setExtrasTitle(String extrasTitle) { this.extrasTitle = extrasTitle; }

    @PropertyName("ingredients_title")
    public String getIngredientsTitle() { return ingredientsTitle; }

    @PropertyName("ingredients_title")
    public void setIngredientsTitle(String ingredientsTitle) { this.ingredientsTitle = ingredientsTitle; }
}
