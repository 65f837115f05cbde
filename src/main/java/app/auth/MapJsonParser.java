/*
 * Turns each element of "routes" into one list of string maps. The first entry holds the distance,
 * under "meters" or "distance". The second holds "duration". Each later entry holds the "lat" and
 * "lng" of one decoded point. A missing key throws JSONException.
 */
package app.auth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Directions answer: for each route, its distance (text, or metres), its duration, then
 * the points of its overview line.
 */
public class MapJsonParser {

    public List<List<HashMap<String, String>>> parseDirections(JSONObject json, boolean needMeters) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = json.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            JSONObject route = jRoutes.getJSONObject(i);
            // Only the first leg is read, so for a route with several legs the distance and
            // duration cover that leg alone.
            JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            List<HashMap<String, String>> path = new ArrayList<>();
            HashMap<String, String> distance = new HashMap<>();
            if (needMeters) {
                // With needMeters, the numeric metre count is stored as a string; otherwise the
                // display text is stored.
                distance.put("meters", String.valueOf(leg.getJSONObject("distance").getLong("value")));
            } else {
                distance.put("distance", leg.getJSONObject("distance").getString("text"));
            }
            path.add(distance);
            HashMap<String, String> duration = new HashMap<>();
            duration.put("duration", leg.getJSONObject("duration").getString("text"));
            path.add(duration);
            // Points come from the route's single overview line, not from per-step lines.
            for (double[] point : decodePolyline(route.getJSONObject("overview_polyline").getString("points"))) {
                HashMap<String, String> p = new HashMap<>();
                p.put("lat", Double.toString(point[0]));
                p.put("lng", Double.toString(point[1]));
                path.add(p);
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * The encoded polyline format: per point, the latitude then longitude change in 1e-5
     * degrees, each as zig-zag 5-bit groups offset by 63.
     */
    private static List<double[]> decodePolyline(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        // Each pass of this loop reads two values, latitude then longitude, and the loop ends when
        // the string runs out.
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    // Subtracting 63 gives a 6-bit chunk. Its 0x20 bit says another chunk follows,
                    // and its low five bits are placed at the next higher shift.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit marks a negative value. Example: result 3 gives ~1 = -2, while
                // result 4 gives 2.
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Decoded values are changes from the previous point, so they are summed into running
            // totals.
            lat += value[0];
            lng += value[1];
            // Dividing by 1e5 turns the integer totals into degrees.
            points.add(new double[]{lat / 1e5, lng / 1e5});
        }
        return points;
    }
}
