package app.auth;

import java.util.Map;

import project.iobird.menutiumandroid.models.Cart;
import project.iobird.menutiumandroid.models.Coordinate;
import project.iobird.menutiumandroid.models.DrawerItemCategory;
import project.iobird.menutiumandroid.models.Restaurant;

/**
 * The store the user has open, its cart and categories, and where the user is to be delivered.
 */
public class AppState {
    public static Restaurant selectedStore;
    public static Cart cart;
    public static Map<String, DrawerItemCategory> categoryMap;
    public static String userDeliveryZoneId;
    public static Coordinate userLocation;
}
