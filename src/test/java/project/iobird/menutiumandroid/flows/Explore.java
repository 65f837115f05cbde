package project.iobird.menutiumandroid.flows;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Explore {
    @Before
    public void setUp() throws Exception {
        AppRun.freshStart();
    }

    static void shot(AppRun run, String name) throws Exception {
        java.lang.reflect.Method m = Class.forName("project.iobird.menutiumandroid.StartApp").getDeclaredMethod("saveScreenshot", android.app.Activity.class, File.class);
        m.setAccessible(true);
        m.invoke(null, run.activity(), new File("target/" + name + ".png"));
        System.out.println("AT " + name + ": " + run.activity().getClass().getSimpleName());
    }

    static void clickRow(AppRun run, int recyclerId, int position) throws Exception {
        RecyclerView list = run.view(recyclerId);
        list.getChildAt(position).performClick();
        run.settle(1500);
    }

    static void clickText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            android.widget.TextView t = row.findViewById(R.id.text_geo_zone_name);
            if (t != null && text.contentEquals(t.getText())) { row.performClick(); return; }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void walk() throws Exception {
        AppRun run = AppRun.launcher().settle(8000);
        shot(run, "w1");
        RecyclerView countries = (RecyclerView) ((ViewGroup) run.activity().findViewById(R.id.container)).getChildAt(0);
        countries.getChildAt(0).performClick();
        run.settle(2000);
        shot(run, "w2");
        run.view(R.id.text_level_one_zone).performClick();
        run.settle(2000);
        shot(run, "w3");
        countryselection.RegionSelectionDialog d = (countryselection.RegionSelectionDialog) ((androidx.fragment.app.FragmentActivity) run.activity()).getSupportFragmentManager().findFragmentByTag("REGION_SELECTION");
        System.out.println("DIALOG " + d + " items=" + (d == null ? -1 : d.recyclerView.getAdapter().getItemCount()) + " children=" + (d == null ? -1 : d.recyclerView.getChildCount()));
        clickText(d.recyclerView, "Tunis");
        run.settle(1500);
        shot(run, "w4");
        run.view(R.id.text_level_two_zone).performClick();
        run.settle(2000);
        d = (countryselection.RegionSelectionDialog) ((androidx.fragment.app.FragmentActivity) run.activity()).getSupportFragmentManager().findFragmentByTag("REGION_SELECTION");
        for (int i = 0; i < d.recyclerView.getChildCount(); i++) System.out.println("ZONE " + ((android.widget.TextView) d.recyclerView.getChildAt(i).findViewById(R.id.text_geo_zone_name)).getText());
        clickText(d.recyclerView, "Les Berges du Lac");
        run.settle(1500);
        shot(run, "w5");
        run.view(R.id.text_region_confirm).performClick();
        run.settle(4000);
        shot(run, "w6");
        run.view(R.id.discover_app_button).performClick();
        run.settle(6000);
        shot(run, "w7");
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) run.activity()).getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
    }
}
