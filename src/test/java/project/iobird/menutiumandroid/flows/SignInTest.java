/*
 * Runs the sign-in and account screens under Robolectric and checks both what is shown and what is
 * stored. Each test starts from AppRun.freshStart with a saved region, then reaches either the
 * welcome screen's login form or the drawer's settings and acts only through view ids. Small
 * helpers read the latest toast, type into text input layouts, and submit an email and then a
 * password through the same login button. The assertions look at the current auth user, counters
 * in the global database and profile documents in Firestore as well as the visible screen. Tests
 * that need an existing account call AppRun.signIn before they launch the drawer.
 */
package project.iobird.menutiumandroid.flows;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ServerAccess;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.auth.AppUtils;
import app.screens.LoginFragment;
import app.screens.PasswordSettingsFragment;
import app.screens.SettingsFragment;
import app.screens.UserProfileFragment;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static project.iobird.menutiumandroid.AppRun.GLOBAL_DB;

/** Sign-in and account: login, sign-up, reset, profile, password change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInTest {
    /**
     * Runs before each test, so no test sees another's user, screens or stored data.
     */
    @Before
    public void setUp() throws Exception {
        // The state is reset first, so the region and preference written next are not wiped.
        AppRun.freshStart();
        // With a saved region the launcher skips the country choice; the start-flow tests show
        // that a saved region leads straight to the welcome screen.
        AppRun.saveRegion("tn", "tunis", "lac");
        AppUtils.setBooleanPreference(RuntimeEnvironment.getApplication(), "WHATS_NEW", true);
    }

    /**
     * Reads the text of the newest toast through its custom layout's toast_text view. It needs a
     * toast with such a view to have been shown; if none was shown, the call on the missing toast
     * throws instead of returning.
     */
    static String lastToast() {
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(R.id.toast_text)).getText().toString();
    }

    /**
     * Sets the text of the EditText inside the given TextInputLayout, as if the user had typed it.
     */
    static void type(AppRun run, int inputLayout, String text) {
        ((TextInputLayout) run.view(inputLayout)).getEditText().setText(text);
    }

    /** The welcome screen's sign-in form, as a new user opens it. */
    static AppRun openLogin() throws Exception {
        // Waits up to 5000 ms for the start screens to pass, then requires the welcome activity
        // before tapping the auth button.
        AppRun run = AppRun.launcher().settle(5000);
        assertTrue(run.activity() instanceof WelcomeActivity);
        run.click(R.id.auth_button);
        assertNotNull(run.fragment(LoginFragment.class));
        return run;
    }

    /**
     * Login is two-step: the first click of login_button after the email reveals the password
     * field, and the second click submits both. The method returns the same run, settled for 3000
     * ms, so calls can be chained.
     */
    static AppRun signInWith(AppRun run, String email, String password) throws Exception {
        type(run, R.id.login_input, email);
        run.click(R.id.login_button);
        type(run, R.id.password_input, password);
        return run.click(R.id.login_button).settle(3000);
    }

    @Test
    public void emailSignInCompletesTheProfileAndOpensTheDrawer() throws Exception {
        AppRun run = openLogin();
        type(run, R.id.login_input, "amira@example.com");
        run.click(R.id.login_button);
        // After the first click only the password field has become visible; nothing has been
        // submitted yet.
        assertEquals(View.VISIBLE, run.view(R.id.password_input).getVisibility());
        type(run, R.id.password_input, "secret123");
        run.click(R.id.login_button).settle(4000);

        // A successful email sign-in replaces the anonymous user with a real one.
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertTrue(lastToast().startsWith("Welcome!"));
        assertTrue(run.activity() instanceof DrawerActivity);
        // The drawer header shows the name taken from the stored profile.
        assertEquals("Amira Ben Salah", ((TextView) run.view(R.id.drawerUsername)).getText().toString());
    }

    @Test
    public void newEmailCreatesAnAccountAndCountsAClient() throws Exception {
        AppRun run = signInWith(openLogin(), "sami@example.com", "sami1234");
        assertEquals("sami@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // An address with no account creates one, and the global client counter goes from nothing
        // to 1.
        assertEquals(1L, ServerAccess.read(GLOBAL_DB, "global_statistics/clients_count"));
        assertTrue(run.activity() instanceof DrawerActivity);
    }

    @Test
    public void wrongInputsEndInTheirMessages() throws Exception {
        // A known address with a wrong password gives the invalid-account toast rather than a
        // password-specific error.
        AppRun run = signInWith(openLogin(), "amira@example.com", "wrong-password");
        assertEquals(run.activity().getString(R.string.err_invalid_account), lastToast());

        // A malformed address is refused without a new password prompt and shows the invalid-email
        // toast.
        type(run, R.id.login_input, "not-an-email");
        run.click(R.id.login_button);
        assertEquals(run.activity().getString(R.string.err_invalid_email), lastToast());

        // An empty address puts the required-field error on the input layout, not in a toast.
        type(run, R.id.login_input, "");
        run.click(R.id.login_button);
        assertEquals(run.activity().getString(R.string.required_field), ((TextInputLayout) run.view(R.id.login_input)).getError().toString());
        // None of the three failures replaced the anonymous user.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void passwordResetKnowsOnlyKnownAddresses() throws Exception {
        AppRun run = openLogin();
        // Switches the same form to password reset, so login_input is reused for the address.
        run.click(R.id.forgot_password);
        type(run, R.id.login_input, "nobody@example.com");
        run.click(R.id.reset_password_button);
        // An unknown address is reported on the field itself.
        assertEquals(run.activity().getString(R.string.err_no_account_linked_to_email), ((TextInputLayout) run.view(R.id.login_input)).getError().toString());

        type(run, R.id.login_input, "amira@example.com");
        run.click(R.id.reset_password_button).settle(3000);
        assertEquals(run.activity().getString(R.string.redirected_to_email_app), lastToast());
        // A known address shows the redirect toast and then starts an ACTION_MAIN intent, which is
        // recorded as the last entry of otherApps.
        assertEquals(Intent.ACTION_MAIN, run.otherApps.get(run.otherApps.size() - 1).getAction());

        // Leaving the form before the mail app opens.
        int opened = run.otherApps.size();
        // A second reset is sent and the user goes back after only 500 ms. After 3000 ms more,
        // otherApps has not grown, so leaving the form stops the pending mail-app launch.
        run.click(R.id.reset_password_button).settle(500);
        run.activity().onBackPressed();
        run.settle(3000);
        assertEquals(opened, run.otherApps.size());
    }

    @Test
    public void googleAndFacebookEndInTheirFailureWithoutACrash() throws Exception {
        AppRun run = openLogin();
        // Both sign-in buttons must end in this same err_signing message.
        String failed = run.activity().getString(R.string.err_signing);
        run.click(R.id.facebook_login_button).settle(1000);
        // The failure is shown in a snackbar. After 5000 ms more the snackbar is gone, so the view
        // lookup returns null.
        assertEquals(failed, ((TextView) run.view(R.id.snackbar_text)).getText().toString());
        run.settle(5000);
        assertNull(run.view(R.id.snackbar_text));
        run.click(R.id.google_login_button);
        // This button only starts an outside sign-in intent with this action; the result comes
        // back through onActivityResult.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", run.otherApps.get(run.otherApps.size() - 1).getAction());
        // The sign-in screen, which is not here, closes without an account.
        run.fragment(LoginFragment.class).onActivityResult(320, android.app.Activity.RESULT_CANCELED, null);
        run.settle(1000);
        assertEquals(failed, ((TextView) run.view(R.id.snackbar_text)).getText().toString());
        // After a cancel the login form stays open and the user stays anonymous.
        assertNotNull(run.fragment(LoginFragment.class));
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void signInFromTheDrawerLoadsTheStoredProfile() throws Exception {
        // An anonymous user is set before launch, so opening settings from the drawer shows the
        // login form.
        FirebaseAuth.getInstance().signInAnonymously();
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(3000);
        ((DrawerActivity) run.activity()).performNavigationClick(R.id.nav_settings, false);
        run.settle(2000);
        assertNotNull(run.fragment(LoginFragment.class));
        // Signing in from here has to load the stored profile, which the profile screen's name
        // field then shows.
        signInWith(run, "amira@example.com", "secret123");
        run.click(R.id.profile_settings).settle(2000);
        assertEquals("Amira Ben Salah", ((TextInputLayout) run.view(R.id.account_edit_name_wrapper)).getEditText().getText().toString());
    }

    @Test
    public void profileSaveKeepsAnUnsetBirthdateUnset() throws Exception {
        // Here the account already exists and is signed in before the drawer starts, so settings
        // opens the account options directly.
        AppRun.signIn();
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(3000);
        ((DrawerActivity) run.activity()).performNavigationClick(R.id.nav_settings, false);
        run.settle(2000);
        run.click(R.id.profile_settings).settle(2000);
        UserProfileFragment profile = run.fragment(UserProfileFragment.class);
        assertNotNull(profile);
        type(run, R.id.account_edit_name_wrapper, "Amira B.");
        run.click(R.id.account_edit_confirm_button).settle(3000);

        // Reads the saved profile document straight from Firestore, waiting for the task to
        // complete.
        java.util.Map<String, Object> stored = AppRun.await(FirebaseFirestore.getInstance().collection("users_profiles").document("user-amira").get()).getData();
        assertEquals("Amira B.", stored.get("name"));
        // Only the name was edited, and saving it writes no birthdate: the field is still absent
        // or null.
        assertNull(stored.get("birthdate"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void profilePhotoIsUploadedAfterACancelledPick() throws Exception {
        AppRun.signIn();
        // The camera permission is granted ahead, so tapping the image goes straight to the picker
        // and no permission request comes up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(3000);
        ((DrawerActivity) run.activity()).performNavigationClick(R.id.nav_settings, false);
        run.settle(2000);
        run.click(R.id.profile_settings).settle(2000);
        UserProfileFragment profile = run.fragment(UserProfileFragment.class);
        run.click(R.id.profile_image);
        assertEquals(Intent.ACTION_GET_CONTENT, run.otherApps.get(run.otherApps.size() - 1).getAction());
        // A cancelled pick for request code 330 comes first; the later successful pick must still
        // work.
        profile.onActivityResult(330, android.app.Activity.RESULT_CANCELED, null);

        // Writes a 40 by 40 ARGB bitmap as a PNG temp file, so the picked Uri points at a real,
        // decodable image.
        java.io.File picked = java.io.File.createTempFile("photo", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.onActivityResult(330, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        run.click(R.id.account_edit_confirm_button).settle(3000);
        // The photo is stored as a map whose ref is a Cloud Storage path.
        java.util.Map<?, ?> photo = (java.util.Map<?, ?>) AppRun.await(FirebaseFirestore.getInstance().collection("users_profiles").document("user-amira").get()).getData().get("photo");
        // Any bucket name matches; only the user id folder and the file name photo_profile are
        // fixed.
        assertTrue(((String) photo.get("ref")).matches("gs://[^/]+/user-amira/photo_profile"));
    }

    @Test
    public void qrCodeCarriesTheUserId() throws Exception {
        AppRun.signIn();
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(3000);
        ((DrawerActivity) run.activity()).performNavigationClick(R.id.nav_settings, false);
        run.settle(2000);
        run.click(R.id.qrcode_settings).settle(2000);
        assertEquals("Amira Ben Salah", ((TextView) run.view(R.id.user_name)).getText().toString());
        // Takes the bitmap shown in the ImageView and decodes it with ZXing: pixels go to an RGB
        // luminance source, are binarized, and are read as a QR code.
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) run.view(R.id.qrcode_image)).getDrawable()).getBitmap();
        com.google.zxing.Result decoded = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels(qr)))));
        // The QR code holds only the user id, not the name that is shown above it.
        assertEquals("user-amira", decoded.getText());
    }

    /**
     * Copies the bitmap into one ARGB int per pixel, row by row, with a stride equal to the width.
     * For a 40 by 40 bitmap that is 1600 ints, and pixel (x, y) sits at y*40+x.
     */
    private static int[] pixels(android.graphics.Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void passwordChangeAfterALongSessionChecksTheCurrentPassword() throws Exception {
        AppRun.signIn();
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(3000);
        ((DrawerActivity) run.activity()).performNavigationClick(R.id.nav_settings, false);
        run.settle(2000);
        run.click(R.id.security_settings).settle(2000);
        assertNotNull(run.fragment(PasswordSettingsFragment.class));
        // Moves the clock six minutes ahead after the screen has opened, so the change is made
        // after a longer session.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMinutes(6));

        type(run, R.id.account_edit_password_current_wrapper, "not-my-password");
        type(run, R.id.account_edit_password_new_wrapper, "newsecret1");
        type(run, R.id.account_edit_password_new_again_wrapper, "newsecret1");
        run.click(R.id.account_edit_confirm_button).settle(2000);
        // A wrong current password is reported on the current-password field.
        assertEquals(run.activity().getString(R.string.wrong_password), ((TextInputLayout) run.view(R.id.account_edit_password_current_wrapper)).getError().toString());
        // The progress bar is hidden again after the failure, so the form can be tried a second
        // time.
        assertEquals(View.GONE, run.fragment(PasswordSettingsFragment.class).progressBar.getVisibility());

        // All three fields are typed again before the retry, not just the current password.
        type(run, R.id.account_edit_password_current_wrapper, "secret123");
        type(run, R.id.account_edit_password_new_wrapper, "newsecret1");
        type(run, R.id.account_edit_password_new_again_wrapper, "newsecret1");
        run.click(R.id.account_edit_confirm_button).settle(2000);
        assertEquals(run.activity().getString(R.string.successful), lastToast());
        // A successful change shows the success toast and returns to the settings screen.
        assertTrue(run.fragment(SettingsFragment.class) != null);
    }
}
