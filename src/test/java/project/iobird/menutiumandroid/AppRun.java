package project.iobird.menutiumandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ServerAccess;
import com.google.firebase.stub.Mapper;
import com.google.firebase.stub.Stub;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.auth.AppState;
import app.auth.AppUtils;
import app.data.Region;
import backend.BackendServer;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Country;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would under Robolectric: starts the activities it asks for and lets the
 * main looper (and the stand-ins' background work) run.
 */
public final class AppRun {
    public ActivityController<? extends Activity> shown;
    /** Every activity started so far, in order. */
    public final java.util.List<Class<?>> history = new java.util.ArrayList<>();
    /** The services started so far. */
    public final java.util.List<android.app.Service> services = new java.util.ArrayList<>();
    /** Intents for other apps (mail, browser, settings...), in order. */
    public final java.util.List<Intent> otherApps = new java.util.ArrayList<>();

    /** Fresh stand-in data (the sample file unless a test set another), app state and backend. */
    public static void freshStart() throws Exception {
        if (System.getProperty(Stub.DATA_PROPERTY) == null) System.setProperty(Stub.DATA_PROPERTY, "stubs/sample-data.json");
        endEarlierBackgroundWork();
        Stub.reset();
        BackendServer.start();
        Constants.country = null;
        Constants.dbUrl = null;
        Constants.levelOneZone = null;
        Constants.levelTwoZone = null;
        Constants.notificationBundle = null;
        Constants.customPricesFormatter = null;
        BasicActivity.currentUserProfile = null;
        BasicActivity.usersFavouriteStoresMap.clear();
        AppState.selectedStore = null;
        AppState.cart = null;
        AppState.userDeliveryZoneId = null;
        app.screens.StoreMenuFragment.menuListener = null;
        AppUtils.eventExist = false;
        AppUtils.eventsList = null;
    }

    /**
     * Lets the work that an earlier start queued on AsyncTask's serial executor finish (at most
     * 20 s of real time), then drops the results it posted to the main thread, as if that app had
     * ended. Otherwise the welcome slideshow's 4 s task, whose result queues the next one, goes on
     * into later tests and holds the executor that the app's other tasks wait behind.
     */
    private static void endEarlierBackgroundWork() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, java.util.concurrent.TimeUnit.SECONDS);
        android.os.Handler results = org.robolectric.util.ReflectionHelpers.getStaticField(android.os.AsyncTask.class, "sHandler");
        if (results != null) results.removeCallbacksAndMessages(null);
    }

    public static final String GLOBAL_DB = "https://global.menutium.example";
    public static final String TN_DB = "https://tn.menutium.example";

    /** Saves the country and zones as the location screens do (Gson JSON in the preferences). */
    public static void saveRegion(String countryId, String levelOne, String levelTwo) {
        Gson gson = new Gson();
        Context context = RuntimeEnvironment.getApplication();
        Country country = Mapper.fromPlain(ServerAccess.read(GLOBAL_DB, "countries/" + countryId), Country.class);
        Region one = Mapper.fromPlain(ServerAccess.read(GLOBAL_DB, "level_one_zones/" + levelOne), Region.class);
        Region two = Mapper.fromPlain(ServerAccess.read(GLOBAL_DB, "level_two_zones/" + levelTwo), Region.class);
        AppUtils.setPreference(context, "COUNTRY", gson.toJson(country));
        AppUtils.setPreference(context, "LEVEL_ONE_ZONE", gson.toJson(one));
        AppUtils.setPreference(context, "LEVEL_TWO_ZONE", gson.toJson(two));
    }

    /** The task's result, letting the main looper run until it is complete. */
    public static <T> T await(com.google.android.gms.tasks.Task<T> task) {
        for (int i = 0; i < 100 && !task.isComplete(); i++) shadowOf(Looper.getMainLooper()).idle();
        return task.getResult();
    }

    /** A returning user in Tunis / Les Berges du Lac who has seen what's new. */
    public static void freshStartSignedIn() throws Exception {
        freshStart();
        saveRegion("tn", "tunis", "lac");
        AppUtils.setBooleanPreference(RuntimeEnvironment.getApplication(), "WHATS_NEW", true);
        signIn();
    }

    /** Signs in with the sample account before the app starts, as a returning user. */
    public static void signIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("amira@example.com", "secret123");
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AppRun launcher() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(launch);
    }

    @SuppressWarnings("unchecked")
    public static AppRun launch(Intent intent) throws Exception {
        AppRun run = new AppRun();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        run.history.add(cls);
        run.shown = Robolectric.buildActivity(cls, intent).setup();
        return run;
    }

    /** Lets the app run for ms, starting the activities it asks for. */
    @SuppressWarnings("unchecked")
    public AppRun settle(long ms) throws Exception {
        for (long waited = 0; waited < ms; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) startService(service);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                otherApps.add(next);
            } else if (next != null && singleTopOnTop(next)) {
                shown.newIntent(next);
            } else if (next != null && next.getComponent() != null && Activity.class.isAssignableFrom(Class.forName(next.getComponent().getClassName()))) {
                if (shown.get().isFinishing()) shown.pause().stop().destroy();
                else shown.pause().stop();
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                history.add(cls);
                shown = Robolectric.buildActivity(cls, next).setup();
            }
        }
        return this;
    }

    /** Starts the app's service as Android would. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
    }

    /**
     * Lets the app run until the condition holds, at most ms of real time: the app's work on real
     * threads (AsyncTask sleeps, network) takes real time, which the looper's clock does not show.
     */
    public AppRun settleUntil(java.util.function.BooleanSupplier condition, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            settle(200);
            Thread.sleep(50);
        }
        return this;
    }

    /** As Android does, a single-top activity already on top gets the intent instead of a new copy. */
    private boolean singleTopOnTop(Intent next) throws Exception {
        if (!next.getComponent().getClassName().equals(shown.get().getClass().getName()) || shown.get().isFinishing()) return false;
        android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.getComponent(), 0);
        return (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
    }

    public Activity activity() {
        return shown.get();
    }

    /** The visible fragment of that class (child fragments included), or null. */
    public <T extends Fragment> T fragment(Class<T> cls) {
        return find(((FragmentActivity) activity()).getSupportFragmentManager(), cls);
    }

    private static <T extends Fragment> T find(androidx.fragment.app.FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.isVisible() && f.getUserVisibleHint()) return cls.cast(f);
            if (f.isAdded()) {
                T child = find(f.getChildFragmentManager(), cls);
                if (child != null) return child;
            }
        }
        return null;
    }

    public <T extends View> T view(int id) {
        return activity().findViewById(id);
    }

    /** Taps the view and lets the app react. */
    public AppRun click(int id) throws Exception {
        View v = view(id);
        if (v == null) throw new AssertionError("no view " + activity().getResources().getResourceEntryName(id) + " on " + activity());
        v.performClick();
        return settle(1000);
    }
}
