/*
 * Holds one extra with a name, a price, a quantity that is raised and lowered one step at a time,
 * an optional max and a row. Gson handles the @Expose fields and reads the sub-extra flag as
 * is_sub_extra. Both Firebase mappers use that same key through the accessor annotations.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Extra implements Serializable {

    @Expose
    private String id;
    @Expose
    private Integer max;
    @Expose
    private String name;
    @Expose
    private double price;
    @Expose
    private int quantity;
    @Expose
    @SerializedName("is_sub_extra")
    private Boolean isSubExtra;
    /**
     * Starts at 0, so an extra whose data has no row still has a non-null row.
     */
    @Expose
    private Integer row = 0;

    /**
     * There is no lower bound here, so a quantity of 0 becomes -1. The method is excluded from the
     * database mapping.
     */
    @Exclude
    public void decreaseQuantity() {
        this.quantity--;
    }

    /**
     * Equality rests on the id alone; names, prices and quantities are ignored. The result is
     * false when obj is not an Extra or when either id is null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Extra && id != null) {
            Extra extra = (Extra) obj;
            return extra.getId() != null && id.equals(extra.getId());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Exclude
    public String getId() {
        return this.id;
    }

    public Integer getMax() {
        return this.max;
    }

    public String getName() {
        return this.name;
    }

    public double getPrice() {
        return this.price;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public Integer getRow() {
        return this.row;
    }

    @Exclude
    public void increaseQuantity() {
        this.quantity++;
    }

    @PropertyName("is_sub_extra")
    @com.google.firebase.firestore.PropertyName("is_sub_extra")
    public Boolean isSubExtra() {
        return this.isSubExtra;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    @PropertyName("is_sub_extra")
    @com.google.firebase.firestore.PropertyName("is_sub_extra")
    public void setSubExtra(Boolean isSubExtra) {
        this.isSubExtra = isSubExtra;
    }
}
