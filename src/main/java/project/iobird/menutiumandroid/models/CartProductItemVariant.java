/*
 * Snapshots the product's name, picture, discount, titles and category into a cart line, so the
 * line can show them without reading the menu again. Gson and the Realtime Database mapper use the
 * same snake_case key for each renamed field.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The product and its category as they were when the line was added to the cart.
 */
public class CartProductItemVariant implements Serializable {
    @Expose
    @SerializedName("product_id")
    private String productId;
    @Expose
    private String name;
    @Expose
    @SerializedName("main_image")
    private Image mainImage;
    /**
     * Boxed, so it can be null, which stays distinct from a discount of 0.
     */
    @Expose
    private Integer discount;
    /**
     * Copied from the product when the line is made; as a long it reads back as 0 when the key is
     * absent.
     */
    @Expose
    @SerializedName("updated_at")
    private long updatedAt;
    @Expose
    @SerializedName("extras_title")
    private String extrasTitle;
    @Expose
    @SerializedName("ingredients_title")
    private String ingredientsTitle;
    @Expose
    @SerializedName("category_id")
    private String categoryId;
    @Expose
    @SerializedName("category_name")
    private String categoryName;

    public CartProductItemVariant() {
    }

    /**
     * Takes every value from the meal except categoryName, which comes from the category; a null
     * category leaves categoryName null while categoryId is still set from the meal.
     */
    public CartProductItemVariant(Meal meal, DrawerItemCategory category) {
        this.productId = meal.getId();
        this.name = meal.getName();
        // The Image object is kept as given, not copied.
        this.mainImage = meal.getMainImage();
        this.discount = meal.getDiscount();
        this.updatedAt = meal.getUpdated_at();
        this.extrasTitle = meal.getExtrasTitle();
        this.ingredientsTitle = meal.getIngredientsTitle();
        this.categoryId = meal.getCategory_id();
        if (category != null) this.categoryName = category.getName();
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

    public Integer getDiscount() { return discount; }

    public void setDiscount(Integer discount) { this.discount = discount; }

    @PropertyName("updated_at")
    public long getUpdatedAt() { return updatedAt; }

    @PropertyName("updated_at")
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    @PropertyName("extras_title")
    public String getExtrasTitle() { return extrasTitle; }

    @PropertyName("extras_title")
    public void setExtrasTitle(String extrasTitle) { this.extrasTitle = extrasTitle; }

    @PropertyName("ingredients_title")
    public String getIngredientsTitle() { return ingredientsTitle; }

    @PropertyName("ingredients_title")
    public void setIngredientsTitle(String ingredientsTitle) { this.ingredientsTitle = ingredientsTitle; }

    @PropertyName("category_id")
    public String getCategoryId() { return categoryId; }

    @PropertyName("category_id")
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }

    @PropertyName("category_name")
    public String getCategoryName() { return categoryName; }

    @PropertyName("category_name")
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
}
