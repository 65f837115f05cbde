/*
 * Runs the navigation-drawer main screen on top of BasicActivity, using fields from BasicActivity
 * such as userName, navItemIndex, CURRENT_TAG and isAppReadyToFinish. initializeDrawerToggle must
 * run before the other methods, because they use the drawerLayout, navigationView and drawerToggle
 * it sets. A menu selection is mapped to an index and tag, the fragment back stack is cleared, and
 * a screen is loaded in a flavor-dependent way. Launch extras or a saved notification bundle
 * choose the first item, and the back key closes the drawer, pops fragments or exits on a second
 * press within two seconds.
 */
package project.iobird.menutiumandroid;

import app.screens.FeedContainerFragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppUtils;
import app.auth.DebouncedClickListener;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;

/**
 * Listens for navigation menu selections and routes all of them through performNavigationClick.
 */
public class TheFirstDrawerActivity extends BasicActivity implements NavigationView.OnNavigationItemSelectedListener {

    public NavigationView navigationView;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public View contentView;
    /**
     * Set once performNavigationClick is called with isWithAnimatedSplashScreen true. Nothing here
     * resets it, so the content scaling stays off after that.
     */
    public boolean drawerAnimationSkipped = false;


    /**
     * Clear backstack fragment(s)
     *
     * @param fm FragmentManager
     */
    public static void clearBackStack(FragmentManager fm) {
        // Pops up to and including the first entry's id, which empties the stack in one call. For
        // example, 3 entries become 0. Failures are ignored.
        try {
            if (fm.getBackStackEntryCount() > 0) {
                int first = fm.getBackStackEntryAt(0).getId();
                fm.popBackStack(first, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void closeDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(navigationView);
    }

    @Override
    public void hideSignInTextFromNavigationView() {
        // The sign-in text sits in header view 0 of the navigation drawer.
        navigationView.getHeaderView(0).findViewById(R.id.login_text).setVisibility(View.GONE);
    }


    @Override
    public void initializeDrawerToggle(Toolbar toolbar) {
        // contentView must be set here, because onDrawerSlide scales and moves it on every slide
        // event.
        contentView = findViewById(R.id.content);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                AppUtils.hideSoftKeyboard(TheFirstDrawerActivity.this);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Shrinks the content by up to 30% and moves it so its left edge follows the
                // drawer's right edge. With the default centre pivot, scaling moves the left edge
                // inward by half the shrink, so that half is subtracted. For example, with drawer
                // width 300, content width 1000 and offset 1: scale 0.7, slideX = 300 - 150 = 150,
                // and the left edge lands at 300.
                if (!drawerAnimationSkipped) {
                    float slideX = drawerView.getWidth() * slideOffset;
                    float scaleFactor = 0.3f;
                    float scaleX = 1 - scaleFactor * slideOffset;
                    contentView.setScaleX(scaleX);
                    contentView.setScaleY(scaleX);
                    slideX = slideX - ((contentView.getWidth() * scaleFactor * slideOffset) / 2.0f);
                    contentView.setTranslationX(slideX);
                }
            }
        };
        // A transparent scrim keeps the scaled content from being dimmed.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.addDrawerListener(drawerToggle);

        //Display hamburger icon
        drawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        // Remove default tint for drawer icons
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        // userName and userProfilePicture are BasicActivity fields filled from the drawer header.
        userName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.drawerUsername);

        try {
            // Makes the avatar square, with both sides set to Constants.heightProfilePhoto.
            // Failures are reported to Crashlytics and setup continues.
            userProfilePicture = (ShapedImageView) navigationView.getHeaderView(0).findViewById(R.id.profile_image);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userProfilePicture.getLayoutParams();
            params.height = Constants.heightProfilePhoto(TheFirstDrawerActivity.this);
            params.width = Constants.heightProfilePhoto(TheFirstDrawerActivity.this);
            userProfilePicture.setLayoutParams(params);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The other flavor renames the first menu item.
        if (!AppUtils.isMenutiumFlavor())
            navigationView.getMenu().getItem(0).setTitle(R.string.drawer_menu);


        userProfilePicture.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // Tapping the avatar opens settings.
                TheFirstDrawerActivity.this.performNavigationClick(R.id.nav_settings, false);
            }
        });

        navigationView.getHeaderView(0).findViewById(R.id.login_text).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                try {
                    // The sign-in text opens the nav_logout item, index 8.
                    TheFirstDrawerActivity.this.performNavigationClick(R.id.nav_logout, false);
                } catch (Exception e) {
                }

            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning true marks the tapped item as selected.
        performNavigationClick(item.getItemId(), false);
        return true;
    }

    @Override
    public void handleIntentExtras() {
        // Intent extras take priority, then Constants.notificationBundle. The FRAGMENT_LAUNCHED
        // key selects item 1 only when it names FeedContainerFragment, and any other value selects
        // nothing. All other cases select item 0.
        Bundle mBundle;
        if (getIntent() != null && getIntent().getExtras() != null)
            mBundle = getIntent().getExtras();
        else
            mBundle = Constants.notificationBundle;
        if (mBundle != null) {
            if (mBundle.getString("FRAGMENT_LAUNCHED") != null) {
                String fragment = mBundle.getString("FRAGMENT_LAUNCHED");
                if (fragment != null && fragment.equals(FeedContainerFragment.class.getName())) {
                    onNavigationItemSelected(navigationView.getMenu().getItem(1));
                }
            } else if (mBundle.getString("redirection") != null) {
                onNavigationItemSelected(navigationView.getMenu().getItem(0));
            } else
                onNavigationItemSelected(navigationView.getMenu().getItem(0));
        } else
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
    }

    @Override
    public void showBackButton(boolean b) {
        // Replaces the hamburger with an up arrow. The flag makes sure the toolbar click listener
        // is registered only once.
        if (b) {
            drawerToggle.setDrawerIndicatorEnabled(false);

            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (!mToolBarNavigationListenerIsRegistered) {
                drawerToggle.setToolbarNavigationClickListener(this::onNavigationBackClick);

                mToolBarNavigationListenerIsRegistered = true;
            }
        } else {
            //Remove back button
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            drawerToggle.setDrawerIndicatorEnabled(true);

            // Removes the listener and clears the flag, so the next call that shows the back
            // button registers it again.
            drawerToggle.setToolbarNavigationClickListener(null);
            mToolBarNavigationListenerIsRegistered = false;
        }
    }

    private void onNavigationBackClick(View v) {
        onBackPressed();
    }


    @Override
    public void onBackPressed() {

        // Order of handling: close an open drawer, then pop fragments, then the two-press exit.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            closeDrawer();
        else {
            // A second press within 2 s opens WelcomeActivity with CLEAR_TOP and EXIT set, then
            // finishes. The checks below still run.
            if (isAppReadyToFinish) {
                Intent mIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mIntent.putExtra("EXIT", true);
                startActivity(mIntent);
                finish();
            }
            // After the pop, the back button is hidden once the stack is empty.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
                try {
                    super.onBackPressed();
                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    showBackButton(false);
            } else {
                // The first press shows the toast and arms the flag. resetBackExit disarms it 2000
                // ms later.
                if (!isAppReadyToFinish)
                    AppUtils.showToast(this, R.string.again_to_exit, 1500);

                isAppReadyToFinish = true;
                // Reset after 2 seconds
                new Handler().postDelayed(this::resetBackExit, 2000);
            }
        }
    }

    private void resetBackExit() {
        isAppReadyToFinish = false;
    }

    @Override
    public void performNavigationClick(int level, boolean isWithAnimatedSplashScreen) {
        //Check selected menu item.
        switch (level) {
            // Each index is later used with getItem(navItemIndex), so the indices must match the
            // menu order. An unknown id keeps the previous index and tag.
            case R.id.nav_restaurant:
                navItemIndex = 0;
                CURRENT_TAG = "Restaurants";
                break;
            case R.id.nav_feed:
                navItemIndex = 1;
                CURRENT_TAG = "feed";
                break;
            case R.id.nav_order:
                navItemIndex = 2;
                CURRENT_TAG = "orders";
                break;
            case R.id.nav_points:
                navItemIndex = 3;
                CURRENT_TAG = "points";
                break;
            case R.id.nav_notification:
                navItemIndex = 4;
                CURRENT_TAG = "notification";
                break;
            case R.id.nav_settings:
                navItemIndex = 5;
                CURRENT_TAG = "settings";
                break;
            case R.id.nav_about_us:
                CURRENT_TAG = "about";
                navItemIndex = 6;
                break;
            case R.id.nav_privacy_policy:
                CURRENT_TAG = "privacy";
                navItemIndex = 7;
                break;
            case R.id.nav_logout:
                navItemIndex = 8;
                CURRENT_TAG = "logout";
                break;
            default:
                break;
        }
        if (isWithAnimatedSplashScreen)
            drawerAnimationSkipped = true;

        // If the item at that index is hidden, settings is checked instead.
        if (navigationView.getMenu().getItem(navItemIndex).isVisible())
            navigationView.getMenu().getItem(navItemIndex).setChecked(true);
        else
            navigationView.setCheckedItem(R.id.nav_settings);

        // Each navigation starts from an empty back stack before its screen is loaded.
        clearBackStack(getSupportFragmentManager());
        if (AppUtils.isMenutiumFlavor())
            loadHomeFragment();
        else
            checkActivityFieldsPermission(navigationView);
    }
}
