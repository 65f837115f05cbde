package project.iobird.menutiumandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README start: the host's part only. Loads the stand-in data (-Dfirebase.stub.data, default
 * stubs/sample-data.json), starts the backend stand-in, launches the manifest's launcher activity
 * under Robolectric, starts each activity the app asks for (as Android would), lets the main
 * looper run until the app settles, prints the activity and fragments shown and saves a PNG of
 * the window (target/start.png, or -Dstart.png=FILE). Not part of the test run (run with
 * -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.freshStart();
        AppRun run = AppRun.launcher().settle(Long.getLong("start.settleMs", 15000));
        Activity activity = run.activity();
        System.out.println("Activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("Fragment: " + f.getClass().getName() + (f.isVisible() ? "" : " (hidden)"));
            }
        }
        saveScreenshot(activity, new File(System.getProperty("start.png", "target/start.png")));
    }

    static void saveScreenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
