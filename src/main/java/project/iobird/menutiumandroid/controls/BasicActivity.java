/*
 * Serves as the shared base of the drawer screens. onCreate builds the toolbar, progress bar,
 * message bar and countdown timer, lets the subclass set up its drawer and read its intent, then
 * starts the server-clock check and the user-data listeners. Much of the state is static, so other
 * screens read the current user's profile, favourite stores, order counts, device coordinate and
 * clock offset without a reference to the activity. The user-data listeners follow the signed-in
 * account through a FirebaseAuth state listener and are removed in onDestroy. CURRENT_TAG selects
 * which top-level fragment loadHomeFragment puts into the drawer container.
 */
package project.iobird.menutiumandroid.controls;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationServices;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;
import app.auth.FirestoreDataManager;
import app.auth.LocationUtils;
import app.data.Region;
import app.data.StoreUser;
import app.imaging.GlideApp;
import app.screens.FeedContainerFragment;
import app.screens.LoyaltyFragment;
import app.screens.OrderHistoryFragment;
import app.screens.RestaurantListFragment;
import app.screens.SettingsFragment;
import app.screens.WebViewFragment;
import app.screens.WhatsNewDialog;
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;
import cn.iwgang.countdownview.CountdownView;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.WelcomeActivity;
import project.iobird.menutiumandroid.models.Coordinate;
import project.iobird.menutiumandroid.models.Country;
import project.iobird.menutiumandroid.models.LoyaltyPoints;
import project.iobird.menutiumandroid.models.LoyaltyProgram;
import project.iobird.menutiumandroid.models.Order;
import project.iobird.menutiumandroid.models.Restaurant;
import project.iobird.menutiumandroid.models.UserProfile;

/**
 * Base of the drawer hosts: the drawer layout with its toolbar, fragment container, shared
 * progress bar and message bar, the top-level screens, and the state the screens share (the
 * user's profile, favourites and loyalty, the server time offset, the device position).
 */
public abstract class BasicActivity extends AppCompatActivity {

    /**
     * Device time minus server time, in ms (0 while unknown).
     */
    public static long timeDifferenceFromServer;
    public static UserProfile currentUserProfile;
    public static int cartCount;
    /**
     * Starts at (0, 0) and is replaced by updateDeviceLocation whenever a last known position is
     * available.
     */
    public static Coordinate coordinate = new Coordinate(0, 0);
    public static String currency;
    public static Restaurant mRestaurant;
    public static Order userOrder;
    /**
     * The user's order counts: "total" and one per store id.
     */
    public static Map<String, Object> currentUserOrdersCount;
    public static FirestoreDataManager mDBListeners;
    /**
     * The user's favourite stores, by their key under users_favourite_stores.
     */
    public static Map<String, StoreUser> usersFavouriteStoresMap = new HashMap<>();

    public TextView userName;
    public ShapedImageView userProfilePicture;
    public boolean isAppReadyToFinish;
    public boolean mToolBarNavigationListenerIsRegistered;
    /**
     * The default top-level screen; loadHomeFragment switches on this value and also tags the
     * fragment with it.
     */
    public String CURRENT_TAG = "Restaurants";
    public int navItemIndex;
    public ProgressBar progressBar;

