/*
 * Models a customer order stored in the Firebase Realtime Database, where annotated getter and
 * setter pairs map each field to its snake_case key and @Exclude keeps orderId and itemsCount out
 * of the stored record. generateItemsMap builds an order's items from a Cart as a map of
 * OrderItem. extractMealsList turns that map into a cached list and sums the quantities into
 * itemsCount, so the count is filled only once that method has run. Orders are equal when their
 * orderId matches, and they sort newest first by createdAt.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Order implements Serializable, Comparable<Order> {
    /**
     * Typed as Object so the database can supply any value, but compareTo casts it to Long, so
     * sorting needs both orders to hold a Long here.
     */
    private Object createdAt;
    private Object updatedAt;
    private String appName;
    private String appVersion;
    /**
     * Boxed Long, Double and Boolean fields stay null when the database has no value for them,
     * while the primitive fields default to zero or false.
     */
    private Long canceledAt;
    private String canceledBy;
    private String countryID;
    private String currency;
    private Long deliveredAt;
    private Double deliveryFee;
    private Long inProgressAt;
    private int orderNumber;
    private String orderType;
    private String platform;
    private Long returnedAt;
    private String status;
    private String storeId;
    private String storeName;
    private Double totalDiscount;
    private double totalPrice;
    private String userAddress;
    private String userCoordinates;
    private String userName;
    private String userPhone;
    private String userUid;
    private Long validatedAt;
    private String deliveryAgentId;
    private Long pickedAt;
    private int itemsCount;
    private String loyaltyPointsID;
    private double paidWithLoyalty;
    private String orderId;
    /**
     * Keyed by cart line id when built by generateItemsMap; the map's iteration order decides the
     * order of the list that extractMealsList returns.
     */
    private Map<String, OrderItem> items;
    private String note;
    /**
     * Cache filled by extractMealsList; it has no getter or setter, so the database mapping does
     * not see it.
     */
    private List<OrderItem> mMealsList;
    private Boolean paid;
    private Boolean isDelegatedToPartner;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Order)) {
            return false;
        }

        // Only orderId decides equality, so two copies of the same stored order are equal even if
        // their other fields differ; this relies on orderId having been set on this instance.
        return orderId.equals(((Order) obj).getOrderId());
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, which keeps the two consistent for HashSet
        // and HashMap use; a missing id hashes to 0.
        return orderId != null ? orderId.hashCode() : 0;
    }

    public List<OrderItem> extractMealsList() {
        // The list is built only on the first call and returned unchanged afterwards, so
        // itemsCount is added to once, and later changes to items do not show up in the list.
        if (mMealsList == null) {
            mMealsList = new ArrayList<>();

            for (OrderItem item : items.values()) {
                mMealsList.add(item);
                // Counts units, not lines: two items with quantities 2 and 3 add 5 to itemsCount,
                // starting from whatever value it already held.
                itemsCount += item.getQuantity();
            }
        }

        return mMealsList;
    }

    /**
     * Replaces items with one entry per cart line, keyed by the line's id, so two lines of the same
     * product stay two items.
     */
    public void generateItemsMap(Cart cart) {
        Map<String, OrderItem> itemsMap = new HashMap<>();
        Set<String> cartMapKeys = cart.getItems().keySet();

        for (String key : cartMapKeys) {
            // A line that fails to convert is recorded to Crashlytics and left out, and the loop
            // goes on with the remaining lines.
            try {
                CartProductItem item = cart.getItems().get(key);
                OrderItem orderItem = new OrderItem(item);
                // Because the line's id is the key, two cart lines that share an id would keep
                // only the later one.
                itemsMap.put(item.getId(), orderItem);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Assigned only after the loop, so items is replaced as a whole rather than merged with
        // earlier entries.
        this.items = itemsMap;
    }

    @PropertyName("app_name")
    public String getAppName() {
        return appName;
    }

    @PropertyName("app_version")
    public String getAppVersion() {
        return appVersion;
    }

    @PropertyName("canceled_at")
    public Long getCanceledAt() {
        return canceledAt;
    }

    @PropertyName("canceled_by")
    public String getCanceledBy() {
        return canceledBy;
    }

    @PropertyName("country_id")
    public String getCountryID() {
        return countryID;
    }

    @PropertyName("created_at")
    public Object getCreatedAt() {
        return createdAt;
    }

    public String getCurrency() {
        return currency;
    }

    @PropertyName("delivered_at")
    public Long getDeliveredAt() {
        return deliveredAt;
    }

    @PropertyName("delivery_agent_id")
    public String getDeliveryAgentId() {
        return deliveryAgentId;
    }

    @PropertyName("delivery_fee")
    public Double getDeliveryFee() {
        return deliveryFee;
    }

    @PropertyName("in_progress_at")
    public Long getInProgressAt() {
        return inProgressAt;
    }

    public Map<String, OrderItem> getItems() {
        return items;
    }

    /**
     * Left out of the stored record; the value comes from extractMealsList or setItemsCount.
     */
    @Exclude
    public int getItemsCount() {
        return itemsCount;
    }

    @PropertyName("loyalty_points_id")
    public String getLoyaltyPointsID() {
        return loyaltyPointsID;
    }

    public String getNote() {
        return note;
    }

    /**
     * The id is not stored as a field of the record, so it must be set with setOrderId after an
     * order is read, or equals will have no id to compare.
     */
    @Exclude
    public String getOrderId() {
        return orderId;
    }

    @PropertyName("order_number")
    public int getOrderNumber() {
        return orderNumber;
    }

    @PropertyName("order_type")
    public String getOrderType() {
        return orderType;
    }

    @PropertyName("paid_with_loyalty")
    public double getPaidWithLoyalty() {
        return paidWithLoyalty;
    }

    @PropertyName("picked_at")
    public Long getPickedAt() {
        return pickedAt;
    }

    public String getPlatform() {
        return platform;
    }

    @PropertyName("returned_at")
    public Long getReturnedAt() {
        return returnedAt;
    }

    public String getStatus() {
        return status;
    }

    @PropertyName("store_id")
    public String getStoreId() {
        return storeId;
    }

    @PropertyName("store_name")
    public String getStoreName() {
        return storeName;
    }

    @PropertyName("total_discount")
    public Double getTotalDiscount() {
        return totalDiscount;
    }

    @PropertyName("total_price")
    public double getTotalPrice() {
        return totalPrice;
    }

    @PropertyName("updated_at")
    public Object getUpdatedAt() {
        return updatedAt;
    }

    @PropertyName("user_address")
    public String getUserAddress() {
        return userAddress;
    }

    @PropertyName("user_coordinates")
    public String getUserCoordinates() {
        return userCoordinates;
    }

    @PropertyName("user_name")
    public String getUserName() {
        return userName;
    }

    @PropertyName("user_phone")
    public String getUserPhone() {
        return userPhone;
    }

    @PropertyName("user_uid")
    public String getUserUid() {
        return userUid;
    }

    @PropertyName("validated_at")
    public Long getValidatedAt() {
        return validatedAt;
    }

    @PropertyName("app_name")
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @PropertyName("app_version")
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @PropertyName("canceled_at")
    public void setCanceledAt(Long canceledAt) {
        this.canceledAt = canceledAt;
    }

    @PropertyName("canceled_by")
    public void setCanceledBy(String canceledBy) {
        this.canceledBy = canceledBy;
    }

    @PropertyName("country_id")
    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Object createdAt) {
        this.createdAt = createdAt;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @PropertyName("delivered_at")
    public void setDeliveredAt(Long deliveredAt) {
        this.deliveredAt = deliveredAt;
    }

    @PropertyName("delivery_agent_id")
    public void setDeliveryAgentId(String deliveryAgentId) {
        this.deliveryAgentId = deliveryAgentId;
    }

    @PropertyName("delivery_fee")
    public void setDeliveryFee(Double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    @PropertyName("in_progress_at")
    public void setInProgressAt(Long inProgressAt) {
        this.inProgressAt = inProgressAt;
    }

    public void setItems(Map<String, OrderItem> items) {
        this.items = items;
    }

    /**
     * Takes a byte, so only values from -128 to 127 can be set through this method.
     */
    @Exclude
    public void setItemsCount(byte itemsCount) {
        this.itemsCount = itemsCount;
    }

    @PropertyName("loyalty_points_id")
    public void setLoyaltyPointsID(String loyaltyPointsID) {
        this.loyaltyPointsID = loyaltyPointsID;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Exclude
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @PropertyName("order_number")
    public void setOrderNumber(int orderNumber) {
        // Wraps numbers past four digits back to 1, so 9999 is kept and 10000 becomes 1; values at
        // or below 9999, including negatives, pass through unchanged.
        this.orderNumber = orderNumber > 9999 ? 1 : orderNumber;
    }

    @PropertyName("order_type")
    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    @PropertyName("paid_with_loyalty")
    public void setPaidWithLoyalty(double paidWithLoyalty) {
        this.paidWithLoyalty = paidWithLoyalty;
    }

    @PropertyName("picked_at")
    public void setPickedAt(Long pickedAt) {
        this.pickedAt = pickedAt;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @PropertyName("returned_at")
    public void setReturnedAt(Long returnedAt) {
        this.returnedAt = returnedAt;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @PropertyName("store_id")
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @PropertyName("store_name")
    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    @PropertyName("total_discount")
    public void setTotalDiscount(Double totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    @PropertyName("total_price")
    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    @PropertyName("updated_at")
    public void setUpdatedAt(Object updatedAt) {
        this.updatedAt = updatedAt;
    }

    @PropertyName("user_address")
    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    @PropertyName("user_coordinates")
    public void setUserCoordinates(String userCoordinates) {
        this.userCoordinates = userCoordinates;
    }

    @PropertyName("user_name")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @PropertyName("user_phone")
    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    @PropertyName("user_uid")
    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    @PropertyName("validated_at")
    public void setValidatedAt(Long validatedAt) {
        this.validatedAt = validatedAt;
    }

    @PropertyName("is_delegated_to_partner")
    public Boolean isDelegatedToPartner() {
        return isDelegatedToPartner;
    }

    @PropertyName("is_delegated_to_partner")
    public void setDelegatedToPartner(Boolean delegatedToPartner) {
        isDelegatedToPartner = delegatedToPartner;
    }

    public Boolean isPaid() {
        // A missing paid value reads as false.
        return paid != null ? paid : false;
    }

    public void setPaid(Boolean paid) {
        this.paid = paid;
    }

    @Override
    public int compareTo(@NonNull Order order) {
        // Compares the other order's time with this one's, which reverses the natural order so
        // newer orders come first. With this order created at 100 and the other at 200, comparing
        // 200 with 100 gives a positive result, so this order sorts after the other.
        return ((Long) order.getCreatedAt()).compareTo((Long) createdAt);
    }
}
