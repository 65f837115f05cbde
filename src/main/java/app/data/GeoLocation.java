/*
 * Firebase database bean storing an id under "g" and a coordinate list under "l"; latitude and
 * longitude read list positions 0 and 1 and are excluded from serialization.
 */
package app.data;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.List;

public class GeoLocation {
    private String id;
    private List<Object> coordinates = new ArrayList<>();

    public GeoLocation() {
    }

    @PropertyName("l")
    public List<Object> getCoordinates() {
        return coordinates;
    }

    @PropertyName("g")
    public String getId() {
        return id;
    }

    @Exclude
    public double getLatitude() {
        // The list needs at least two Double entries, otherwise this throws
        // IndexOutOfBoundsException or ClassCastException.
        return (Double) coordinates.get(0);
    }

    @Exclude
    public double getLongitude() {
        return (Double) coordinates.get(1);
    }

    @PropertyName("l")
    public void setCoordinates(List<Object> coordinates) {
        this.coordinates = coordinates;
    }

    @PropertyName("g")
    public void setId(String id) {
        this.id = id;
    }
}
