/*
 * Carries one order document: customer, store, money, status timestamps, cancellation, delivery,
 * zones and social counters, plus the ordered lines in a map. The Order constructor copies the
 * values known when an order is placed and leaves the rest at their defaults, to be filled when a
 * stored document is read. Firestore maps it through the annotated getters and setters and Gson
 * through the @Expose fields, with @PropertyName and @SerializedName giving both the same
 * snake_case keys. Equality and hashing rest on orderId alone, so lists and sets treat two copies
 * of an order as one.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.NonNull;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An order as stored in Firestore orders/{orderId}: what the feed, the order details and the
 * reviews read. Built from an Order when the user submits it; its JSON (Gson, exposed fields)
 * is what the order function receives.
 */
public class FireStoreOrder implements Serializable {
    /**
     * The only value equals and hashCode look at, so two objects with the same id count as the
     * same order whatever their other fields hold.
     */
    @Expose
    @SerializedName("order_id")
    private String orderId;
    @Expose
    @SerializedName("user_uid")
    private String userUid;
    @Expose
    @SerializedName("user_name")
    private String userName;
    @Expose
    @SerializedName("user_phone")
    private String userPhone;
    /**
     * Not copied by the Order constructor; it stays null until read from a stored document or set.
     */
    @Expose
    @SerializedName("user_photo")
    private String userPhoto;
    @Expose
    @SerializedName("user_address")
    private String userAddress;
    /**
     * Kept as text, not as a Coordinate; the Order constructor copies it unchanged.
     */
    @Expose
    @SerializedName("user_coordinates")
    private String userCoordinates;
    @Expose
    @SerializedName("store_id")
    private String storeId;
    @Expose
    @SerializedName("store_name")
    private String storeName;
    /**
     * Like userPhoto, left null by the Order constructor.
     */
    @Expose
    @SerializedName("restaurant_photo")
    private String restaurantPhoto;
    @Expose
    @SerializedName("currency")
    private String currency;
    @Expose
    @SerializedName("country_id")
    private String countryID;
    /**
     * A primitive, so a document without order_number reads as 0.
     */
    @Expose
    @SerializedName("order_number")
    private int orderNumber;
    /**
     * Order type and status are plain strings; this class checks no set of allowed values.
     */
    @Expose
    @SerializedName("order_type")
    private String orderType;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("note")
    private String note;
    /**
     * Boxed so that it stays null for orders that are not in-store; only the Order constructor's
     * InStoreOrder branch fills it.
     */
    @Expose
    @SerializedName("table_number")
    private Integer tableNumber;
    /**
     * totalPrice is a primitive and reads as 0 when absent, whereas the boxed totalDiscount and
     * deliveryFee below can be null, so code unboxing them has to check first.
     */
    @Expose
    @SerializedName("total_price")
    private double totalPrice;
    @Expose
    @SerializedName("total_discount")
    private Double totalDiscount;
    @Expose
    @SerializedName("delivery_fee")
    private Double deliveryFee;
    /**
     * A primitive amount, so it reads as 0 when the key is missing.
     */
    @Expose
    @SerializedName("paid_with_loyalty")
    private double paidWithLoyalty;
    @Expose
    @SerializedName("loyalty_points_id")
    private String loyaltyPointsID;
    /**
     * App name, version and platform are copied from the Order; this class does not work them out
     * itself.
     */
    @Expose
    @SerializedName("app_name")
    private String appName;
    @Expose
    @SerializedName("app_version")
    private String appVersion;
    @Expose
    @SerializedName("platform")
    private String platform;
    /**
     * The stage timestamps are left null by both non-default constructors; Firestore fills them
     * from the document's Timestamp values.
     */
    @Expose
    @SerializedName("created_at")
    private Date createdAt;
    @Expose
    @SerializedName("updated_at")
    private Date updatedAt;
    @Expose
    @SerializedName("validated_at")
    private Date validatedAt;
    @Expose
    @SerializedName("in_progress_at")
    private Date inProgressAt;
    @Expose
    @SerializedName("canceled_at")
    private Date canceledAt;
    @Expose
    @SerializedName("picked_at")
    private Date pickedAt;
    @Expose
    @SerializedName("delivered_at")
    private Date deliveredAt;
    @Expose
    @SerializedName("returned_at")
    private Date returnedAt;
    /**
     * Kept as an untyped map, so its keys and value types are whatever the document holds.
     */
    @Expose
    @SerializedName("canceled_by")
    private Map<String, Object> canceledBy;
    @Expose
    @SerializedName("cancel_reason")
    private String cancelReason;
    @Expose
    @SerializedName("cancel_details")
    private String cancelDetails;
    /**
     * Only the agent id is copied from an Order; the agent's name and photo and the partner fields
     * come from the stored document.
     */
    @Expose
    @SerializedName("delivery_agent_id")
    private String deliveryAgentId;
    @Expose
    @SerializedName("delivery_agent_name")
    private String deliveryAgentName;
    @Expose
    @SerializedName("delivery_agent_photo")
    private String deliveryAgentPhoto;
    @Expose
    @SerializedName("delivery_partner_id")
    private String deliveryPartnerId;
    @Expose
    @SerializedName("delivery_partner_name")
    private String deliveryPartnerName;
    /**
     * The order's zones and the store's zones are kept apart; the Order constructor sets none of
     * the four.
     */
    @Expose
    @SerializedName("level_one_zone_id")
    private String levelOneZoneID;
    @Expose
    @SerializedName("level_two_zone_id")
    private String levelTwoZoneID;
    @Expose
    @SerializedName("store_level_one_zone_id")
    private String storeLevelOneZoneID;
    @Expose
    @SerializedName("store_level_two_zone_id")
    private String storeLevelTwoZoneID;
    /**
     * Boxed, so null stays distinct from a distance of 0.
     */
    @Expose
    @SerializedName("distance")
    private Double distance;
    @Expose
    @SerializedName("zone_name")
    private String zoneName;
    /**
     * Untyped like canceledBy and read as stored.
     */
    @Expose
    @SerializedName("user_orders_count")
    private Map<String, Object> userOrdersCount;
    /**
     * is_public and is_private are separate flags; nothing in this class stops them from both
     * being true or both false.
     */
    @Expose
    @SerializedName("is_public")
    private boolean isPublic;
    @Expose
    @SerializedName("is_private")
    private boolean isPrivate;
    /**
     * heartsCount is stored on its own and not derived from this list, so the two can differ if
     * only one is written.
     */
    @Expose
    @SerializedName("hearts_ids")
    private List<String> heartsIds;
    @Expose
    @SerializedName("hearts_count")
    private int heartsCount;
    @Expose
    @SerializedName("comments_count")
    private int commentsCount;
    /**
     * Boxed, so a document without order_rating reads back as null rather than 0.
     */
    @Expose
    @SerializedName("order_rating")
    private Integer orderRating;
    /**
     * Lines keyed by their map key; the Order constructor keeps the map that order.getItems()
     * returns rather than copying it.
     */
    @Expose
    @SerializedName("items")
    private Map<String, OrderItem> items;

