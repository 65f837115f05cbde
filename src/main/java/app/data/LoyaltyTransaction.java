/*
 * Firebase database bean for a loyalty transaction, mapping fields to snake_case keys through
 * PropertyName. toMap builds the map for writing a record, and the copy constructor duplicates one
 * field by field.
 */
package app.data;

import com.google.firebase.database.PropertyName;

import java.util.HashMap;
import java.util.Map;

public class LoyaltyTransaction {

    /**
     * Known values for type; setType still accepts any string.
     */
    public static final String POINTS_GAINED = "points_gained";
    public static final String POINTS_CONVERTED = "points_converted";
    public static final String MONEY_SPENT = "money_spent";

    private String userUid;
    private String storeId;
    private String type;
    private double points;
    private double moneyAmount;
    /**
     * Kept as Object so it can hold whatever value the database or a caller supplies; toMap never
     * writes it.
     */
    private Object createdAt;
    private String barcode;
    private String orderId;

    public LoyaltyTransaction() {
    }

    public String getBarcode() {
        return barcode;
    }

    @PropertyName("created_at")
    public Object getCreatedAt() {
        return createdAt;
    }

    @PropertyName("money_amount")
    public double getMoneyAmount() {
        return moneyAmount;
    }

    @PropertyName("order_id")
    public String getOrderId() {
        return orderId;
    }

    public double getPoints() {
        return points;
    }

    @PropertyName("store_id")
    public String getStoreId() {
        return storeId;
    }

    public String getType() {
        return type;
    }

    @PropertyName("user_uid")
    public String getUserUid() {
        return userUid;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Object date) {
        this.createdAt = date;
    }

    @PropertyName("money_amount")
    public void setMoneyAmount(double moneyAmount) {
        this.moneyAmount = moneyAmount;
    }

    @PropertyName("order_id")
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    @PropertyName("store_id")
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setType(String type) {
        this.type = type;
    }

    @PropertyName("user_uid")
    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    /**
     * Null string fields are left out rather than written as null, while points and money_amount
     * are always present, defaulting to 0.0. Example: a transaction with only type "points_gained"
     * and points 5 gives {type=points_gained, points=5.0, money_amount=0.0}.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        if (this.userUid != null) {
            result.put("user_uid", this.userUid);
        }
        if (this.storeId != null) {
            result.put("store_id", this.storeId);
        }
        if (this.type != null) {
            result.put("type", this.type);
        }
        result.put("points", this.points);
        result.put("money_amount", this.moneyAmount);
        if (this.barcode != null) {
            result.put("barcode", this.barcode);
        }
        if (this.orderId != null) {
            result.put("order_id", this.orderId);
        }
        return result;
    }

    /**
     * Copies references as they are, so the copy and the source share the same createdAt object; a
     * null argument throws NullPointerException.
     */
    public LoyaltyTransaction(LoyaltyTransaction copyableObj) {
        this.userUid = copyableObj.getUserUid();
        this.storeId = copyableObj.getStoreId();
        this.type = copyableObj.getType();
        this.points = copyableObj.getPoints();
        this.moneyAmount = copyableObj.getMoneyAmount();
        this.createdAt = copyableObj.getCreatedAt();
        this.barcode = copyableObj.getBarcode();
        this.orderId = copyableObj.getOrderId();
    }
}
