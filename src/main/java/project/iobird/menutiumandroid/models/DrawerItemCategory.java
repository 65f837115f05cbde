/*
 * Holds one menu category as read from and written to Firebase Realtime Database, with snake_case
 * keys mapped onto its properties through annotations on each getter and setter pair. A category
 * can hold further categories in a map, so a whole nested tree can come from one record. Equality
 * and hashing use the id and the name, while sorting uses only the row.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.NonNull;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.Map;

public class DrawerItemCategory implements Comparable<DrawerItemCategory>, Serializable {

    /**
     * Boxed, so an absent count stays null when the mapper never calls the setter, unlike
     * productCount, which is a primitive and stays 0.
     */
    private Integer availableProductsCount;
    private Image icon;
    private String id;
    private Image image;
    private String name;
    private int productCount;
    private int row;
    /**
     * Each value is itself a full category, so categories can nest recursively, and each level is
     * keyed by a string.
     */
    private Map<String, DrawerItemCategory> subCategories;
    private String type;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DrawerItemCategory category = (DrawerItemCategory) obj;
        // An id or a name may be null, but only if the other one is null too.
        return (this.id != null ? this.id.equals(category.id) : category.id == null) && (this.name != null ? this.name.equals(category.name) : category.name == null);
    }

    @PropertyName("available_products_count")
    public Integer getAvailableProductsCount() {
        return this.availableProductsCount;
    }

    public Image getIcon() {
        return this.icon;
    }

    public String getId() {
        return this.id;
    }

    public Image getImage() {
        return this.image;
    }

    public String getName() {
        return this.name;
    }

    @PropertyName("products_count")
    public int getProductCount() {
        return this.productCount;
    }

    public int getRow() {
        return this.row;
    }

    @PropertyName("sub_categories")
    public Map<String, DrawerItemCategory> getSubCategories() {
        return this.subCategories;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Kept in step with equals, because both use the id and then the name, with null counting as
     * 0. For example, id "a" (hash 97) with a null name gives 97 * 31 + 0 = 3007, and a category
     * with neither gives 0.
     */
    public int hashCode() {
        return ((this.id != null ? this.id.hashCode() : 0) * 31) + (this.name != null ? this.name.hashCode() : 0);
    }

    @PropertyName("available_products_count")
    public void setAvailableProductsCount(Integer availableProductsCount) {
        this.availableProductsCount = availableProductsCount;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    public void setId(String key) {
        this.id = key;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("products_count")
    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public void setRow(int row) {
        this.row = row;
    }

    @PropertyName("sub_categories")
    public void setSubCategories(Map<String, DrawerItemCategory> subCategories) {
        this.subCategories = subCategories;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String toString() {
        return "DrawerItemCategory{id=" + this.id + ", name='" + this.name + '\'' + '}';
    }

    /**
     * Orders by row ascending, so row 2 comes before row 5. Two categories with the same row
     * compare as 0 even when equals is false, so a sorted set or map keyed this way keeps only one
     * of them.
     */
    public int compareTo(@NonNull DrawerItemCategory o) {
        return Integer.compare(this.row, o.getRow());
    }
}
