package project.iobird.menutiumandroid.controls;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import app.data.Region;
import project.iobird.menutiumandroid.models.Country;

/**
 * App-wide state and constants: the chosen country and zones with their database, screen-based
 * sizes, Glide options and the keys the app reads from stored maps.
 */
public class Constants {
    public static Country country;
    /**
     * URL of the chosen country's database (Country.databaseName).
     */
    public static String dbUrl;
    public static Region levelOneZone;
    public static Region levelTwoZone;
    /**
     * Extras of a tapped notification, left for the drawer when the app is already running.
     */
    public static Bundle notificationBundle;
    public static NumberFormat customPricesFormatter;
    /**
     * Size in px of the extras' +/- icons, measured once on the product screen.
     */
    public static int extrasIconSize;

    public static final String ABOUT_URL = "https://www.company.example/about";
    /**
     * Keys of a store's online_payment_provider map.
     */
    public static final String HASHKEY = "hash_key";
    public static final String PSPID = "pspid";

    /**
     * OEM screens where the user lets the app run in the background.
     */
    public static final List<Intent> POWERMANAGER_INTENTS = Arrays.asList(
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")));

    public enum GlideQuality { HIGH, LOW }

    public enum ReviewType {
        ORDER_REVIEW("order"), DELIVERY_REVIEW("delivery"), STORE_REVIEW("store"), PRODUCT_REVIEW("product");

        private final String name;

        ReviewType(String name) {
            this.name = name;
        }

        /**
         * The key of this review kind in a review's ratings and review choices.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Root of the chosen country's database.
     */
    public static DatabaseReference dbRef() {
        String url = !TextUtils.isEmpty(dbUrl) ? dbUrl : country != null ? country.getDatabaseName() : null;
        return (TextUtils.isEmpty(url) ? FirebaseDatabase.getInstance() : FirebaseDatabase.getInstance(url)).getReference();
    }

    /**
     * Root of the database at the given URL.
     */
    public static DatabaseReference dbRef(String url) {
        return FirebaseDatabase.getInstance(url).getReference();
    }

    public static RequestOptions getGlideRequestOptions(GlideQuality quality) {
        return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(quality == GlideQuality.HIGH ? DecodeFormat.PREFER_ARGB_8888 : DecodeFormat.PREFER_RGB_565);
    }

    /**
     * The country's separators, at most its decimal digits.
     */
    public static void createCustomPricesFormat() {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        int digits = 2;
        if (country != null) {
            if (!TextUtils.isEmpty(country.getDecimalSeparator())) symbols.setDecimalSeparator(country.getDecimalSeparator().charAt(0));
            if (!TextUtils.isEmpty(country.getThousandsSeparator())) symbols.setGroupingSeparator(country.getThousandsSeparator().charAt(0));
            digits = country.getDecimalPointDigits();
        }
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        format.setMaximumFractionDigits(digits);
        format.setMinimumFractionDigits(digits);
        customPricesFormatter = format;
    }

    public static DisplayMetrics getScreenSize(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Width and height of the screen, in the px that window and layout sizes take.
     */
    public static Pair<Integer, Integer> widthAndHeightInDp(Context context) {
        DisplayMetrics metrics = getScreenSize(context);
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Height of a product tile of the menu grid (two per row).
     */
    public static int heightMenu(Context context) {
        return getScreenSize(context).widthPixels / 2;
    }

    /**
     * Height of a cart or order line's picture.
     */
    public static int heightMenuOrder(Context context) {
        return getScreenSize(context).widthPixels / 5;
    }

    public static int heightField(Context context) {
        return getScreenSize(context).widthPixels / 2;
    }

    /**
     * A store's fields share the screen's height, at least heightField each.
     */
    public static int heightField(Context context, int fieldCount) {
        return Math.max(heightField(context), getScreenSize(context).heightPixels / Math.max(1, fieldCount));
    }

    public static int heightRestaurant(Context context) {
        return (int) (getScreenSize(context).widthPixels * 0.55);
    }

    public static int heightProfilePhoto(Context context) {
        return getScreenSize(context).widthPixels / 4;
    }
}
