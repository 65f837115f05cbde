/*
 * Represents a store product as mapped by the Firebase database, whose snake_case keys come from
 * PropertyName on the accessors, plus a quantity held only in memory. A fetched newer version can
 * be checked with isMealUpdated for changes the user would see, and merged in with insertMeal,
 * which keeps this object's id and quantity. Copies share the same maps and image objects rather
 * than cloning them. Equality and hashing go by id alone, and natural order is by row then name.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.NonNull;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A product of a store's menu, stored under products/<storeId>/<mealId>.
 */
public class Meal implements Serializable, Comparable<Meal> {
    private String id;
    private String name;
    private String description;
    private Image mainImage;
    private Map<String, Option> options;
    private String mainOptionId;
    private Map<String, Extra> extras;
    private Map<String, Ingredient> ingredients;
    private String extrasTitle;
    private String ingredientsTitle;
    private Integer maxExtras;
    private Integer discount;
    private double discount_price;
    private boolean priceHidden;
    /**
     * Starts true so that a record without is_available is read as available, since the Firebase
     * mapper only calls setters for keys that are present.
     */
    private boolean available = true;
    private long updated_at;
    private String category_id;
    private int row;
    /**
     * Quantity chosen on the details screen, never stored.
     */
    private int quantity = 1;

    public Meal() {
    }

    /**
     * Builds a full copy, such as for a cart line: id, every stored field and the chosen quantity.
     * Maps and the image are the same objects as in the source, so changing one of them changes
     * both.
     */
    public Meal(Meal meal) {
        this.id = meal.id;
        insertMeal(meal);
        this.quantity = meal.quantity;
    }

    /**
     * Copies every stored field of the newer version into this one.
     */
    @Exclude
    public void insertMeal(Meal newer) {
        this.name = newer.name;
        this.description = newer.description;
        this.mainImage = newer.mainImage;
        this.options = newer.options;
        this.mainOptionId = newer.mainOptionId;
        this.extras = newer.extras;
        this.ingredients = newer.ingredients;
        this.extrasTitle = newer.extrasTitle;
        this.ingredientsTitle = newer.ingredientsTitle;
        this.maxExtras = newer.maxExtras;
        this.discount = newer.discount;
        this.discount_price = newer.discount_price;
        this.priceHidden = newer.priceHidden;
        this.available = newer.available;
        this.updated_at = newer.updated_at;
        this.category_id = newer.category_id;
        this.row = newer.row;
    }

    /**
     * True when the newer version differs in what the user sees: name, description, image,
     * price, discount or its choices.
     */
    @Exclude
    public boolean isMealUpdated(Meal newer) {
        // The three maps are compared by their key sets only: options {a, b} against {b, a} gives
        // no update, while {a} against {a, c} does. A null map against an empty one also counts as
        // a change, because null is not equal to an empty set. Availability, titles, row, category
        // and updated_at are not compared.
        return !Objects.equals(name, newer.name) || !Objects.equals(description, newer.description)
                || !Objects.equals(mainImage, newer.mainImage) || discount_price != newer.discount_price
                || !Objects.equals(discount, newer.discount) || priceHidden != newer.priceHidden
                || !Objects.equals(keys(options), keys(newer.options)) || !Objects.equals(keys(extras), keys(newer.extras))
                || !Objects.equals(keys(ingredients), keys(newer.ingredients));
    }

    private static Object keys(Map<String, ?> map) {
        // Returns null for a null map, so a null map matches only another null map.
        return map == null ? null : map.keySet();
    }

    @Exclude
    public String getId() { return id; }

    @Exclude
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    @PropertyName("main_image")
    public Image getMainImage() { return mainImage; }

    @PropertyName("main_image")
    public void setMainImage(Image mainImage) { this.mainImage = mainImage; }

    public Map<String, Option> getOptions() { return options; }

    public void setOptions(Map<String, Option> options) { this.options = options; }

    @PropertyName("main_option_id")
    public String getMainOptionId() { return mainOptionId; }

    @PropertyName("main_option_id")
    public void setMainOptionId(String mainOptionId) { this.mainOptionId = mainOptionId; }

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

    @PropertyName("max_extras")
    public Integer getMaxExtras() { return maxExtras; }

    @PropertyName("max_extras")
    public void setMaxExtras(Integer maxExtras) { this.maxExtras = maxExtras; }

    public Integer getDiscount() { return discount; }

    public void setDiscount(Integer discount) { this.discount = discount; }

    public double getDiscount_price() { return discount_price; }

    public void setDiscount_price(double discount_price) { this.discount_price = discount_price; }

    @PropertyName("is_price_hidden")
    public boolean isPriceHidden() { return priceHidden; }

    @PropertyName("is_price_hidden")
    public void setPriceHidden(boolean priceHidden) { this.priceHidden = priceHidden; }

    @PropertyName("is_available")
    public boolean isAvailable() { return available; }

    @PropertyName("is_available")
    public void setAvailable(boolean available) { this.available = available; }

    public long getUpdated_at() { return updated_at; }

    public void setUpdated_at(long updated_at) { this.updated_at = updated_at; }

    public String getCategory_id() { return category_id; }

    public void setCategory_id(String category_id) { this.category_id = category_id; }

    public int getRow() { return row; }

    public void setRow(int row) { this.row = row; }

    /**
     * Exclude keeps quantity out of the database, so a freshly read meal always has the default of
     * 1.
     */
    @Exclude
    public int getQuantity() { return quantity; }

    @Exclude
    public void setQuantity(int quantity) { this.quantity = quantity; }

    /**
     * By row, then by name.
     */
    @Override
    public int compareTo(@NonNull Meal other) {
        // Lower row sorts first; for equal rows the names decide. String.valueOf turns a null name
        // into the text "null", so with rows 2 and 2, "Pizza" sorts before a null name because 'P'
        // is below 'n'.
        if (row != other.row) return Integer.compare(row, other.row);
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on id, not content, and a meal whose id is null equals no meal,
        // not even itself.
        return obj instanceof Meal && id != null && id.equals(((Meal) obj).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; otherwise the hash matches equals by using the id alone.
        return id == null ? 0 : id.hashCode();
    }
}
