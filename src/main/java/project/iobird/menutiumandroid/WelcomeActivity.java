/*
 * A welcome screen that, while no user is signed in, cross-fades three background images with a
 * zoom animation every four seconds and checks connectivity every second to show or hide a
 * no-internet snackbar. An auth-state listener, added in onStart and removed in onStop, reads any
 * dynamic link from the launch intent and routes to DrawerActivity, or signs in anonymously when
 * there is no user. The slideshow is a chain of AsyncTasks: each task, once done, advances
 * slideIndex, swaps which of the two stacked image views is visible, and starts the next task. The
 * lifecycle methods and the buttons cancel the current task to halt the chain. onCreate must run
 * first, because it sets auth, the listener, the handlers and the drawable list that the later
 * callbacks read.
 */
package project.iobird.menutiumandroid;

import app.screens.LoginFragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import project.iobird.menutium.R;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by the first back press when the back stack is empty and cleared 2 s later; a second
     * press inside that window finishes the activity.
     */
    public boolean exitPending = false;
    /**
     * Starts at -1 so the first increment shows index 0; onPostExecute sets it back to -1 after
     * showing the last index, so the slides loop.
     */
    public short slideIndex = -1;
    /**
     * Only the most recent task is held, and only its onPostExecute starts the next one, so this
     * is the handle the lifecycle methods cancel.
     */
    public BackgroundSlideshowTask slideshowTask;
    /**
     * Two stacked views are cross-faded by toggling alpha between 0 and 1; the one at alpha 1 is
     * the one showing.
     */
    public ImageView firstBackground;
    public ImageView secondBackground;
    /**
     * One animation instance is reused on whichever view becomes visible.
     */
    public Animation zoomAnimation;
    /**
     * Slide order; onCreate loads these into slideDrawables in the same order, and slideIndex
     * indexes that list.
     */
    public final int[] slideImageIds = {R.drawable.img_2, R.drawable.img_3, R.drawable.img_4};
    public FirebaseAuth auth;
    public Handler uiHandler;
    public List<Drawable> slideDrawables;
    public FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Volatile because the polling runnable reads it; onStop sets it true to end the polling, and
     * onCreate and onResume set it false again.
     */
    public volatile boolean stopped;
    public Handler connectionHandler;
    public Snackbar noInternetSnackbar;
    public static int launchCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch carrying the EXIT extra only closes the screen, so it returns before any
        // layout, polling or listener is set up.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        setContentView(R.layout.welcome_layout);

        // The logo is shown only for the menutium flavor; otherwise its view is removed from the
        // layout.
        if (!AppUtils.isMenutiumFlavor()) {
            findViewById(R.id.main_logo).setVisibility(View.GONE);
        } else {
            try {
                ImageView menutium = findViewById(R.id.main_logo);
                menutium.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.main_screen_logo));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        auth = FirebaseAuth.getInstance();

        // Indefinite length keeps the snackbar up until the polling runnable dismisses it.
        noInternetSnackbar = Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.err_no_internet), Snackbar.LENGTH_INDEFINITE);
        stopped = false;

        internetConnectionListener();

        // The listener must exist before onStart, which runs after onCreate, registers it.
        initAuthListener();

        firstBackground = findViewById(R.id.welcome_background_1);
        secondBackground = findViewById(R.id.welcome_background_2);

        try {
            // The first view starts on img_4, the last slide, so the first slideshow step to index
            // 0 (img_2) moves on to a different image.
            firstBackground.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_4));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom);

        findViewById(R.id.discover_app_button).setOnClickListener(this);
        findViewById(R.id.auth_button).setOnClickListener(this);

        uiHandler = new Handler();
        slideDrawables = new ArrayList<>();

        // Drawables are loaded once here, so each slide change only swaps a reference.
        for (int imageId : slideImageIds) {
            slideDrawables.add(ContextCompat.getDrawable(this, imageId));
        }

        firstBackground.startAnimation(zoomAnimation);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.checkPlayServices(this);

        // Polling and the slideshow restart only for a signed-out user; a signed-in user is routed
        // away by the auth listener instead.
        if (!FirebaseAuthHelper.isUserSignedIn()) {
            stopped = false;
            internetConnectionListener();

            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            } else {
                try {
                    // Any earlier task is cancelled before a new one starts; two live chains would
                    // each advance slideIndex and double the slide rate.
                    AppUtils.cancelAsyncTask(slideshowTask);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                startSlideshow();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The slideshow is halted while the screen is not in the foreground.
            AppUtils.cancelAsyncTask(slideshowTask);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The polling runnable checks this in its finally block, so it runs at most once more and
        // then stops rescheduling.
        stopped = true;
        if (auth != null && authStateListener != null) {
            auth.removeAuthStateListener(authStateListener);
        }
        try {
            AppUtils.cancelAsyncTask(slideshowTask);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (auth != null) {
            try {
                // Firebase calls an AuthStateListener as soon as it is registered, so every start
                // triggers a routing decision in handleAuthState.
                auth.addAuthStateListener(authStateListener);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final void initAuthListener() {
        authStateListener = firebaseAuth -> handleAuthState(firebaseAuth);
    }

    private void handleAuthState(FirebaseAuth firebaseAuth) {
        // The user is captured once, before the asynchronous link lookup, and the success callback
        // decides with this value.
        final FirebaseUser user = firebaseAuth.getCurrentUser();
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        if (deepLink != null) {
                            String dl = deepLink.toString();

                            AppUtils.isMenutiumFlavor();

                            Intent intent = new Intent(WelcomeActivity.this, DrawerActivity.class);

                            intent.putExtra("DEEP_LINKING", deepLink.toString());

                            // The product template's two placeholders become capture groups, so
                            // group 1 is the store id and group 2 the product id. For a template
                            // of the form …/%1$s/…/%2$s, a link with s1 and p9 in those places
                            // yields store_id s1 and product_id p9.
                            Matcher matcher = Pattern.compile(
                                    getString(
                                            R.string.dynamic_link_products
                                    )
                                            .replace("%1$s", "(.*)").replace("%2$s", "(.*)")
                            )
                                    .matcher(dl);

                            // A link opened with no user only signs in anonymously here: the
                            // sign-in runs this listener again, which then starts the drawer once.
                            if (user == null) {
                                FirebaseAuthHelper.anonymousAuthentication(WelcomeActivity.this);
                                return;
                            }

                            // The product pattern is tried first; the restaurant pattern, with a
                            // single placeholder, is tried only when it fails. If neither matches,
                            // nothing is started.
                            if (matcher.matches()) {
                                intent.putExtra("store_id", matcher.group(1));
                                intent.putExtra("product_id", matcher.group(2));

                                startActivity(intent);
                            } else {
                                matcher = Pattern.compile(
                                        getString(
                                                R.string.dynamic_link_restaurants
                                        )
                                                .replace("%1$s", "(.*)")
                                ).matcher(dl);
                                if (matcher.matches()) {
                                    intent.putExtra("store_id", matcher.group(1));

                                    startActivity(intent);
                                }
                            }
                        } else {
                            // With no link, only a signed-in, non-anonymous user is sent on. An
                            // anonymous user stays on this screen. A null user triggers anonymous
                            // sign-in, and the listener's next call lands in the anonymous case,
                            // so the screen stays.
                            if (!(user == null || user.isAnonymous())) {
                                // Launch extras are forwarded only when present; openDrawer copies
                                // them into the new intent.
                                if (getIntent() != null && getIntent().getExtras() != null) {
                                    openDrawer();
                                } else {
                                    AppUtils.isMenutiumFlavor();
                                    startActivity(new Intent(WelcomeActivity.this, DrawerActivity.class));
                                }
                            } else if (user == null) {
                                FirebaseAuthHelper.anonymousAuthentication(WelcomeActivity.this);
                            }
                        }
                    }

                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed link lookup is only recorded; no navigation happens.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                });
    }

    /**
     * Opens the drawer screen, forwarding any extras this activity was started with.
     */
    public final void openDrawer() {
        try {
            AppUtils.isMenutiumFlavor();

            Intent intent = new Intent(WelcomeActivity.this, DrawerActivity.class);

            // The launch extras are copied wholesale, so DrawerActivity receives every key this
            // activity was started with.
            if (getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                intent.putExtras(extras);
            }

            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public final void startSlideshow() {
        // An AsyncTask can run only once, so every step of the slideshow needs a new instance.
        slideshowTask = new BackgroundSlideshowTask(this);
        slideshowTask.execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return true;
    }

    @Override
    public void onBackPressed() {
        // A non-empty back stack means the login fragment is showing. Popping it returns to the
        // welcome view, and the slideshow, cancelled when the auth button was pressed, is
        // restarted.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();

            super.onBackPressed();

            try {
                AppUtils.cancelAsyncTask(slideshowTask);
                startSlideshow();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (exitPending) {
            AppUtils.cancelAsyncTask(slideshowTask);
            finish();
        } else {
            // The toast lasts 1500 ms, while exitPending is cleared after 2000 ms.
            AppUtils.showToast(this, R.string.again_to_exit, 1500);

            exitPending = true;
            new Handler().postDelayed(() -> resetExitPending(), 2000);
        }
    }

    private void resetExitPending() {
        exitPending = false;
    }

    private void showLoginFragment() {
        // The stack is emptied first so repeated taps leave a single login entry; addToBackStack
        // then lets back return to the welcome view.
        clearBackStack(getSupportFragmentManager());

        LoginFragment fragment = LoginFragment.newInstance((short) 1);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_appear,
                    R.anim.slide_in_disappear,
                    R.anim.slide_away_appear,
                    R.anim.slide_away_disappear
            )
                    .replace(R.id.welcome_container, fragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            // Reached only if newInstance returns null; a toast is shown instead of a screen
            // change.
            AppUtils.showToast(this, R.string.login_button, 1000);
        }
    }

    public final void showLoginFragmentDelayed() {
        // Posting defers the fragment transaction until after the current click callback returns
        // on the main thread.
        Runnable uiRunnable = () -> showLoginFragment();
        uiHandler.post(uiRunnable);
    }

    /**
     * Pop any entry currently in the backstack.
     *
     * @param fragmentManager the Fragment Manager instance.
     */
    public static void clearBackStack(FragmentManager fragmentManager) {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Popping inclusively from the first entry's id removes that entry and everything
            // above it, leaving the stack empty.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.auth_button:
                // The slideshow stops while the login fragment covers the screen; onBackPressed
                // restarts it.
                AppUtils.cancelAsyncTask(slideshowTask);
                showLoginFragmentDelayed();

                break;
            case R.id.discover_app_button:
                AppUtils.cancelAsyncTask(slideshowTask);

                AppUtils.isMenutiumFlavor();
                Intent intent = new Intent(this, DrawerActivity.class);
                startActivity(intent);

                // The activity finishes after starting the drawer, so back from the drawer does
                // not return here.
                finish();

                break;
        }
    }

    /**
     * Checks connectivity every second and shows or hides the no-internet snackbar until stopped.
     */
    public final void internetConnectionListener() {
        connectionHandler = new Handler();
        Runnable connectionRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The connection counts as up only when both checks pass; otherwise the
                    // snackbar is shown if not already visible.
                    if (FirebaseAuthHelper.isDataConnected(WelcomeActivity.this) && FirebaseAuthHelper.isInternetAvailable) {
                        if (noInternetSnackbar.isShown()) {
                            noInternetSnackbar.dismiss();
                        }
                    } else if (!noInternetSnackbar.isShown()) {
                        noInternetSnackbar.show();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    // Rescheduling sits in finally so a thrown exception does not end the polling;
                    // only stopped does.
                    if (!stopped) {
                        connectionHandler.postDelayed(this, 1000);
                    }
                }
            }
        };
        // The first check runs one second after this call, not immediately.
        connectionHandler.postDelayed(connectionRunnable, 1000);
    }

    /**
     * Waits a few seconds, then cross-fades to the next background image and schedules itself again.
     */
    @SuppressLint("StaticFieldLeak")
    public class BackgroundSlideshowTask extends AsyncTask<Void, Void, Void> {

        public BackgroundSlideshowTask(WelcomeActivity welcomeActivity) {
            WeakReference<WelcomeActivity> activity = new WeakReference<>(welcomeActivity);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The four-second pause runs off the main thread; an interruption is only
                // recorded, and the task returns early.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                // Trace from -1: index 0 goes to the second view (img_2), 1 to the first (img_3),
                // 2 to the second (img_4) and resets to -1, then 0 goes to the first view again.
                // The two views alternate on every step.
                slideIndex++;

                if (firstBackground.getAlpha() == 1) {
                    firstBackground.setAlpha(0f);
                    secondBackground.setImageDrawable(slideDrawables.get(slideIndex));
                    secondBackground.setAlpha(1f);

                    secondBackground.startAnimation(zoomAnimation);
                } else {
                    secondBackground.setAlpha(0f);
                    firstBackground.setImageDrawable(slideDrawables.get(slideIndex));
                    firstBackground.setAlpha(1f);

                    firstBackground.startAnimation(zoomAnimation);
                }

                if (slideIndex == slideDrawables.size() - 1) {
                    slideIndex = -1;
                }

                // Each finished task starts the next, giving one image change every four seconds
                // until a task is cancelled.
                startSlideshow();
            } catch (Exception e) {
                // An exception here skips startSlideshow, so the chain stops until something else
                // starts a new task.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
