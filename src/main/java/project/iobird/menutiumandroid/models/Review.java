/*
 * Carries one customer review of an order: who wrote it, the store, order, delivery agent and
 * partner it concerns, zone ids, client app details, per-category ratings and event choices.
 * Firestore annotations map each property to a snake_case key on both getter and setter, so reads
 * and writes use the same names; id, platform and ratings keep the names derived from their
 * getters. Ratings and choices grow through addRating and addReviewChoice, which create their maps
 * lazily. The copy constructor and compareTo let reviews be duplicated and sorted by id.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.NonNull;

import com.google.firebase.firestore.PropertyName;

import app.auth.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Review implements Serializable, Comparable<Review> {

    /**
     * No constructor assigns this except the copy constructor, so a new review has a null id until
     * setId is called.
     */
    private String id;

    /**
     * Firestore converts its stored timestamps to java.util.Date when mapping these properties.
     */
    private Date createdAT;
    private Date updatedAT;
    private Date orderCreatedAT;

    /**
     * Keyed by category id; filled one entry at a time by addRating or replaced whole through
     * setRatings.
     */
    private Map<String, ReviewRating> ratings;

    private String userID;
    private String userName;
    private String userPhone;

    private String storeID;
    private String storeName;

    private String orderID;
    /**
     * Boxed, so a missing order number stays null instead of becoming 0.
     */
    private Integer orderNumber;

    private String deliveryAgentID;
    private String deliveryAgentName;
    private String deliveryAgentPhoto;

    private String deliveryPartnerID;
    private String deliveryPartnerName;

    private String countryID;
    private String storeLevelOneZoneID;
    private String storeLevelTwoZoneID;

    private String appVersion;
    private String platform;

    /**
     * Maps an event id to the choice ids picked for it, in the order they were added.
     */
    private Map<String, List<String>> reviewChoices;

    public Review() {
    }

    /**
     * Copies field by field through getters that return the fields themselves, so both reviews
     * share the same ratings map, reviewChoices map and Date objects; changing one of these
     * through one review shows up in the other.
     */
    public Review(Review old) {
        id = old.getId();

        createdAT = old.getCreatedAT();
        updatedAT = old.getUpdatedAT();
        orderCreatedAT = old.getOrderCreatedAT();

        ratings = old.getRatings();

        userID = old.getUserID();
        userName = old.getUserName();
        userPhone = old.getUserPhone();

        storeID = old.getStoreID();
        storeName = old.getStoreName();

        orderID = old.getOrderID();
        orderNumber = old.getOrderNumber();

        deliveryAgentID = old.getDeliveryAgentID();
        deliveryAgentName = old.getDeliveryAgentName();
        deliveryAgentPhoto = old.getDeliveryAgentPhoto();

        deliveryPartnerID = old.getDeliveryPartnerID();
        deliveryPartnerName = old.getDeliveryPartnerName();

        countryID = old.getCountryID();
        storeLevelOneZoneID = old.getStoreLevelOneZoneID();
        storeLevelTwoZoneID = old.getStoreLevelTwoZoneID();

        appVersion = old.getAppVersion();
        platform = old.getPlatform();

        reviewChoices = old.getReviewChoices();
    }

    /**
     * When AppUtils.isMapEmpty reports the current map empty, a new HashMap takes its place before
     * the put; a second call with the same categoryID replaces the earlier rating.
     */
    public void addRating(String categoryID, ReviewRating reviewRating) {
        if (AppUtils.isMapEmpty(this.ratings)) {
            this.ratings = new HashMap<>();
        }

        this.ratings.put(categoryID, reviewRating);
    }

    /**
     * Appends rather than replaces and keeps duplicates: calling with ("e1","c1"), then
     * ("e1","c2"), then ("e1","c1") leaves e1 mapped to [c1, c2, c1].
     */
    public void addReviewChoice(String eventID, String choiceID) {
        if (AppUtils.isMapEmpty(reviewChoices)) {
            reviewChoices = new HashMap<>();
        }

        List<String> choicesList = reviewChoices.get(eventID);
        if (choicesList == null) {
            choicesList = new ArrayList<>();
        }

        choicesList.add(choiceID);

        // The put is what stores a newly created list; for a list that was already present it
        // stores the same reference again.
        reviewChoices.put(eventID, choicesList);
    }

    @PropertyName("app_version")
    public String getAppVersion() {
        return appVersion;
    }

    @PropertyName("country_id")
    public String getCountryID() {
        return countryID;
    }

    @PropertyName("created_at")
    public Date getCreatedAT() {
        return createdAT;
    }

    @PropertyName("delivery_agent_id")
    public String getDeliveryAgentID() {
        return deliveryAgentID;
    }

    @PropertyName("delivery_agent_name")
    public String getDeliveryAgentName() {
        return deliveryAgentName;
    }

    @PropertyName("delivery_agent_photo")
    public String getDeliveryAgentPhoto() {
        return deliveryAgentPhoto;
    }

    @PropertyName("delivery_partner_id")
    public String getDeliveryPartnerID() {
        return deliveryPartnerID;
    }

    @PropertyName("delivery_partner_name")
    public String getDeliveryPartnerName() {
        return deliveryPartnerName;
    }

    public String getId() {
        return id;
    }

    @PropertyName("order_created_at")
    public Date getOrderCreatedAT() {
        return orderCreatedAT;
    }

    @PropertyName("order_id")
    public String getOrderID() {
        return orderID;
    }

    @PropertyName("order_number")
    public Integer getOrderNumber() {
        return orderNumber;
    }

    /**
     * No annotation, so this property is stored under the name derived from the getter.
     */
    public String getPlatform() {
        return platform;
    }

    public Map<String, ReviewRating> getRatings() {
        return ratings;
    }

    @PropertyName("review_choices")
    public Map<String, List<String>> getReviewChoices() {
        return reviewChoices;
    }

    @PropertyName("store_id")
    public String getStoreID() {
        return storeID;
    }

    @PropertyName("store_level_one_zone_id")
    public String getStoreLevelOneZoneID() {
        return storeLevelOneZoneID;
    }

    @PropertyName("store_level_two_zone_id")
    public String getStoreLevelTwoZoneID() {
        return storeLevelTwoZoneID;
    }

    @PropertyName("store_name")
    public String getStoreName() {
        return storeName;
    }

    @PropertyName("updated_at")
    public Date getUpdatedAT() {
        return updatedAT;
    }

    @PropertyName("user_id")
    public String getUserID() {
        return userID;
    }

    @PropertyName("user_name")
    public String getUserName() {
        return userName;
    }

    @PropertyName("user_phone")
    public String getUserPhone() {
        return userPhone;
    }

    @PropertyName("app_version")
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @PropertyName("country_id")
    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    @PropertyName("created_at")
    public void setCreatedAT(Date createdAT) {
        this.createdAT = createdAT;
    }

    @PropertyName("delivery_agent_id")
    public void setDeliveryAgentID(String deliveryAgentID) {
        this.deliveryAgentID = deliveryAgentID;
    }

    @PropertyName("delivery_agent_name")
    public void setDeliveryAgentName(String deliveryAgentName) {
        this.deliveryAgentName = deliveryAgentName;
    }

    @PropertyName("delivery_agent_photo")
    public void setDeliveryAgentPhoto(String deliveryAgentPhoto) {
        this.deliveryAgentPhoto = deliveryAgentPhoto;
    }

    @PropertyName("delivery_partner_id")
    public void setDeliveryPartnerID(String deliveryPartnerID) {
        this.deliveryPartnerID = deliveryPartnerID;
    }

    @PropertyName("delivery_partner_name")
    public void setDeliveryPartnerName(String deliveryPartnerName) {
        this.deliveryPartnerName = deliveryPartnerName;
    }

    public void setId(String id) {
        this.id = id;
    }

    @PropertyName("order_created_at")
    public void setOrderCreatedAT(Date orderCreatedAT) {
        this.orderCreatedAT = orderCreatedAT;
    }

    @PropertyName("order_id")
    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    @PropertyName("order_number")
    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setRatings(Map<String, ReviewRating> ratings) {
        this.ratings = ratings;
    }

    @PropertyName("review_choices")
    public void setReviewChoices(Map<String, List<String>> reviewChoices) {
        this.reviewChoices = reviewChoices;
    }

    @PropertyName("store_id")
    public void setStoreID(String storeID) {
        this.storeID = storeID;
    }

    @PropertyName("store_level_one_zone_id")
    public void setStoreLevelOneZoneID(String storeLevelOneZoneID) {
        this.storeLevelOneZoneID = storeLevelOneZoneID;
    }

    @PropertyName("store_level_two_zone_id")
    public void setStoreLevelTwoZoneID(String storeLevelTwoZoneID) {
        this.storeLevelTwoZoneID = storeLevelTwoZoneID;
    }

    @PropertyName("store_name")
    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    @PropertyName("updated_at")
    public void setUpdatedAT(Date updatedAT) {
        this.updatedAT = updatedAT;
    }

    @PropertyName("user_id")
    public void setUserID(String userID) {
        this.userID = userID;
    }

    @PropertyName("user_name")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @PropertyName("user_phone")
    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    /**
     * Sorts by id in string order; a review whose id was never set has a null id and throws here.
     */
    @Override
    public int compareTo(@NonNull Review o) {
        return getId().compareTo(o.getId());
    }
}
