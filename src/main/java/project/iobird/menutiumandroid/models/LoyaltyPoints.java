/*
 * Holds one points record for a user at one store, with the store and user names stored next to
 * their ids. The record is mapped to Realtime Database keys through the annotations.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class LoyaltyPoints implements Serializable {

    /**
     * balance and points are both doubles with no annotation, so they use their own names as keys,
     * and nothing here ties one to the other.
     */
    private double balance;
    private String id;
    private double points;
    private String storeId;
    private String storeName;
    private String userId;
    private String userName;

    public double getBalance() {
        return this.balance;
    }

    /**
     * The id is excluded from the record in both directions, so the caller must set it after
     * reading.
     */
    @Exclude
    public String getId() {
        return this.id;
    }

    public double getPoints() {
        return this.points;
    }

    @PropertyName("store_id")
    public String getStoreId() {
        return this.storeId;
    }

    @PropertyName("store_name")
    public String getStoreName() {
        return this.storeName;
    }

    /**
     * userId maps to user_uid, so a record keyed user_id would leave it null.
     */
    @PropertyName("user_uid")
    public String getUserId() {
        return this.userId;
    }

    @PropertyName("user_name")
    public String getUserName() {
        return this.userName;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    @PropertyName("store_id")
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @PropertyName("store_name")
    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    @PropertyName("user_uid")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @PropertyName("user_name")
    public void setUserName(String userName) {
        this.userName = userName;
    }
}
