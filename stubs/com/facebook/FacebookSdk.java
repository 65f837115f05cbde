// Stand-in for the Facebook SDK, a sign-in service that is not here (own code, not Facebook's): the application context, set at application start by FacebookInitProvider as the real SDK does.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