    /**
     * Firestore's class mapping needs a public no-argument constructor to build the object before
     * calling the setters.
     */
    public FireStoreOrder() {
    }

    /**
     * A row of the feed that is not an order ("user_profile", "reached_limit").
     */
    public FireStoreOrder(String orderId) {
        // Every other field keeps its default of null, 0 or false; equality still works through
        // orderId.
        this.orderId = orderId;
    }

    /**
     * Copies the values an Order carries at submission; userPhoto, restaurantPhoto, the
     * timestamps, cancel data, the agent's name and photo, partner, zones, distance and social
     * fields stay at their defaults.
     */
    public FireStoreOrder(Order order) {
        this.orderId = order.getOrderId();
        this.userUid = order.getUserUid();
        this.userName = order.getUserName();
        this.userPhone = order.getUserPhone();
        this.userAddress = order.getUserAddress();
        this.userCoordinates = order.getUserCoordinates();
        this.storeId = order.getStoreId();
        this.storeName = order.getStoreName();
        this.currency = order.getCurrency();
        this.countryID = order.getCountryID();
        this.orderNumber = order.getOrderNumber();
        this.orderType = order.getOrderType();
        this.status = order.getStatus();
        this.note = order.getNote();
        this.totalPrice = order.getTotalPrice();
        this.totalDiscount = order.getTotalDiscount();
        this.deliveryFee = order.getDeliveryFee();
        this.paidWithLoyalty = order.getPaidWithLoyalty();
        this.loyaltyPointsID = order.getLoyaltyPointsID();
        this.appName = order.getAppName();
        this.appVersion = order.getAppVersion();
        this.platform = order.getPlatform();
        this.deliveryAgentId = order.getDeliveryAgentId();
        this.items = order.getItems();
        // Only an InStoreOrder has a table number; for other orders tableNumber stays null.
        if (order instanceof InStoreOrder) {
            this.tableNumber = ((InStoreOrder) order).getTableNumber();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Requires a non-null orderId on this object: with a null id the result is false for every
        // argument, the object itself included. A subclass instance counts as equal when its id
        // matches.
        return obj instanceof FireStoreOrder && orderId != null && orderId.equals(((FireStoreOrder) obj).orderId);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and a null id hashes to 0.
        return orderId == null ? 0 : orderId.hashCode();
    }

    /**
     * The ordered lines, as a list.
     */
    @Exclude
    public List<OrderItem> extractMealsList() {
        // Returns a new list on each call, empty when items is null, so changing the list leaves
        // the map alone; its order is the map's iteration order and is not sorted here.
        return items == null ? new ArrayList<>() : new ArrayList<>(items.values());
    }

    @PropertyName("order_id")
    public String getOrderId() {
        return orderId;
    }

    @PropertyName("order_id")
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @PropertyName("user_uid")
    public String getUserUid() {
        return userUid;
    }

    @PropertyName("user_uid")
    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    @PropertyName("user_name")
    public String getUserName() {
        return userName;
    }

    @PropertyName("user_name")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @PropertyName("user_phone")
    public String getUserPhone() {
        return userPhone;
    }

    @PropertyName("user_phone")
    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    @PropertyName("user_photo")
    public String getUserPhoto() {
        return userPhoto;
    }

    @PropertyName("user_photo")
    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    @PropertyName("user_address")
    public String getUserAddress() {
        return userAddress;
    }

    @PropertyName("user_address")
    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    @PropertyName("user_coordinates")
    public String getUserCoordinates() {
        return userCoordinates;
    }

    @PropertyName("user_coordinates")
    public void setUserCoordinates(String userCoordinates) {
        this.userCoordinates = userCoordinates;
    }

    @PropertyName("store_id")
    public String getStoreId() {
        return storeId;
    }

    @PropertyName("store_id")
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @PropertyName("store_name")
    public String getStoreName() {
        return storeName;
    }

    @PropertyName("store_name")
    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    @PropertyName("restaurant_photo")
    public String getRestaurantPhoto() {
        return restaurantPhoto;
    }

    @PropertyName("restaurant_photo")
    public void setRestaurantPhoto(String restaurantPhoto) {
        this.restaurantPhoto = restaurantPhoto;
    }

    @PropertyName("currency")
    public String getCurrency() {
        return currency;
    }

    @PropertyName("currency")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @PropertyName("country_id")
    public String getCountryID() {
        return countryID;
    }

    @PropertyName("country_id")
    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    @PropertyName("order_number")
    public int getOrderNumber() {
        return orderNumber;
    }

    @PropertyName("order_number")
    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    @PropertyName("order_type")
    public String getOrderType() {
        return orderType;
    }

    @PropertyName("order_type")
    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    @PropertyName("status")
    public String getStatus() {
        return status;
    }

    @PropertyName("status")
    public void setStatus(String status) {
        this.status = status;
    }

    @PropertyName("note")
    public String getNote() {
        return note;
    }

    @PropertyName("note")
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Null for orders that are not in-store; unbox it only after a null check.
     */
    @PropertyName("table_number")
    public Integer getTableNumber() {
        return tableNumber;
    }

    @PropertyName("table_number")
    public void setTableNumber(Integer tableNumber) {
        this.tableNumber = tableNumber;
    }

    @PropertyName("total_price")
    public double getTotalPrice() {
        return totalPrice;
    }

    @PropertyName("total_price")
    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    /**
     * May return null when the document has no total_discount.
     */
    @PropertyName("total_discount")
    public Double getTotalDiscount() {
        return totalDiscount;
    }

    @PropertyName("total_discount")
    public void setTotalDiscount(Double totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    /**
     * May return null, unlike paidWithLoyalty, which defaults to 0.
     */
    @PropertyName("delivery_fee")
    public Double getDeliveryFee() {
        return deliveryFee;
    }

    @PropertyName("delivery_fee")
    public void setDeliveryFee(Double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    /**
     * Returns 0 rather than null when the document has no paid_with_loyalty.
     */
    @PropertyName("paid_with_loyalty")
    public double getPaidWithLoyalty() {
        return paidWithLoyalty;
    }

    @PropertyName("paid_with_loyalty")
    public void setPaidWithLoyalty(double paidWithLoyalty) {
        this.paidWithLoyalty = paidWithLoyalty;
    }

    @PropertyName("loyalty_points_id")
    public String getLoyaltyPointsID() {
        return loyaltyPointsID;
    }

    @PropertyName("loyalty_points_id")
    public void setLoyaltyPointsID(String loyaltyPointsID) {
        this.loyaltyPointsID = loyaltyPointsID;
    }

    @PropertyName("app_name")
    public String getAppName() {
        return appName;
    }

    @PropertyName("app_name")
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @PropertyName("app_version")
    public String getAppVersion() {
        return appVersion;
    }

    @PropertyName("app_version")
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @PropertyName("platform")
    public String getPlatform() {
        return platform;
    }

    @PropertyName("platform")
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Filled only when read from a stored document or set; neither constructor sets it.
     */
    @PropertyName("created_at")
    public Date getCreatedAt() {
        return createdAt;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @PropertyName("updated_at")
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @PropertyName("updated_at")
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Like the other stage timestamps, null until the stored document carries it.
     */
    @PropertyName("validated_at")
    public Date getValidatedAt() {
        return validatedAt;
    }

    @PropertyName("validated_at")
    public void setValidatedAt(Date validatedAt) {
        this.validatedAt = validatedAt;
    }

    @PropertyName("in_progress_at")
    public Date getInProgressAt() {
        return inProgressAt;
    }

    @PropertyName("in_progress_at")
    public void setInProgressAt(Date inProgressAt) {
        this.inProgressAt = inProgressAt;
    }

    @PropertyName("canceled_at")
    public Date getCanceledAt() {
        return canceledAt;
    }

    @PropertyName("canceled_at")
    public void setCanceledAt(Date canceledAt) {
        this.canceledAt = canceledAt;
    }

    @PropertyName("picked_at")
    public Date getPickedAt() {
        return pickedAt;
    }

    @PropertyName("picked_at")
    public void setPickedAt(Date pickedAt) {
        this.pickedAt = pickedAt;
    }

    @PropertyName("delivered_at")
    public Date getDeliveredAt() {
        return deliveredAt;
    }

    @PropertyName("delivered_at")
    public void setDeliveredAt(Date deliveredAt) {
        this.deliveredAt = deliveredAt;
    }

    @PropertyName("returned_at")
    public Date getReturnedAt() {
        return returnedAt;
    }

    @PropertyName("returned_at")
    public void setReturnedAt(Date returnedAt) {
        this.returnedAt = returnedAt;
    }

    /**
     * Returns the stored map itself, so changes made through it alter this object.
     */
    @PropertyName("canceled_by")
    public Map<String, Object> getCanceledBy() {
        return canceledBy;
    }

    @PropertyName("canceled_by")
    public void setCanceledBy(Map<String, Object> canceledBy) {
        this.canceledBy = canceledBy;
    }

    @PropertyName("cancel_reason")
    public String getCancelReason() {
        return cancelReason;
    }

    @PropertyName("cancel_reason")
    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    @PropertyName("cancel_details")
    public String getCancelDetails() {
        return cancelDetails;
    }

    @PropertyName("cancel_details")
    public void setCancelDetails(String cancelDetails) {
        this.cancelDetails = cancelDetails;
    }

    /**
     * Set by the Order constructor; the matching name and photo are not.
     */
    @PropertyName("delivery_agent_id")
    public String getDeliveryAgentId() {
        return deliveryAgentId;
    }

    @PropertyName("delivery_agent_id")
    public void setDeliveryAgentId(String deliveryAgentId) {
        this.deliveryAgentId = deliveryAgentId;
    }

    @PropertyName("delivery_agent_name")
    public String getDeliveryAgentName() {
        return deliveryAgentName;
    }

    @PropertyName("delivery_agent_name")
    public void setDeliveryAgentName(String deliveryAgentName) {
        this.deliveryAgentName = deliveryAgentName;
    }

    @PropertyName("delivery_agent_photo")
    public String getDeliveryAgentPhoto() {
        return deliveryAgentPhoto;
    }

    @PropertyName("delivery_agent_photo")
    public void setDeliveryAgentPhoto(String deliveryAgentPhoto) {
        this.deliveryAgentPhoto = deliveryAgentPhoto;
    }

    @PropertyName("delivery_partner_id")
    public String getDeliveryPartnerId() {
        return deliveryPartnerId;
    }

    @PropertyName("delivery_partner_id")
    public void setDeliveryPartnerId(String deliveryPartnerId) {
        this.deliveryPartnerId = deliveryPartnerId;
    }

    @PropertyName("delivery_partner_name")
    public String getDeliveryPartnerName() {
        return deliveryPartnerName;
    }

    @PropertyName("delivery_partner_name")
    public void setDeliveryPartnerName(String deliveryPartnerName) {
        this.deliveryPartnerName = deliveryPartnerName;
    }

    @PropertyName("level_one_zone_id")
    public String getLevelOneZoneID() {
        return levelOneZoneID;
    }

    @PropertyName("level_one_zone_id")
    public void setLevelOneZoneID(String levelOneZoneID) {
        this.levelOneZoneID = levelOneZoneID;
    }

    @PropertyName("level_two_zone_id")
    public String getLevelTwoZoneID() {
        return levelTwoZoneID;
    }

    @PropertyName("level_two_zone_id")
    public void setLevelTwoZoneID(String levelTwoZoneID) {
        this.levelTwoZoneID = levelTwoZoneID;
    }

    @PropertyName("store_level_one_zone_id")
    public String getStoreLevelOneZoneID() {
        return storeLevelOneZoneID;
    }

    @PropertyName("store_level_one_zone_id")
    public void setStoreLevelOneZoneID(String storeLevelOneZoneID) {
        this.storeLevelOneZoneID = storeLevelOneZoneID;
    }

    @PropertyName("store_level_two_zone_id")
    public String getStoreLevelTwoZoneID() {
        return storeLevelTwoZoneID;
    }

    @PropertyName("store_level_two_zone_id")
    public void setStoreLevelTwoZoneID(String storeLevelTwoZoneID) {
        this.storeLevelTwoZoneID = storeLevelTwoZoneID;
    }

    /**
     * May return null; unboxing it without a check throws NullPointerException.
     */
    @PropertyName("distance")
    public Double getDistance() {
        return distance;
    }

    @PropertyName("distance")
    public void setDistance(Double distance) {
        this.distance = distance;
    }

    @PropertyName("zone_name")
    public String getZoneName() {
        return zoneName;
    }

    @PropertyName("zone_name")
    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    @PropertyName("user_orders_count")
    public Map<String, Object> getUserOrdersCount() {
        return userOrdersCount;
    }

    @PropertyName("user_orders_count")
    public void setUserOrdersCount(Map<String, Object> userOrdersCount) {
        this.userOrdersCount = userOrdersCount;
    }

    @PropertyName("is_public")
    public boolean isPublic() {
        return isPublic;
    }

    @PropertyName("is_public")
    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * Named is_private by the annotation for the same reason as is_public.
     */
    @PropertyName("is_private")
    public boolean isPrivate() {
        return isPrivate;
    }

    @PropertyName("is_private")
    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    /**
     * Returns the stored list itself; heartsCount does not follow when it changes.
     */
    @PropertyName("hearts_ids")
    public List<String> getHeartsIds() {
        return heartsIds;
    }

    @PropertyName("hearts_ids")
    public void setHeartsIds(List<String> heartsIds) {
        this.heartsIds = heartsIds;
    }

    /**
     * A primitive, so a document without hearts_count reads as 0.
     */
    @PropertyName("hearts_count")
    public int getHeartsCount() {
        return heartsCount;
    }

    @PropertyName("hearts_count")
    public void setHeartsCount(int heartsCount) {
        this.heartsCount = heartsCount;
    }

    /**
     * Stored separately; this class does not count comments.
     */
    @PropertyName("comments_count")
    public int getCommentsCount() {
        return commentsCount;
    }

    @PropertyName("comments_count")
    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    /**
     * Null when the document has no order_rating.
     */
    @PropertyName("order_rating")
    public Integer getOrderRating() {
        return orderRating;
    }

    @PropertyName("order_rating")
    public void setOrderRating(Integer orderRating) {
        this.orderRating = orderRating;
    }

    /**
     * Returns the live map; extractMealsList gives a detached list instead.
     */
    @PropertyName("items")
    public Map<String, OrderItem> getItems() {
        return items;
    }

    /**
     * Replacing the map touches no other field; no total here is recomputed from the lines.
     */
    @PropertyName("items")
    public void setItems(Map<String, OrderItem> items) {
        this.items = items;
    }
}
