/*
 * Describes one delivery zone for Firebase: how far it reaches, the fee, the order minimums for
 * delivery and for free delivery, who delivers it, whether it is enabled, and its type, path and
 * name. zoneId is kept only in memory, because its accessors carry @Exclude. Zones sort by
 * distance limit, while equality compares every field.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.NonNull;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.Objects;

public class DeliveryZone implements Serializable, Comparable<DeliveryZone> {
    /**
     * Integer limit that compareTo orders by; it is stored under "distance_limit".
     */
    private int distanceLimit;
    private double fee;
    private double minimumDeliveryPrice;
    private double minimumPriceForFreeDelivery;
    private String deliveredBy;
    private boolean isZoneEnabled;
    private String deliveryZoneType;
    private String path;
    private String name;
    /**
     * Firebase neither reads nor writes this, so it stays null on loaded zones until setZoneId is
     * called.
     */
    private String zoneId;

    public DeliveryZone() {
    }

    @PropertyName("distance_limit")
    public int getDistanceLimit() {
        return distanceLimit;
    }

    @PropertyName("distance_limit")
    public void setDistanceLimit(int distanceLimit) {
        this.distanceLimit = distanceLimit;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    @PropertyName("minimum_delivery_price")
    public double getMinimumDeliveryPrice() {
        return minimumDeliveryPrice;
    }

    @PropertyName("minimum_delivery_price")
    public void setMinimumDeliveryPrice(double minimumDeliveryPrice) {
        this.minimumDeliveryPrice = minimumDeliveryPrice;
    }

    @PropertyName("minimum_price_for_free_delivery")
    public double getMinimumPriceForFreeDelivery() {
        return minimumPriceForFreeDelivery;
    }

    @PropertyName("minimum_price_for_free_delivery")
    public void setMinimumPriceForFreeDelivery(double minimumPriceForFreeDelivery) {
        this.minimumPriceForFreeDelivery = minimumPriceForFreeDelivery;
    }

    @PropertyName("delivered_by")
    public String getDeliveredBy() {
        return deliveredBy;
    }

    @PropertyName("delivered_by")
    public void setDeliveredBy(String deliveredBy) {
        this.deliveredBy = deliveredBy;
    }

    @PropertyName("is_zone_enabled")
    public boolean isZoneEnabled() {
        return isZoneEnabled;
    }

    @PropertyName("is_zone_enabled")
    public void setZoneEnabled(boolean zoneEnabled) {
        isZoneEnabled = zoneEnabled;
    }

    @PropertyName("type_delivery_zone")
    public String getDeliveryZoneType() {
        return deliveryZoneType;
    }

    @PropertyName("type_delivery_zone")
    public void setDeliveryZoneType(String deliveryZoneType) {
        this.deliveryZoneType = deliveryZoneType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeliveryZone that = (DeliveryZone) o;
        // Compares every field, zoneId included. Doubles go through Double.compare, so NaN equals
        // NaN while 0.0 and -0.0 differ, which matches how Double.hashCode behaves in hashCode.
        return distanceLimit == that.distanceLimit &&
                Double.compare(that.fee, fee) == 0 &&
                Double.compare(that.minimumDeliveryPrice, minimumDeliveryPrice) == 0 &&
                Double.compare(that.minimumPriceForFreeDelivery, minimumPriceForFreeDelivery) == 0
                && isZoneEnabled == that.isZoneEnabled &&
                Objects.equals(deliveredBy, that.deliveredBy) &&
                Objects.equals(deliveryZoneType, that.deliveryZoneType) &&
                Objects.equals(path, that.path) &&
                Objects.equals(name, that.name) &&
                Objects.equals(zoneId, that.zoneId);
    }

    @Override
    public int hashCode() {
        // Leaves zoneId out, so zones that differ only by id share a hash; this stays consistent
        // with equals, which only adds a further check.
        return Objects.hash(distanceLimit, fee, minimumDeliveryPrice, minimumPriceForFreeDelivery, deliveredBy, isZoneEnabled, deliveryZoneType, path, name);
    }

    @Exclude
    public String getZoneId() {
        return zoneId;
    }

    @Exclude
    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public int compareTo(@NonNull DeliveryZone deliveryZone) {
        // Sorts ascending by distanceLimit, so a limit of 3 comes before a limit of 5. Zones with
        // the same limit compare as 0 even when their other fields differ.
        return Integer.compare(distanceLimit, deliveryZone.getDistanceLimit());
    }
}
