/*
 * Immutable latitude/longitude pair that converts to a Maps LatLng and to a "lat,lng" string.
 */
package project.iobird.menutiumandroid.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A latitude/longitude pair. 0,0 means no position is known.
 */
public class Coordinate implements Serializable {
    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean locationAvailable() {
        // False when either value is exactly 0, so a point at latitude 0 and longitude 12.5 also
        // counts as unknown.
        return latitude != 0 && longitude != 0;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * The "lat,lng" form stored in profiles and orders.
     */
    public String getCoordinatesString() {
        // Uses Java's double-to-text form, so 48.5 and 2.25 give "48.5,2.25".
        return latitude + "," + longitude;
    }
}
