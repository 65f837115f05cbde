package project.iobird.menutiumandroid.flows;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.auth.AppUtils;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AppRun;
import project.iobird.menutiumandroid.DrawerActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Explore {
    @Before
    public void setUp() throws Exception {
        AppRun.freshStart();
        AppRun.saveRegion("tn", "tunis", "lac");
        AppUtils.setBooleanPreference(RuntimeEnvironment.getApplication(), "WHATS_NEW", true);
        AppRun.signIn();
    }

    static void shot(AppRun run, String name) throws Exception {
        java.lang.reflect.Method m = Class.forName("project.iobird.menutiumandroid.StartApp").getDeclaredMethod("saveScreenshot", android.app.Activity.class, File.class);
        m.setAccessible(true);
        m.invoke(null, run.activity(), new File("target/" + name + ".png"));
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) run.activity()).getSupportFragmentManager().getFragments()) System.out.println("  FRAG " + f.getClass().getSimpleName() + " visible=" + f.isVisible());
        System.out.println("AT " + name + ": " + run.activity().getClass().getSimpleName() + " msg=" + ((android.widget.TextView) run.view(R.id.message_bar)).getText());
    }

    @Test
    public void walk() throws Exception {
        AppRun run = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).settle(4000);
        RecyclerView stores = run.view(R.id.listRestaurants);
        stores.getChildAt(0).findViewById(R.id.layout1).performClick();
        run.settle(4000);
        shot(run, "m1");
        app.screens.MenuFragment menu = run.fragment(app.screens.MenuFragment.class);
        RecyclerView grid = menu.getView().findViewById(R.id.menuRecyclerView);
        grid.getChildAt(0).performClick();
        run.settle(3000);
        shot(run, "m2");
        app.screens.MenuDetailsFragment details = run.fragment(app.screens.MenuDetailsFragment.class);
        android.widget.LinearLayout main = run.view(R.id.main_container);
        View large = main.findViewWithTag("e2");
        large.performClick();
        run.settle(1000);
        main.findViewWithTag("x1").performClick();
        run.settle(1000);
        System.out.println("BUTTON " + ((android.widget.TextView) run.view(R.id.meal_add_to_cart)).getText());
        run.click(R.id.meal_add_to_cart).settle(2000);
        shot(run, "m3");
        System.out.println("CART " + com.google.firebase.database.ServerAccess.read(AppRun.TN_DB, "users_carts"));
        run.click(R.id.menu_cart).settle(3000);
        shot(run, "m4");
        run.click(R.id.confirm_cart_btn).settle(3000);
        shot(run, "m5");
        run.click(R.id.button_spend_points_ignore).settle(3000);
        shot(run, "m6");
        run.click(R.id.icon_togo).settle(1000);
        run.click(R.id.order_confirm_button).settle(2000);
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + confirm + " " + (confirm == null ? "" : ((android.widget.TextView) confirm.findViewById(R.id.title)).getText()));
        confirm.findViewById(R.id.positive_message).performClick();
        run.settle(8000);
        shot(run, "m7");
        System.out.println("PENDING " + com.google.firebase.database.ServerAccess.read(AppRun.TN_DB, "pending_orders"));
        System.out.println("HISTORY " + com.google.firebase.database.ServerAccess.read(AppRun.TN_DB, "users_orders"));
        System.out.println("SERVICES " + run.services);
    }

    static void dump(View v, String indent) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println("V" + indent + v.getClass().getSimpleName() + " " + id + text + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)") + (v.getTag() != null ? " tag=" + v.getTag() : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
