package project.iobird.menutiumandroid.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.SplashActivity;

/**
 * Opens the app on what a tapped notification names (its extras: FRAGMENT_LAUNCHED, order_id,
 * discussion_id, redirection...). A running app gets them in Constants.notificationBundle and
 * goes straight to the drawer; otherwise the app starts from the splash screen with them.
 */
public class OnClickBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        Intent open;
        if (Constants.country != null) {
            Constants.notificationBundle = extras;
            open = new Intent(context, DrawerActivity.class);
        } else {
            open = new Intent(context, SplashActivity.class).putExtras(extras);
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(open);
    }
}
