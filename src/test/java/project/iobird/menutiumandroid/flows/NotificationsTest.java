/*
 * Checks how the app handles push messages and the about page. A data message is handed straight
 * to MyFcmListenerService, and the posted notification is read back from Robolectric's
 * notification-manager shadow. Its tap is a broadcast to OnClickBroadcastReceiver, which the test
 * invokes by hand to see which activity it starts. A new messaging token must reach the global
 * database under the user's id, and the about item must load its page in the web view.
 */
package project.iobird.menutiumandroid.flows;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.database.ServerAccess;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth.AppUtils;
import app.screens.FeedContainerFragment;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.SplashActivity;
import project.iobird.menutiumandroid.controls.OnClickBroadcastReceiver;
import project.iobird.menutiumandroid.services.MyFcmListenerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static project.iobird.menutiumandroid.AppRun.GLOBAL_DB;

/** Notifications, their taps, and the in-app web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsTest {
    @Before
    public void setUp() throws Exception {
        AppRun.freshStartSignedIn();
    }

    /**
     * Lists every notification posted so far, as recorded by the shadow of the system notification
     * manager.
     */
    private static List<Notification> shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void orderStatusMessageShowsANoticeThatOpensTheOrder() throws Exception {
        // A title of validated with a store name in body becomes an accepted-order title and a
        // sentence built from that name.
        Map<String, String> data = new HashMap<>();
        data.put("title", "validated");
        data.put("body", "Pizzeria Carthage");
        data.put("order_id", "o1");
        // setupService creates the service and runs its create callback before any message is
        // delivered.
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage(data, null, null));

        Notification notice = shown().get(0);
        assertEquals("Order accepted", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pizzeria Carthage accepted your order", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.PRIORITY_HIGH, notice.priority);
        PendingIntent tap = notice.contentIntent;
        // The tap sends a broadcast to the receiver instead of starting an activity directly; the
        // receiver then picks what opens.
        assertTrue(shadowOf(tap).isBroadcast());
        Intent tapped = shadowOf(tap).getSavedIntent();
        assertEquals(OnClickBroadcastReceiver.class.getName(), tapped.getComponent().getClassName());

        // A cold start opens the app from the splash screen on the order.
        new OnClickBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), tapped);
        // Takes the intent the receiver started from the application's queue of started
        // activities.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("o1", open.getStringExtra("order_id"));
        assertEquals(FeedContainerFragment.class.getName(), open.getStringExtra("FRAGMENT_LAUNCHED"));
    }

    @Test
    public void newTokenIsStoredForTheUser() {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onNewToken("token-123");
        // Idling the main looper runs the work the service posted, so the database write is done
        // before the read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The token is kept under the user's uid, in a field named android.
        assertEquals("token-123", ((Map<?, ?>) ServerAccess.read(GLOBAL_DB, "notification_tokens/user-amira")).get("android"));
    }

    @Test
    public void aboutPageLoadsItsAddress() throws Exception {
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(3000);
        ((DrawerActivity) run.activity()).performNavigationClick(R.id.nav_about_us, false);
        run.settle(2000);
        WebView web = run.view(R.id.about_web_view);
        // The shadow records the last URL passed to the web view for loading.
        assertEquals("https://www.company.example/about", shadowOf(web).getLastLoadedUrl());
    }
}
