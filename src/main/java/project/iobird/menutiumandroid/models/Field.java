/*
 * Holds one field record with a name, images keyed by string, an active flag, a category count and
 * a row, mapped to Realtime Database snake_case keys. Instances sort by row ascending, and the
 * field id is kept outside the stored record.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.NonNull;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.HashMap;

public class Field implements Serializable, Comparable<Field> {


    private int categoriesCount;
    private String fieldId;
    private HashMap<String, Image> images;
    private boolean isActive;
    private String name;
    private int row;

    @PropertyName("categories_count")
    public int getCategoriesCount() {
        return this.categoriesCount;
    }

    @Exclude
    public String getFieldId() {
        return this.fieldId;
    }

    public HashMap<String, Image> getImages() {
        return this.images;
    }

    public String getName() {
        return this.name;
    }

    public int getRow() {
        return this.row;
    }

    /**
     * Both accessors name is_active, because the Java property name alone would not match that
     * key.
     */
    @PropertyName("is_active")
    public boolean isActive() {
        return this.isActive;
    }

    @PropertyName("is_active")
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    @PropertyName("categories_count")
    public void setCategoriesCount(int categoriesCount) {
        this.categoriesCount = categoriesCount;
    }

    @Exclude
    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setImages(HashMap<String, Image> images) {
        this.images = images;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRow(int row) {
        this.row = row;
    }

    /**
     * Compares rows only, so row 1 comes before row 3, and equal rows give 0.
     */
    public int compareTo(@NonNull Field o) {
        return Integer.compare(this.row, o.getRow());
    }
}
