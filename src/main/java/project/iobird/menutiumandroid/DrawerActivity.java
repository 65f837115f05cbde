/*
 * Sets up the navigation drawer and its toolbar toggle, and turns each drawer selection into a
 * CURRENT_TAG and navItemIndex pair. That pair then either opens an email app or clears the
 * fragment back stack and loads the chosen screen. initializeDrawerToggle must run first, because
 * every other method here reads drawerLayout, drawerToggle or navigationView. handleIntentExtras
 * picks the first screen from the launch extras or from Constants.notificationBundle, then clears
 * that bundle. Back presses close the drawer first, then pop fragments, and finally need a second
 * press within two seconds to exit through WelcomeActivity.
 */
package project.iobird.menutiumandroid;

import app.screens.FeedContainerFragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppUtils;
import app.auth.DebouncedClickListener;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;

public class DrawerActivity extends BasicActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in initializeDrawerToggle and null until it runs; closeDrawer, onBackPressed and
     * showBackButton dereference these without checks.
     */
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;

    /**
     * Sends the toolbar up arrow through the same path as the system back key, so it closes the
     * drawer and pops fragments the same way.
     */
    private void onToolbarBackClick(View v) {
        onBackPressed();
    }

    /**
     * Popping the first entry's id with POP_BACK_STACK_INCLUSIVE removes that entry and every
     * entry above it in one call. This returns the activity to its state before any fragment
     * transaction was added to the stack.
     */
    public static void clearBackStack(FragmentManager manager) {
        try {
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void initializeDrawerToggle(Toolbar toolbar) {
        drawerLayout = findViewById(R.id.drawer_layout);
        // The anonymous subclass hides the soft keyboard whenever the drawer finishes opening, so
        // a keyboard raised by a text field does not stay over the drawer.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                AppUtils.hideSoftKeyboard(DrawerActivity.this);
            }

        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Makes the hamburger icon match whether the drawer is currently open or closed.
        drawerToggle.syncState();

        // Navigation view header
        navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps each menu icon's own colours instead of tinting them all with one
        // colour.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        userName = navigationView.getHeaderView(0).findViewById(R.id.drawerUsername);

        try {
            userProfilePicture = navigationView.getHeaderView(0).findViewById(R.id.profile_image);
            // Sets width and height to the same Constants.heightProfilePhoto value, so the header
            // photo is square. A ClassCastException, thrown when the parent is not a
            // RelativeLayout, is recorded in Crashlytics.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userProfilePicture.getLayoutParams();

            lp.height = Constants.heightProfilePhoto(this);
            lp.width = Constants.heightProfilePhoto(this);

            userProfilePicture.setLayoutParams(lp);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // In order to remove some branches outside flavor "menutium"
        if (!AppUtils.isMenutiumFlavor()) {
            // These positions must match the navItemIndex values in performNavigationClick. Item 0
            // is retitled, items 3 and 5 (points and settings) are hidden, and item 8 (contact us)
            // is shown.
            navigationView.getMenu().getItem(0).setTitle(R.string.drawer_menu);
            navigationView.getMenu().getItem(3).setVisible(false);
            navigationView.getMenu().getItem(5).setVisible(false);
            navigationView.getMenu().getItem(8).setVisible(true);
        }

        userProfilePicture.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // Tapping the header photo goes through the same routing as the settings drawer
                // item, passing true as isProfileImageClick.
                performNavigationClick(R.id.nav_settings, true);
            }
        });

        // The header login text is routed through the logout drawer item.
        navigationView.getHeaderView(0).findViewById(R.id.login_text).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                try {
                    performNavigationClick(R.id.nav_logout, false);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void closeDrawer() {
        // Does nothing when the drawer is already closed.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void hideSignInTextFromNavigationView() {
        navigationView.getHeaderView(0).findViewById(R.id.login_text).setVisibility(View.GONE);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning true tells NavigationView the selection was handled, so it shows the item as
        // selected.
        performNavigationClick(item.getItemId(), false);
        return true;
    }

    @Override
    public void handleIntentExtras() {
        // If the activity started with no extras but a notification bundle is waiting, that bundle
        // is wrapped in a fresh Intent. This lets later getIntent() reads see it.
        if ((null == getIntent() || null == getIntent().getExtras()) && null != Constants.notificationBundle) {
            Intent intent = new Intent();
            intent.putExtras(Constants.notificationBundle);
            setIntent(intent);
            getIntent().putExtras(Constants.notificationBundle);
        }
        Bundle bundle = null;
        if (null != getIntent() && null != getIntent().getExtras()) {
            bundle = getIntent().getExtras();
        } else {
            bundle = Constants.notificationBundle;
        }
        if (null != bundle) {
            // Only a FRAGMENT_LAUNCHED value equal to FeedContainerFragment's class name opens
            // item 1, the feed. Every other case, including a redirection key or no bundle at all,
            // opens item 0.
            if (null != bundle.getString("FRAGMENT_LAUNCHED")) {
                String launchFragment = bundle.getString("FRAGMENT_LAUNCHED");
                if (null != launchFragment && launchFragment.equals(FeedContainerFragment.class.getName())) {
                    onNavigationItemSelected(navigationView.getMenu().getItem(1));
                } else {
                    onNavigationItemSelected(navigationView.getMenu().getItem(0));
                }
            } else if (null != bundle.getString("redirection")) {
                onNavigationItemSelected(navigationView.getMenu().getItem(0));
            } else {
                onNavigationItemSelected(navigationView.getMenu().getItem(0));
            }
        } else {
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
        }
        // Clearing the bundle stops a later call from replaying the same notification.
        Constants.notificationBundle = null;
    }

    /**
     * Runs two seconds after an arming back press and disarms the exit.
     */
    private void clearAppReadyToFinish() {
        isAppReadyToFinish = false;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        } else {
            // An armed exit starts WelcomeActivity with CLEAR_TOP and an EXIT extra, then finishes
            // this activity. Execution still continues into the back-stack check below.
            if (isAppReadyToFinish) {
                Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                finish();
            }

            // With fragments on the stack, back pops one. Once the count reaches zero, the drawer
            // icon replaces the back arrow. IllegalStateException from super.onBackPressed is
            // recorded rather than thrown.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
                try {
                    super.onBackPressed();
                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    this.showBackButton(false);
                }
            } else {
                // On an empty stack, the first press shows the toast for 1500 ms and arms the
                // exit; a second press within 2000 ms exits. Example: presses at 0 s and 1.5 s
                // exit, while presses at 0 s and 2.5 s show the toast again, because the flag was
                // reset at 2 s.
                if (!isAppReadyToFinish)
                    AppUtils.showToast(this, R.string.again_to_exit, 1500);

                isAppReadyToFinish = true;

                new Handler().postDelayed(this::clearAppReadyToFinish, 2000);
            }
        }
    }

    @Override
    public void showBackButton(boolean flag) {
        // true swaps the hamburger for an up arrow. The registration flag stops repeated true
        // calls from installing the click listener again.
        if (flag) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (!mToolBarNavigationListenerIsRegistered) {
                drawerToggle.setToolbarNavigationClickListener(v -> onToolbarBackClick(v));
                mToolBarNavigationListenerIsRegistered = true;
            }
        } else {
            // false restores the hamburger, removes the listener and resets the flag, so the next
            // true call registers a new listener.
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);

            drawerToggle.setToolbarNavigationClickListener(null);
            mToolBarNavigationListenerIsRegistered = false;
        }
    }

    @Override
    public void performNavigationClick(int itemId, boolean isProfileImageClick) {

        // set navItemIndex and CURRENT_TAG for the clicked drawer item
        switch (itemId) {
            case R.id.nav_about_us:
                CURRENT_TAG = "about";
                navItemIndex = 6;
                break;
            case R.id.nav_contact_us:
                // launch new intent instead of loading fragment
                CURRENT_TAG = "contact_us";
                navItemIndex = 8;
                break;
            case R.id.nav_feed:
                navItemIndex = 1;
                CURRENT_TAG = "feed";
                break;
            case R.id.nav_logout:
                navItemIndex = 9;
                CURRENT_TAG = "logout";
                break;
            case R.id.nav_notification:
                navItemIndex = 4;
                CURRENT_TAG = "notification";
                break;
            case R.id.nav_order:
                navItemIndex = 2;
                CURRENT_TAG = "orders";
                break;
            case R.id.nav_points:
                navItemIndex = 3;
                CURRENT_TAG = "points";
                break;
            case R.id.nav_privacy_policy:
                CURRENT_TAG = "privacy";
                navItemIndex = 7;
                break;
            case R.id.nav_restaurant:
                navItemIndex = 0;
                CURRENT_TAG = "Restaurants";
                break;
            case R.id.nav_settings:
                navItemIndex = 5;
                CURRENT_TAG = "settings";
                break;
            default:
                break;
        }

        // Check the item if it is visible, otherwise check settings
        if (navigationView.getMenu().getItem(navItemIndex).isVisible()) {
            navigationView.getMenu().getItem(navItemIndex).setChecked(true);
        } else {
            navigationView.setCheckedItem(R.id.nav_settings);
        }

        // Contact us opens an email app through a mailto SENDTO intent, and the fragment back
        // stack is left untouched. ActivityNotFoundException, raised when no email app is
        // installed, is recorded in Crashlytics.
        if (CURRENT_TAG.equals("contact_us")) {
            try {
                Intent intentEmail = new Intent(Intent.ACTION_SENDTO);
                intentEmail.setData(Uri.parse("mailto:")); // only email apps should handle this
                intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@company.example"});
                startActivity(intentEmail);
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // removing fragments from back stack if user clicks on drawer item
            clearBackStack(getSupportFragmentManager());

            // The menutium flavor loads the screen directly; other flavors go through
            // checkActivityFieldsPermission with the navigation view.
            if (AppUtils.isMenutiumFlavor()) {
                loadHomeFragment();
            } else {
                checkActivityFieldsPermission(navigationView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
