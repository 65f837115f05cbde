/*
 * Models a store summary mapped from Firebase Realtime Database through PropertyName keys.
 * Identity for equals, hashCode and compareTo rests only on storeId, which is excluded from
 * mapping and must be set by the caller. Some setters derive extra state. setLocation parses a
 * "lat,long" string into the Coordinate that getDistance uses. setDeliveryZones and
 * setDeliveryZoneType together compute thereIsOneActiveDeliveryZone, so the order in which the
 * mapper calls them does not change the result. isImportantDataChanged compares most mapped fields
 * against another copy of the same store.
 */
package project.iobird.menutiumandroid.models;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class StoreList implements Serializable, Comparable<StoreList> {

    /**
     * Derived from location by setLocation; its getter and setter are excluded from mapping.
     */
    private Coordinate coordinate;
    private Integer deliveryTime, pricingLevel, reviewsCount;
    private Long createdAt;
    private Map<String, DeliveryZone> deliveryZones;
    private boolean delivery, inStore, loyalty, publish, fields, togo;
    /**
     * Kept at zero or above by setGlobalDiscount, its only mapped writer.
     */
    private int globalDiscount;
    private Float rating;
    private Image photo;
    private Map<String, Schedule> schedules;
    private Schedule schedule;
    private String location, name, specializedIn, storeId;
    /**
     * Becomes true once an enabled zone matching deliveryZoneType is found. Only
     * setDeliveryZoneType clears it, and it does so right before recomputing.
     */
    public boolean thereIsOneActiveDeliveryZone = false;
    private String deliveryZoneType; // if null or "radius", any enabled delivery zone counts as active

    public StoreList(String storeId) {
        this.storeId = storeId;
    }

    public StoreList() {}

    @Exclude
    private void createCoordinateObject() {
        try {
            String[] latLong = location.split(",");
            double latitude = Double.parseDouble(latLong[0]);
            double longitude = Double.parseDouble(latLong[1]);
            coordinate = new Coordinate(latitude, longitude);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public int compareTo(@NonNull StoreList o) {
        String id = o.getStoreId();
        return this.storeId.compareTo(id);
    }


    @Override
    public boolean equals(Object object) {
        if(object instanceof StoreList) {
            StoreList storeList = (StoreList) object;
            return this.storeId.equals(storeList.storeId);
        } else {
            return false;
        }
    }

    @Exclude
    public Coordinate getCoordinate() {
        return coordinate;
    }

    @PropertyName("created_at")
    public Long getCreatedAt() {
        return createdAt;
    }

    @PropertyName("delivery_time")
    public Integer getDeliveryTime() {
        return deliveryTime;
    }

    @PropertyName("type_delivery_zone")
    public String getDeliveryZoneType() {
        return deliveryZoneType;
    }

    @PropertyName("delivery_zones")
    public Map<String, DeliveryZone> getDeliveryZones() {
        return deliveryZones;
    }

    @Exclude
    public double getDistance(Coordinate userCurrentCoordinate) {
        double distance = -1.0;
        try {
            if(userCurrentCoordinate.getLatitude() != 0 && userCurrentCoordinate.getLongitude() != 0 &&
                    this.location != null) {
                Location locationA = new Location("point A");
                locationA.setLatitude(userCurrentCoordinate.getLatitude());
                locationA.setLongitude(userCurrentCoordinate.getLongitude());
                Location locationB = new Location("point B");
                locationB.setLatitude(this.coordinate.getLatitude());
                locationB.setLongitude(this.coordinate.getLongitude());

                // Gets the distance in meters and changes it to kilometers.
                distance = locationA.distanceTo(locationB) / 1_000.0;
            }
        } catch (Exception ignored) {}

        return distance;
    }

    @PropertyName("global_discount")
    public int getGlobalDiscount() {
        return globalDiscount;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public Image getPhoto() {
        return photo;
    }

    @PropertyName("pricing_level")
    public Integer getPricingLevel() {
        return pricingLevel;
    }

    public Float getRating() {
        return rating;
    }

    @PropertyName("reviews_count")
    public Integer getReviewsCount() {
        return reviewsCount;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Map<String, Schedule> getSchedules() {
        return schedules;
    }

    @PropertyName("specialized_in")
    public String getSpecializedIn() {
        return specializedIn;
    }

    @Exclude
    public String getStoreId() {
        return storeId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.storeId);
    }

    public boolean isDelivery() {
        return delivery;
    }

    public boolean isFields() {
        return fields;
    }

    /**
     * Returns true at the first compared field that differs; anotherStoreList must not be null.
     * specializedIn, pricingLevel, schedule, coordinate and storeId are never compared. For name,
     * photo, location, schedules and deliveryZones, any difference counts, including this value
     * being set while the other is null.
     */
    public boolean isImportantDataChanged(StoreList anotherStoreList) {
        if(this.name == null && anotherStoreList.name != null) {
            return true;
        } else if (this.name != null && !this.name.equals(anotherStoreList.name)) {
            return true;
        }

        if(this.photo == null && anotherStoreList.photo != null) {
            return true;
        } else if (this.photo != null && !this.photo.equals(anotherStoreList.photo)) {
            return true;
        }

        if(this.location == null && anotherStoreList.location != null) {
            return true;
        } else if (this.location != null && !this.location.equals(anotherStoreList.location)) {
            return true;
        }

        // For rating, reviewsCount, deliveryTime, createdAt and deliveryZoneType, a difference
        // counts only in two cases: this value is null and the other is set, or both are set and
        // unequal. This value being set while the other is null is not reported.
        if(this.rating == null && anotherStoreList.rating != null) {
            return true;
        } else if (this.rating != null && anotherStoreList.rating != null &&
                !this.rating.equals(anotherStoreList.rating)) {
            return true;
        }

        if(this.reviewsCount == null && anotherStoreList.reviewsCount != null) {
            return true;
        } else if (this.reviewsCount != null && anotherStoreList.reviewsCount != null &&
                !this.reviewsCount.equals(anotherStoreList.reviewsCount)) {
            return true;
        }

        if(this.deliveryTime == null && anotherStoreList.deliveryTime != null) {
            return true;
        } else if (this.deliveryTime != null && anotherStoreList.deliveryTime != null &&
                !this.deliveryTime.equals(anotherStoreList.deliveryTime)) {
            return true;
        }

        if(this.publish != anotherStoreList.publish) {
            return true;
        }

        if(this.inStore != anotherStoreList.inStore) {
            return true;
        }

        if(this.togo != anotherStoreList.togo) {
            return true;
        }

        if(this.delivery != anotherStoreList.delivery) {
            return true;
        }

        if(this.loyalty != anotherStoreList.loyalty) {
            return true;
        }

        if(this.fields != anotherStoreList.fields) {
            return true;
        }

        // Map.equals compares entry by entry, so a schedule counts as changed when any key or any
        // Schedule's days, start or end differs.
        if(this.schedules == null && anotherStoreList.schedules != null) {
            return true;
        } else if (this.schedules != null && !this.schedules.equals(anotherStoreList.schedules)) {
            return true;
        }

        if(this.createdAt == null && anotherStoreList.createdAt != null) {
            return true;
        } else if(this.createdAt != null && anotherStoreList.createdAt != null) {
            if(!this.createdAt.equals(anotherStoreList.createdAt)) {
                return true;
            }
        }

        if(this.deliveryZoneType == null && anotherStoreList.deliveryZoneType != null) {
            return true;
        } else if(this.deliveryZoneType != null && anotherStoreList.deliveryZoneType != null) {
            if(!this.deliveryZoneType.equals(anotherStoreList.deliveryZoneType)) {
                return true;
            }
        }

        // Compared with Map.equals, so the result depends on how DeliveryZone defines equality.
        if(this.deliveryZones == null && anotherStoreList.deliveryZones != null) {
            return true;
        } else if (this.deliveryZones != null && !this.deliveryZones.equals(anotherStoreList.deliveryZones)){
            return true;
        }

        if(this.globalDiscount != anotherStoreList.globalDiscount) {
            return true;
        }

        return false;
    }

    @PropertyName("in_store")
    public boolean isInStore() {
        return inStore;
    }

    public boolean isLoyalty() {
        return loyalty;
    }

    public boolean isPublish() {
        return publish;
    }

    public boolean isTogo() {
        return togo;
    }

    @Exclude
    public void setCoordinate(Coordinate coordinate) {
        this.coordinate = coordinate;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    @PropertyName("delivery_time")
    public void setDeliveryTime(Integer deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    @PropertyName("type_delivery_zone")
    public void setDeliveryZoneType(String deliveryZoneType) {
        this.deliveryZoneType = deliveryZoneType;
        // Zones mapped before the type are checked again against it.
        if (this.deliveryZones != null) {
            // The reset is needed because setDeliveryZones can only turn the flag on. Example:
            // zones mapped while the type is still null mark any enabled zone as active. If a type
            // then arrives that no enabled zone carries, the reset leaves the flag false instead
            // of stale.
            this.thereIsOneActiveDeliveryZone = false;
            setDeliveryZones(this.deliveryZones);
        }
    }

    /**
     * The active-zone flag uses whatever deliveryZoneType holds at the moment this runs; setting the
     * type later computes it again. A null map throws in the loop.
     */
    @PropertyName("delivery_zones")
    public void setDeliveryZones(Map<String, DeliveryZone> deliveryZones) {
        this.deliveryZones = deliveryZones;

        // The loop only ever sets the flag to true; clearing it is left to setDeliveryZoneType.
        for(DeliveryZone deliveryZone : deliveryZones.values()) {
            if(deliveryZone.isZoneEnabled()) { // if the currently being checked DeliveryZone is enabled

                // A null or "radius" store type accepts any enabled zone. Any other type requires
                // the zone's own type to equal it. The break stops at the first match.
                if(this.deliveryZoneType == null || this.deliveryZoneType.equals("radius") ||
                        (deliveryZone.getDeliveryZoneType() != null && deliveryZone.getDeliveryZoneType().equals(this.deliveryZoneType))) {
                    this.thereIsOneActiveDeliveryZone = true;
                    break;
                }
            }
        }
    }

    public void setFields(boolean fields) {
        this.fields = fields;
    }

    @PropertyName("global_discount")
    public void setGlobalDiscount(Integer globalDiscount) {
        if(globalDiscount == null || globalDiscount < 0) {
            this.globalDiscount = 0;
        } else {
            this.globalDiscount = globalDiscount;
        }
    }

    @PropertyName("in_store")
    public void setInStore(boolean inStore) {
        this.inStore = inStore;
    }

    public void setLocation(String location) {
        this.location = location;
        // Parses right after the assignment, because createCoordinateObject reads the location
        // field. This keeps coordinate in step with each new location.
        createCoordinateObject();
    }

    public void setLoyalty(boolean loyalty) {
        this.loyalty = loyalty;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(Image photo) {
        this.photo = photo;
    }

    @PropertyName("pricing_level")
    public void setPricingLevel(Integer pricingLevel) {
        this.pricingLevel = pricingLevel;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    @PropertyName("reviews_count")
    public void setReviewsCount(Integer reviewsCount) {
        this.reviewsCount = reviewsCount;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public void setSchedules(Map<String, Schedule> schedules) {
        this.schedules = schedules;
    }

    @PropertyName("specialized_in")
    public void setSpecializedIn(String specializedIn) {
        this.specializedIn = specializedIn;
    }

    @Exclude
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setTogo(boolean togo) {
        this.togo = togo;
    }
}
