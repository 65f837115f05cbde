/*
 * Holds one profile record: contact details, a logo and a photo, country and currency, delivery
 * cost, radius, time and zone, a minimum delivery price, a rating and counts, payment providers, a
 * pricing level and a global discount. Firebase Realtime Database fills it through the setters and
 * matches the snake_case names placed on each getter and setter pair. Renaming a Java property
 * needs no change to the data, but changing an annotated key does.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.Map;

public class Information implements Serializable {

    private String country;
    private String currency;
    private int deliveryCost;
    private int deliveryRadius;
    private int deliveryTime;
    private String deliveryZoneType;
    private String email;
    private String facebook;
    private String levelOneZoneID;
    private String levelTwoZoneID;
    private Image logo;
    private int minimumDeliveryPrice;
    private String name;
    /**
     * Pairs of strings as stored; the class itself gives no meaning to the keys or the values.
     */
    private Map<String, String> onlinePaymentProvider;
    private int ordersCount;
    private String phone;
    private Image photo;
    private String publish;
    /**
     * A double, so it can hold fractional values, unlike the int counts beside it.
     */
    private double rating;
    private int reviewsCount;
    private String specializedIn;
    private boolean supportingVouchers;
    private String website;
    /**
     * Starts at 0. It stays 0 when the record has no pricing_level key, because the mapper only
     * calls setters for keys it finds. globalDiscount below behaves the same way.
     */
    private int pricingLevel = 0;
    private int globalDiscount = 0;

    /**
     * country, currency, email, facebook, logo, name, phone, photo, publish, rating and website
     * carry no annotation, so their keys are the bean names as they stand.
     */
    public String getCountry() {
        return this.country;
    }

    public String getCurrency() {
        return this.currency;
    }

    @PropertyName("delivery_cost")
    public int getDeliveryCost() {
        return this.deliveryCost;
    }

    @PropertyName("delivery_radius")
    public int getDeliveryRadius() {
        return this.deliveryRadius;
    }

    @PropertyName("delivery_time")
    public int getDeliveryTime() {
        return this.deliveryTime;
    }

    /**
     * Read and written under type_delivery_zone, not under a key derived from the property name.
     */
    @PropertyName("type_delivery_zone")
    public String getDeliveryZoneType() {
        return this.deliveryZoneType;
    }

    public String getEmail() {
        return this.email;
    }

    public String getFacebook() {
        return this.facebook;
    }

    @PropertyName("global_discount")
    public int getGlobalDiscount() {
        return this.globalDiscount;
    }

    /**
     * The two zone ID properties map to level_one_zone and level_two_zone, with no id suffix in
     * the key.
     */
    @PropertyName("level_one_zone")
    public String getLevelOneZoneID() {
        return this.levelOneZoneID;
    }

    @PropertyName("level_two_zone")
    public String getLevelTwoZoneID() {
        return this.levelTwoZoneID;
    }

    public Image getLogo() {
        return this.logo;
    }

    @PropertyName("minimum_delivery_price")
    public int getMinimumDeliveryPrice() {
        return this.minimumDeliveryPrice;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Both accessors must name online_payment_provider, or reads and writes would use different
     * keys.
     */
    @PropertyName("online_payment_provider")
    public Map<String, String> getOnlinePaymentProvider() {
        return this.onlinePaymentProvider;
    }

    /**
     * orders_count and reviews_count are ints, so the mapper sets them to whole numbers only.
     */
    @PropertyName("orders_count")
    public int getOrdersCount() {
        return this.ordersCount;
    }

    public String getPhone() {
        return this.phone;
    }

    public Image getPhoto() {
        return this.photo;
    }

    @PropertyName("pricing_level")
    public int getPricingLevel() {
        return this.pricingLevel;
    }

    public String getPublish() {
        return this.publish;
    }

    public double getRating() {
        return this.rating;
    }

    @PropertyName("reviews_count")
    public int getReviewsCount() {
        return this.reviewsCount;
    }

    @PropertyName("specialized_in")
    public String getSpecializedIn() {
        return this.specializedIn;
    }

    public String getWebsite() {
        return this.website;
    }

    /**
     * Mapped to the plain key vouchers, and the is prefix of the getter plays no part in the key.
     */
    @PropertyName("vouchers")
    public boolean isSupportingVouchers() {
        return this.supportingVouchers;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @PropertyName("delivery_cost")
    public void setDeliveryCost(int deliveryCost) {
        this.deliveryCost = deliveryCost;
    }

    @PropertyName("delivery_radius")
    public void setDeliveryRadius(int deliveryRadius) {
        this.deliveryRadius = deliveryRadius;
    }

    @PropertyName("delivery_time")
    public void setDeliveryTime(int deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    @PropertyName("type_delivery_zone")
    public void setDeliveryZoneType(String deliveryZoneType) {
        this.deliveryZoneType = deliveryZoneType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    @PropertyName("global_discount")
    public void setGlobalDiscount(int globalDiscount) {
        this.globalDiscount = globalDiscount;
    }

    @PropertyName("level_one_zone")
    public void setLevelOneZoneID(String levelOneZoneID) {
        this.levelOneZoneID = levelOneZoneID;
    }

    @PropertyName("level_two_zone")
    public void setLevelTwoZoneID(String levelTwoZoneID) {
        this.levelTwoZoneID = levelTwoZoneID;
    }

    public void setLogo(Image image) {
        this.logo = image;
    }

    @PropertyName("minimum_delivery_price")
    public void setMinimumDeliveryPrice(int minimumDeliveryPrice) {
        this.minimumDeliveryPrice = minimumDeliveryPrice;
    }

    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("online_payment_provider")
    public void setOnlinePaymentProvider(Map<String, String> onlinePaymentProvider) {
        this.onlinePaymentProvider = onlinePaymentProvider;
    }

    @PropertyName("orders_count")
    public void setOrdersCount(int ordersCount) {
        this.ordersCount = ordersCount;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoto(Image image) {
        this.photo = image;
    }

    @PropertyName("pricing_level")
    public void setPricingLevel(int pricingLevel) {
        this.pricingLevel = pricingLevel;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    @PropertyName("reviews_count")
    public void setReviewsCount(int reviewsCount) {
        this.reviewsCount = reviewsCount;
    }

    @PropertyName("specialized_in")
    public void setSpecializedIn(String specializedIn) {
        this.specializedIn = specializedIn;
    }

    @PropertyName("vouchers")
    public void setSupportingVouchers(boolean supportingVouchers) {
        this.supportingVouchers = supportingVouchers;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
