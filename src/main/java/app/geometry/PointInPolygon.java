package app.geometry;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Whether a point lies inside a polygon of positions (the last one joins the first).
 */
public class PointInPolygon {

    /**
     * Even-odd rule: a ray from the point towards the north crosses the polygon's edges an odd
     * number of times when the point is inside. Edges follow great circles when geodesic is
     * true, else they are straight in latitude and longitude. Polygons are taken not to cross
     * the 180th meridian.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            LatLng a = polygon.get(j);
            LatLng b = polygon.get(i);
            if ((a.longitude > point.longitude) != (b.longitude > point.longitude)
                    && point.latitude < latitudeAt(a, b, point.longitude, geodesic)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Latitude of the edge from a to b at the given longitude.
     */
    private static double latitudeAt(LatLng a, LatLng b, double longitude, boolean geodesic) {
        if (!geodesic) {
            double t = (longitude - a.longitude) / (b.longitude - a.longitude);
            return a.latitude + t * (b.latitude - a.latitude);
        }
        double lng1 = Math.toRadians(a.longitude), lng2 = Math.toRadians(b.longitude), lng = Math.toRadians(longitude);
        double tanLat = (Math.tan(Math.toRadians(a.latitude)) * Math.sin(lng2 - lng)
                + Math.tan(Math.toRadians(b.latitude)) * Math.sin(lng - lng1)) / Math.sin(lng2 - lng1);
        return Math.toDegrees(Math.atan(tanLat));
    }
}
