/*
 * Tests loyalty points on the loyalty screen; setUp opens the drawer, navigates to points and
 * keeps the run and the LoyaltyFragment in fields for each test. ticket builds barcodes the way a
 * store's till would, and scan feeds them to the fragment as if the barcode scanner had returned
 * them. Results are read from the message bar and from the realtime database through
 * ServerAccess.read. The balances asserted start from 120 points and a money balance of 8; the
 * refused-ticket test leaves the points at 120.
 */
package project.iobird.menutiumandroid.flows;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.google.firebase.database.ServerAccess;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.auth.AppUtils;
import app.screens.LoyaltyFragment;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;
import project.iobird.menutiumandroid.DrawerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static project.iobird.menutiumandroid.AppRun.TN_DB;

/** Loyalty points: balances and scanning a ticket. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoyaltyTest {
    /**
     * Both fields are set again in setUp before every test.
     */
    private AppRun run;
    private LoyaltyFragment loyalty;

    @Before
    public void setUp() throws Exception {
        AppRun.freshStartSignedIn();
        run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(3000);
        ((DrawerActivity) run.activity()).performNavigationClick(R.id.nav_points, false);
        run.settle(3000);
        loyalty = run.fragment(LoyaltyFragment.class);
        assertNotNull(loyalty);
    }

    /** A ticket of Pizzeria Carthage (store number 1001) for an amount, printed some days ago. */
    static String ticket(String till, int daysAgo, long millimes) throws Exception {
        // The print time is day, month, two-digit year, hour and minute in GMT+01:00, ten
        // characters in all.
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        // Dated the given number of whole days back plus one more hour, so a daysAgo of 0 still
        // lies in the past.
        String printed = format.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L - 3600000L));
        // Store number, till, print time and the amount as eight digits. For example, 25000
        // millimes becomes 00025000, giving 4+4+10+8 = 26 characters.
        String barcode = "1001" + till + printed + String.format(Locale.US, "%08d", millimes);
        // Only the 22 characters after the store number are encrypted.
        String secret = barcode.substring(4);
        // Encrypted with the program's key and iv, as the store's till does.
        StringBuilder hex = new StringBuilder();
        // The digest is written out as 64 lowercase hex characters. Its first 32 characters, taken
        // as UTF-8 bytes, give a 32-byte AES key.
        for (byte b : MessageDigest.getInstance("SHA-256").digest("pizzeria-loyalty-key".getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8)));
        // PKCS5 padding takes the 22 bytes to 32, which Base64 with NO_WRAP turns into 44
        // characters with no line break.
        String encrypted = Base64.encodeToString(cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // The encrypted text sits between fixed leading and trailing characters.
        return "10" + encrypted + "01" + "1";
    }

    /**
     * Delivers the code with the scanner's request code and RESULT_OK, settles, and returns the
     * message-bar text so outcomes can be compared with string resources.
     */
    private String scan(String code) throws Exception {
        loyalty.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        run.settle(4000);
        return ((TextView) run.view(R.id.message_bar)).getText().toString();
    }

    /**
     * Reads the points field of one loyalty record. A missing record or field ends in an exception
     * rather than a zero.
     */
    private static double points(String id) {
        return ((Number) ((Map<?, ?>) ServerAccess.read(TN_DB, "loyalty_points/" + id)).get("points")).doubleValue();
    }

    @Test
    public void scannedTicketsGainPointsOnce() throws Exception {
        String first = ticket("0001", 0, 25000);
        scan(first);
        // 25000 millimes add 25 points to the starting 120.
        assertEquals(145, points("lp1"), 0.001);
        Map<?, ?> transactions = (Map<?, ?>) ServerAccess.read(TN_DB, "transactions");
        Map<?, ?> recorded = (Map<?, ?>) transactions.values().iterator().next();
        assertEquals("points_gained", recorded.get("type"));

        // The same ticket scanned again is refused and leaves the points unchanged.
        assertEquals(run.activity().getString(R.string.code_already_scanned), scan(first));
        assertEquals(145, points("lp1"), 0.001);

        // Another ticket of the same store and day is a new purchase.
        scan(ticket("0002", 0, 10000));
        // 10000 millimes add 10 more, taking 145 to 155.
        assertEquals(155, points("lp1"), 0.001);
    }

    @Test
    public void balanceIsShownAndPointsConvertToMoney() throws Exception {
        assertEquals("Pizzeria Carthage", ((TextView) run.view(R.id.text_store_name)).getText().toString());
        android.widget.SeekBar slider = run.view(R.id.seek_bar_convert_points);
        slider.setProgress(50);
        run.settle(500);
        // The convert button only opens a confirmation dialog; the conversion happens on its
        // positive button.
        run.click(R.id.button_earn_points);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.positive_message).performClick();
        run.settle(3000);
        // 100 points at 0.1 each: 10 of money added to the balance of 8.
        assertEquals(20, points("lp1"), 0.001);
        assertEquals(18, ((Number) ((Map<?, ?>) ServerAccess.read(TN_DB, "loyalty_points/lp1")).get("balance")).doubleValue(), 0.001);
        Map<?, ?> transaction = (Map<?, ?>) ((Map<?, ?>) ServerAccess.read(TN_DB, "transactions")).values().iterator().next();
        assertEquals("points_converted", transaction.get("type"));
    }

    @Test
    public void aGridStoreAfterASimpleStoreShowsNoConvertButton() throws Exception {
        assertTrue(run.view(R.id.button_earn_points).isShown());
        // Picking the first spinner entry switches to the other store, which shows no conversion
        // controls.
        loyalty.storeSpinner.expand();
        loyalty.storeSpinner.getListView().performItemClick(null, 0, 0);
        run.settle(3000);
        assertEquals("Sushi du Lac", ((TextView) run.view(R.id.text_store_name)).getText().toString());
        assertFalse(run.view(R.id.button_earn_points).isShown());
        assertFalse(run.view(R.id.text_loyalty_minimum_to_convert).isShown());
    }

    @Test
    public void helpShowsItsTwoPages() throws Exception {
        loyalty.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.loyalty_help));
        run.settle(1000);
        app.screens.LoyaltyHelpDialog help = (app.screens.LoyaltyHelpDialog) ((DrawerActivity) run.activity()).getSupportFragmentManager().findFragmentByTag("DIALOG_HELP");
        // The help dialog is found by its tag, and its pager must hold exactly two pages.
        assertEquals(2, help.viewPager.getAdapter().getCount());
    }

    @Test
    public void expiredInvalidAndEmptyTicketsAreRefused() throws Exception {
        // A ticket printed 40 days ago is refused as expired. An amount of 0, a body that does not
        // decrypt, and a code with nothing after its prefix are each refused as invalid.
        assertEquals(run.activity().getString(R.string.code_expired), scan(ticket("0003", 40, 25000)));
        assertEquals(run.activity().getString(R.string.code_invalid), scan(ticket("0004", 0, 0)));
        assertEquals(run.activity().getString(R.string.code_invalid), scan("10garbage011"));
        assertEquals(run.activity().getString(R.string.code_invalid), scan("10"));
        // None of the refused tickets changed the starting 120 points.
        assertEquals(120, points("lp1"), 0.001);
    }
}