    private Toolbar toolbar;
    private TextView messageBar;
    private CountdownView appBarTimer;
    /**
     * Held in a field so displayMessage and hideMessage cancel the same posted instance.
     */
    private final Runnable hideMessageTask = this::hideMessage;
    private LoyaltyPoints currentLoyaltyPoints;
    private LoyaltyProgram currentLoyaltyProgram;
    /**
     * These registrations are kept so stopListeningToUserData can detach them; listenedUid is the
     * account they belong to, or null when there is none.
     */
    private ListenerRegistration profileRegistration;
    private Query favouritesQuery, ordersQuery;
    private String listenedUid;
    /**
     * Every sign-in or sign-out event reruns listenToUserData, which ignores events that leave the
     * account unchanged.
     */
    private final FirebaseAuth.AuthStateListener userChangeListener = auth -> listenToUserData();
    private final ValueEventListener favouritesListener = new UserDataListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            // Cleared before refilling, so stores removed from the database also leave the map.
            usersFavouriteStoresMap.clear();
            for (DataSnapshot child : snapshot.getChildren()) {
                usersFavouriteStoresMap.put(child.getKey(), child.getValue(StoreUser.class));
            }
        }
    };
    private final ValueEventListener ordersListener = new UserDataListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            // A fresh map is built and swapped in at the end, so readers never see a half-filled
            // one. For example, three orders, two with store_id "s1" and one without, give
            // {"total": 3, "s1": 2}.
            Map<String, Object> counts = new HashMap<>();
            counts.put("total", snapshot.getChildrenCount());
            for (DataSnapshot order : snapshot.getChildren()) {
                String storeId = order.child("store_id").getValue(String.class);
                // An order without store_id counts only toward total.
                if (storeId != null) counts.put(storeId, (Long) counts.getOrDefault(storeId, 0L) + 1);
            }
            currentUserOrdersCount = counts;
        }
    };

    public abstract void initializeDrawerToggle(Toolbar toolbar);

    public abstract void closeDrawer();

    public abstract void hideSignInTextFromNavigationView();

    public abstract void handleIntentExtras();

    public abstract void showBackButton(boolean flag);

    public abstract void performNavigationClick(int menuItemId, boolean isProfileImageClick);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Constants.country is null when the process started without the splash screen, so the
        // saved location is restored before any of the setup below.
        if (Constants.country == null) restoreSavedLocation();
        setContentView(R.layout.activity_drawer);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progress_bar);
        messageBar = findViewById(R.id.message_bar);
        appBarTimer = findViewById(R.id.app_bar_timer);
        // Created before the subclass hooks below run.
        mDBListeners = new FirestoreDataManager(this);
        initializeDrawerToggle(toolbar);
        handleIntentExtras();
        // The dialog appears on every creation while the WHATS_NEW preference is false.
        if (!AppUtils.getBooleanPreference(this, "WHATS_NEW")) WhatsNewDialog.newInstance().show(getSupportFragmentManager(), "WHATS_NEW");
        fetchServerTimeDifference();
        // The auth listener added next is also called on registration; the uid check in
        // listenToUserData makes that repeat a no-op.
        listenToUserData();
        FirebaseAuth.getInstance().addAuthStateListener(userChangeListener);
    }

    /**
     * A launch from a notification skips the splash screen's location step: the saved country
     * and zones are taken from the preferences, as the splash screen does.
     */
    private void restoreSavedLocation() {
        Gson gson = new Gson();
        // Gson returns null for a missing preference, and dbUrl is set only when a country was
        // saved.
        Constants.country = gson.fromJson(AppUtils.getPreference(this, "COUNTRY"), Country.class);
        if (Constants.country != null) Constants.dbUrl = Constants.country.getDatabaseName();
        Constants.levelOneZone = gson.fromJson(AppUtils.getPreference(this, "LEVEL_ONE_ZONE"), Region.class);
        Constants.levelTwoZone = gson.fromJson(AppUtils.getPreference(this, "LEVEL_TWO_ZONE"), Region.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the coordinate follows the device while the
        // app is in use.
        updateDeviceLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The auth listener is removed first, so a late auth event can't attach the data listeners
        // again.
        FirebaseAuth.getInstance().removeAuthStateListener(userChangeListener);
        stopListeningToUserData();
    }

    private void stopListeningToUserData() {
        if (profileRegistration != null) profileRegistration.remove();
        if (favouritesQuery != null) favouritesQuery.removeEventListener(favouritesListener);
        if (ordersQuery != null) ordersQuery.removeEventListener(ordersListener);
    }

    /**
     * Puts the top-level screen of CURRENT_TAG into the drawer container.
     */
    public void loadHomeFragment() {
        Fragment fragment = null;
        switch (CURRENT_TAG) {
            case "Restaurants":
                // A store named by a notification (redirection) or a link (store_id) opens at once.
                String storeId = getIntent().getStringExtra("store_id") != null ? getIntent().getStringExtra("store_id") : getIntent().getStringExtra("redirection");
                // store_id wins when both extras are set; with neither, the plain list opens.
                fragment = storeId != null ? RestaurantListFragment.newInstance(storeId) : new RestaurantListFragment();
                break;
            case "feed":
                fragment = FeedContainerFragment.newInstance();
                break;
            case "orders":
                fragment = new OrderHistoryFragment();
                break;
            case "points":
                fragment = new LoyaltyFragment();
                break;
            case "settings":
                fragment = new SettingsFragment();
                break;
            case "about":
                fragment = WebViewFragment.newInstance(Constants.ABOUT_URL);
                break;
            case "privacy":
                fragment = WebViewFragment.newInstance(getString(R.string.privacy_web_url));
                break;
            // logout leaves fragment null, so only the drawer closes and the current screen stays;
            // an unknown tag does the same.
            case "logout":
                logout();
                break;
            default:
                break;
        }
        closeDrawer();
        if (fragment != null) {
            showBackButton(false);
            // commitAllowingStateLoss lets the switch run after the activity's state is saved
            // instead of throwing; the CURRENT_TAG tag lets the fragment be found again by tag.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear)
                    .replace(R.id.drawer_container, fragment, CURRENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * A signed-in user is signed out and the app restarts as an anonymous user; a signed-out user
     * gets the sign-in screen.
     */
    private void logout() {
        // A signed-out user only gets the sign-in screen.
        if (!FirebaseAuthHelper.isUserSignedIn()) {
            AppUtils.loadSignInFragment(getSupportFragmentManager());
            return;
        }
        // The progress bar stays up until exitActivity restarts the app.
        progressBar.setVisibility(View.VISIBLE);
        FirebaseAuthHelper.logout(this);
        // The listener is registered before anonymous sign-in starts; success and failure both
        // restart from the welcome screen.
        FirebaseAuthHelper.setAnonymousAuthListener(new FirebaseAuthHelper.AuthListener() {
            @Override
            public void onAuthSuccess() {
                exitActivity();
            }

            @Override
            public void onAuthFailed(Exception e) {
                exitActivity();
            }
        });
        FirebaseAuthHelper.anonymousAuthentication(this);
    }

    /**
     * The fields flavour checks the store's fields permission first; this flavour has none.
     */
    public void checkActivityFieldsPermission(NavigationView navigationView) {
        loadHomeFragment();
    }

    public void displayMessage(@StringRes int message, @ColorRes int color, int durationMs) {
        displayMessage(getString(message), color, durationMs);
    }

    /**
     * Shows the message bar in the colour; it hides itself after durationMs, or stays until
     * hideMessage when durationMs is 0.
     */
    public void displayMessage(String message, @ColorRes int color, int durationMs) {
        // Cancels a hide still pending from an earlier message, so a message shown with durationMs
        // 0 right after one shown with 3000 isn't hidden 3 s later.
        messageBar.removeCallbacks(hideMessageTask);
        messageBar.setText(message);
        messageBar.setBackgroundColor(ContextCompat.getColor(this, color));
        messageBar.setVisibility(View.VISIBLE);
        if (durationMs > 0) messageBar.postDelayed(hideMessageTask, durationMs);
    }

    public void hideMessage() {
        messageBar.removeCallbacks(hideMessageTask);
        messageBar.setVisibility(View.GONE);
    }

    /**
     * Adds the complement to the current title, e.g. the order number.
     */
    public void setTitleComplement(String complement) {
        // Appends after a space on each call: "Order" with "#12" becomes "Order #12", and a second
        // call appends again.
        setTitle(getTitle() + " " + complement);
    }

    public void setSubtitle(String subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    public void setActionBarOnClickListener(View.OnClickListener listener) {
        toolbar.setOnClickListener(listener);
    }

    public void changeActionBarVisibility(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleAndManageAppBarComponentsVisibility(String title, boolean timerVisible, boolean backButton, boolean subtitleVisible) {
        setTitle(title);
        appBarTimer.setVisibility(timerVisible ? View.VISIBLE : View.GONE);
        // This only ever clears the subtitle; showing one is left to setSubtitle.
        if (!subtitleVisible) toolbar.setSubtitle(null);
        showBackButton(backButton);
    }

    public CountdownView getAppBarTimer() {
        return appBarTimer;
    }

    public void promptUserToEnableGPS() {
        LocationUtils.showGPSNotEnabledDialog(this);
    }

    /**
     * Starts the app again from the welcome screen, as after a sign-out.
     */
    public void exitActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so back can't return to
        // this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the signed-in user's name and photo in the drawer's header.
     */
    public void refreshProfilePicture() {
        // Nothing changes for a signed-out user.
        if (!FirebaseAuthHelper.isUserSignedIn()) return;
        hideSignInTextFromNavigationView();
        // The profile's name is preferred; an empty or missing one falls back to the auth
        // account's name.
        String name = currentUserProfile != null && !TextUtils.isEmpty(currentUserProfile.getName())
                ? currentUserProfile.getName() : FirebaseAuthHelper.getUsername();
        userName.setText(name);
        // Either the profile photo's URL or the auth account's photo Uri, hence Object for Glide's
        // load; a null or failing source shows user_placeholder.
        Object photo = currentUserProfile != null && currentUserProfile.getPhoto() != null
                ? currentUserProfile.getPhoto().getUrl() : FirebaseAuthHelper.getCurrentUser().getPhotoUrl();
        GlideApp.with(this).load(photo)
                .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW).placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder))
                .into(userProfilePicture);
    }

    public void reinitializeLoyalty() {
        // The getters return null until fetchLoyaltyForStore's reads complete.
        currentLoyaltyPoints = null;
        currentLoyaltyProgram = null;
    }

    /**
     * Loads the user's points at the store and the store's loyalty program.
     */
    public void fetchLoyaltyForStore(String storeId) {
        // Resetting first keeps a previous store's values from showing while the new ones load;
        // when signed out, both stay null and nothing is read.
        reinitializeLoyalty();
        if (!FirebaseAuthHelper.isUserSignedIn()) return;
        Constants.dbRef().child("loyalty_points").orderByChild("user_uid").equalTo(FirebaseAuthHelper.getCurrentUser().getUid())
                .addListenerForSingleValueEvent(new UserDataListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Scans every points entry of the user and keeps the one for this store;
                        // if several match, the last one read wins, with its key as its id.
                        for (DataSnapshot child : snapshot.getChildren()) {
                            LoyaltyPoints points = child.getValue(LoyaltyPoints.class);
                            if (points != null && storeId.equals(points.getStoreId())) {
                                points.setId(child.getKey());
                                currentLoyaltyPoints = points;
                            }
                        }
                    }
                });
        Constants.dbRef().child("loyalty_program").child(storeId).addListenerForSingleValueEvent(new UserDataListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Null when the store has no program.
                currentLoyaltyProgram = snapshot.getValue(LoyaltyProgram.class);
            }
        });
    }

    public LoyaltyPoints getCurrentLoyaltyPoints() {
        return currentLoyaltyPoints;
    }

    public LoyaltyProgram getCurrentLoyaltyProgram() {
        return currentLoyaltyProgram;
    }

    /**
     * Writes the server's time and reads it back to learn how far the device clock is off.
     */
    private void fetchServerTimeDifference() {
        // The server replaces ServerValue.TIMESTAMP with its own clock on write, so reading the
        // value back after a successful write gives the server time.
        Constants.dbRef().child("timestamp").setValue(ServerValue.TIMESTAMP).addOnSuccessListener(unused ->
                Constants.dbRef().child("timestamp").addListenerForSingleValueEvent(new UserDataListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Long serverTime = snapshot.getValue(Long.class);
                        // Positive means the device clock is ahead: a device time of 1,000,500
                        // against a server time of 1,000,000 gives 500.
                        if (serverTime != null) timeDifferenceFromServer = System.currentTimeMillis() - serverTime;
                    }
                }));
    }

    /**
     * Keeps the signed-in user's profile, favourite stores and order counts up to date. It runs
     * again on each sign-in or sign-out, which moves the listeners to the new user, or drops that
     * data when nobody is signed in.
     */
    private void listenToUserData() {
        String uid = FirebaseAuthHelper.isUserSignedIn() ? FirebaseAuthHelper.getCurrentUser().getUid() : null;
        // Equal uids, both null included, return early, so repeated auth events for the same user
        // don't re-register the listeners.
        if (TextUtils.equals(uid, listenedUid)) return;
        // Old listeners are removed before the fields are overwritten; otherwise they would keep
        // writing the previous user's data into the shared statics.
        stopListeningToUserData();
        listenedUid = uid;
        // When signed out, the shared user data is emptied and no listeners are attached.
        if (uid == null) {
            currentUserProfile = null;
            usersFavouriteStoresMap.clear();
            currentUserOrdersCount = null;
            return;
        }
        profileRegistration = FirebaseFirestore.getInstance().collection("users_profiles").document(uid)
                .addSnapshotListener((snapshot, error) -> {
                    // A null snapshot comes with an error, and the previous profile is kept.
                    if (snapshot == null) return;
                    // A user without a profile document still gets an empty profile carrying the
                    // uid.
                    UserProfile profile = snapshot.exists() ? snapshot.toObject(UserProfile.class) : new UserProfile();
                    profile.setUid(uid);
                    currentUserProfile = profile;
                    refreshProfilePicture();
                });
        favouritesQuery = Constants.dbRef().child("users_favourite_stores").orderByChild("user_uid").equalTo(uid);
        favouritesQuery.addValueEventListener(favouritesListener);
        ordersQuery = Constants.dbRef().child("users_orders").child(uid);
        ordersQuery.addValueEventListener(ordersListener);
    }

    @SuppressLint("MissingPermission")
    private void updateDeviceLocation() {
        // Without fine-location permission the last coordinate is kept, as it is when the last
        // location is null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(location -> {
            if (location != null) coordinate = new Coordinate(location.getLatitude(), location.getLongitude());
        });
    }

    /**
     * Gives the database listeners a silent onCancelled, so each one only writes onDataChange; a
     * cancelled read leaves the shared state as it was.
     */
    private abstract static class UserDataListener implements ValueEventListener {
        @Override
        public void onCancelled(@NonNull DatabaseError error) {
        }
    }
}
