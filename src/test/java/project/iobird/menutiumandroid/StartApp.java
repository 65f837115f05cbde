package project.iobird.menutiumandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.stub.Stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README start: the host's part only. Launches the manifest's launcher activity under
 * Robolectric, starts each activity the app asks for (as Android would), lets the main looper run
 * until the app settles, prints the activity and fragments shown and saves a PNG of the window
 * (target/start.png, or -Dstart.png=FILE). The Firebase stand-in loads -Dfirebase.stub.data (default
 * stubs/sample-data.json) and the backend stand-in server is started. Not part of the test run
 * (run with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty(Stub.DATA_PROPERTY) == null) System.setProperty(Stub.DATA_PROPERTY, "stubs/sample-data.json");
        Stub.reset();
        BackendServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> shown = launch(launch);
        long settleMs = Long.getLong("start.settleMs", 15000);
        for (long waited = 0; waited < settleMs; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                if (shown.get().isFinishing()) shown.pause().stop().destroy();
                else shown.pause().stop();
                shown = launch(next);
            }
        }
        Activity activity = shown.get();
        System.out.println("Activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("Fragment: " + f.getClass().getName() + (f.isVisible() ? "" : " (hidden)"));
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Starting " + cls.getName());
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
