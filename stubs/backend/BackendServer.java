// Stand-in for the app's backend servers (not the real ones, which can't be had here): one small
// HTTP server on 127.0.0.1, in the app's JVM so that it shares the Firebase stand-in's data.
// It serves the connectivity probe, the order function, the card-payment page (a billing
// service: it always declines) and the Directions web service, and it keeps the feed's counters on
// Firestore orders (a database trigger, run in this JVM). Its port is the system property
// menutium.backend.port (default 8089), which the app's settings name.
package backend;

import com.google.firebase.Timestamp;
import com.google.firebase.database.ServerAccess;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BackendServer {
    /** Where the payment page sends the browser when the payment is declined. */
    public static final String DECLINE_URL = "https://www.vendor.example/contact";
    private static final double SPEED_KM_PER_H = 30;
    private static HttpServer server;

    static {
        com.google.firebase.firestore.ServerAccess.onWrite(BackendServer::countInteractions);
    }

    private BackendServer() {}

    public static int port() {
        return Integer.getInteger("menutium.backend.port", 8089);
    }

    /**
     * Starts the server once; later calls do nothing. A server that another copy of this class
     * started (another class loader, as each Robolectric sandbox has) is stopped first, so that
     * the server shares this copy's data.
     */
    public static synchronized void start() throws IOException {
        Object running = System.getProperties().get(BackendServer.class.getName());
        if (server != null && running == server) return;
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        server.createContext("/probe", ex -> reply(ex, 204, ""));
        server.createContext("/order", BackendServer::order);
        server.createContext("/payment", ex -> reply(ex, 200, "<html><head><script>location.href='" + DECLINE_URL
                + "';</script></head><body><a href=\"" + DECLINE_URL + "\">Payment declined</a></body></html>"));
        server.createContext("/directions/json", BackendServer::directions);
        server.start();
        System.getProperties().put(BackendServer.class.getName(), server);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /**
     * The order function: takes the order JSON that the app wrote at pending_orders/ORDERID in the
     * country's database, checks it against COMPLUS (its SHA-512) and COUNTRYID, charges the
     * loyalty balance it uses, numbers it, files it under COUNTRYID, stores it in Firestore orders/ORDERID and in
     * users_orders/uid/ORDERID, then sets pending_orders/ORDERID to "success" (or to the error).
     */
    private static void order(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String status;
        String dbUrl = null;
        String orderId = form.get("ORDERID");
        try {
            String globalUrl = System.getProperty("menutium.global.database", "https://global.menutium.example");
            Object country = ServerAccess.read(globalUrl, "countries/" + form.get("COUNTRYID"));
            if (orderId == null || !(country instanceof Map) || ((Map<?, ?>) country).get("database_name") == null) {
                status = "error_country_id";
            } else {
                dbUrl = (String) ((Map<?, ?>) country).get("database_name");
                status = createOrder(dbUrl, orderId, form.get("COMPLUS"), form.get("COUNTRYID"));
            }
        } catch (Exception e) {
            status = "error_function_crashed";
        }
        if (dbUrl != null) ServerAccess.write(dbUrl, "pending_orders/" + orderId, status);
        reply(ex, "success".equals(status) ? 200 : 500, "success".equals(status) ? "OK" : "Error: " + status);
    }

    /**
     * The order's counters follow its subcollections: hearts_ids and hearts_count its Reactions
     * (one document a user, by uid), comments_count its Comments.
     */
    private static void countInteractions(String path) {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[0].equals("orders")) return;
        String order = "orders/" + parts[1];
        Map<String, Object> counters = new HashMap<>();
        if (parts[2].equals("Reactions")) {
            List<String> hearts = com.google.firebase.firestore.ServerAccess.ids(order + "/Reactions");
            counters.put("hearts_ids", hearts);
            counters.put("hearts_count", (long) hearts.size());
        } else if (parts[2].equals("Comments")) {
            counters.put("comments_count", (long) com.google.firebase.firestore.ServerAccess.ids(order + "/Comments").size());
        } else {
            return;
        }
        com.google.firebase.firestore.ServerAccess.update(order, counters);
    }

    private static String createOrder(String dbUrl, String orderId, String hash, String countryId) throws Exception {
        Object pending = ServerAccess.read(dbUrl, "pending_orders/" + orderId);
        if (!(pending instanceof String) || !((String) pending).startsWith("{")) return "error_pending_order";
        String json = (String) pending;
        if (hash == null || !hash.equalsIgnoreCase(sha512(json))) return "error_hash";
        Map<String, Object> order;
        try {
            order = toMap(new JSONObject(json));
        } catch (Exception e) {
            return "error_received_data";
        }
        if (order.get("country_id") != null && !countryId.equals(order.get("country_id"))) return "error_country_id";
        order.put("country_id", countryId);
        String uid = (String) order.get("user_uid");
        String storeId = (String) order.get("store_id");
        if (uid == null || storeId == null) return "error_received_data";

        double loyalty = order.get("paid_with_loyalty") instanceof Number ? ((Number) order.get("paid_with_loyalty")).doubleValue() : 0;
        if (loyalty > 0) {
            String pointsId = (String) order.get("loyalty_points_id");
            if (pointsId == null) return "error_loyalty";
            boolean[] charged = {false};
            ServerAccess.update(dbUrl, "loyalty_points/" + pointsId + "/balance", balance -> {
                double b = balance instanceof Number ? ((Number) balance).doubleValue() : 0;
                if (b < loyalty) return balance;
                charged[0] = true;
                return b - loyalty;
            });
            if (!charged[0]) return "error_loyalty";
        }

        Object number = ServerAccess.update(dbUrl, "stores_profiles/" + storeId + "/orders_count",
                count -> (count instanceof Number ? ((Number) count).longValue() : 0) + 1);
        if (!(number instanceof Number)) return "error_order_number";

        long now = System.currentTimeMillis();
        order.put("order_id", orderId);
        order.put("order_number", number);
        order.put("status", "received");
        try {
            Map<String, Object> document = new LinkedHashMap<>(order);
            document.put("created_at", new Timestamp(new java.util.Date(now)));
            document.put("updated_at", new Timestamp(new java.util.Date(now)));
            com.google.firebase.firestore.ServerAccess.set("orders/" + orderId, document);
        } catch (Exception e) {
            return "error_write_firestore";
        }
        Map<String, Object> history = new LinkedHashMap<>(order);
        history.put("created_at", now);
        history.put("updated_at", now);
        ServerAccess.write(dbUrl, "users_orders/" + uid + "/" + orderId, history);
        return "success";
    }

    private static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static Map<String, Object> toMap(JSONObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            map.put(k, plain(o.opt(k)));
        }
        return map;
    }

    private static Object plain(Object v) {
        if (v instanceof JSONObject) return toMap((JSONObject) v);
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(plain(((JSONArray) v).opt(i)));
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /**
     * Directions: one route from origin to destination ("lat,lng"), along the great circle, at a
     * plain speed.
     */
    private static void directions(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        try {
            double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
            long meters = Math.round(distanceMeters(from, to));
            long minutes = Math.max(1, Math.round(meters / 1000.0 / SPEED_KM_PER_H * 60));
            JSONObject leg = new JSONObject()
                    .put("distance", new JSONObject().put("value", meters).put("text", String.format(java.util.Locale.US, "%.1f km", meters / 1000.0)))
                    .put("duration", new JSONObject().put("value", minutes * 60).put("text", minutes >= 60 ? (minutes / 60) + " hour " + (minutes % 60) + " mins" : minutes + " mins"));
            JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg))
                    .put("overview_polyline", new JSONObject().put("points", encode(from) + encodeDelta(from, to)));
            reply(ex, 200, new JSONObject().put("routes", new JSONArray().put(route)).put("status", "OK").toString());
        } catch (Exception e) {
            reply(ex, 400, "{\"routes\":[],\"status\":\"INVALID_REQUEST\"}");
        }
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    static double distanceMeters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The encoded polyline format: signed deltas in 1e-5 degrees, as 5-bit groups plus 63. */
    private static String encode(double[] point) {
        return encodeValue(Math.round(point[0] * 1e5)) + encodeValue(Math.round(point[1] * 1e5));
    }

    private static String encodeDelta(double[] from, double[] to) {
        return encodeValue(Math.round(to[0] * 1e5) - Math.round(from[0] * 1e5)) + encodeValue(Math.round(to[1] * 1e5) - Math.round(from[1] * 1e5));
    }

    private static String encodeValue(long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        StringBuilder out = new StringBuilder();
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
        return out.toString();
    }
}
