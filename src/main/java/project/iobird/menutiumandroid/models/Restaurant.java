/*
 * Models a store as read from Firebase: permissions, information, schedules, services, delivery
 * zones and a location, keyed by a storeId that is kept out of the stored data. Setting the field
 * map rebuilds a filtered, sorted field list, so fieldsList follows whatever map was set last.
 * Stores compare and are equal by storeId alone. getDistance measures kilometres from a user
 * coordinate and returns -1 when it has no answer.
 */
package project.iobird.menutiumandroid.models;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Restaurant implements Serializable, Comparable<Restaurant> {
    private  String storeId;
    private Permissions permissions;
    private Information information;
    private Map<String, Field> fieldsMap;
    /**
     * Starts non-null so fillFieldsList can clear and refill the same list in place, and anyone
     * holding this list sees each rebuild.
     */
    private List<Field> fieldsList = new ArrayList<>();
    private Services services;
    private Map<String, Schedule> schedules;
    private StoreList storeList;
    private Coordinate location;
    private Map<String, DeliveryZone> deliveryZonesMap;

    public Restaurant() {
    }

    public Restaurant(String storeId) {
        this.storeId = storeId;
    }

    /**
     * Keeps only entries that are active and have at least one category, copies each map key into
     * that field's id, then sorts by Field's natural ordering. Any exception, for example from a
     * null map or a null entry, ends the loop silently and leaves whatever was added before it; a
     * null map leaves the list empty.
     */
    private void fillFieldsList() {

        if (fieldsList != null){
            fieldsList.clear();
        }
        try {
            for (String k : fieldsMap.keySet()) {
                Field f = fieldsMap.get(k);
                if (f.isActive() && f.getCategoriesCount() > 0) {

                    f.setFieldId(k);
                    fieldsList.add(f);
                }
            }

            Collections.sort(fieldsList);

        } catch (Exception e) {

        }

    }

    /**
     * Compares storeId only, so two instances holding different data but the same id are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Restaurant) {
            return (storeId.equals(((Restaurant) obj).getStoreId()));
        }
        return false;
    }

    public Map<String, DeliveryZone> getDeliveryZonesMap() {
        return deliveryZonesMap;
    }

    @Exclude
    public double getDistance(Coordinate userLoc) {

        double dist = -1.0;

        try {
            // An exact 0.0 latitude or longitude counts as an unknown position and returns -1
            // without measuring; a null userLoc throws inside the try and also ends as -1.
            if (userLoc.getLatitude() == 0.0 || userLoc.getLongitude() == 0.0 || location == null) {
                return -1;
            }

            Location locationA = new Location("point A");

            locationA.setLatitude(userLoc.getLatitude());
            locationA.setLongitude(userLoc.getLongitude());

            Location locationB = new Location("point B");

            locationB.setLatitude(location.getLatitude());
            locationB.setLongitude(location.getLongitude());

            // distanceTo returns metres, so dividing by 1000.0 gives kilometres; for example, 2500
            // m becomes 2.5.
            dist = locationA.distanceTo(locationB) / 1000.0;

        } catch (Exception e) {
            dist = -1.0;
        }

        return dist;
    }

    public List<Field> getFieldsList() {
        return fieldsList;
    }

    public Map<String, Field> getFieldsMap() {
        return fieldsMap;
    }

    public Information getInformation() {
        return information;
    }

    public Coordinate getLocation() {
        return location;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public Map<String, Schedule> getSchedules() {
        return schedules;
    }

    public Services getServices() {
        return services;
    }

    /**
     * Excluded, so the id is not part of the stored fields and must come from whoever loads the
     * record, through the String constructor or setStoreId.
     */
    @Exclude
    public String getStoreId() {
        return storeId;
    }

    @Exclude
    public StoreList getStoreList() {
        return storeList;
    }

    public void setDeliveryZonesMap(Map<String, DeliveryZone> deliveryZonesMap) {
        this.deliveryZonesMap = deliveryZonesMap;
    }

    /**
     * Rebuilding here means fieldsList is refreshed in the same call that sets the map, with no
     * separate step for the mapper or caller.
     */
    public void setFieldsMap(Map<String, Field> fieldsMap) {
        this.fieldsMap = fieldsMap;
        fillFieldsList();
    }

    public void setInformation(Information information) {
        this.information = information;
    }

    public void setLocation(Coordinate location) {
        this.location = location;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public void setSchedules(Map<String, Schedule> schedules) {
        this.schedules = schedules;
    }

    public void setServices(Services services) {
        this.services = services;
    }

    @Exclude
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @Exclude
    public void setStoreList(StoreList storeList) {
        this.storeList = storeList;
    }

    /**
     * Orders by storeId in string order; a null storeId on either side throws.
     */
    @Override
    public int compareTo(@NonNull Restaurant o) {
        return storeId.compareTo(o.getStoreId());
    }

}
