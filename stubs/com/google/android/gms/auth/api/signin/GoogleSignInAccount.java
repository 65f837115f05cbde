// Stand-in for Google Play services (needs the Google Play services app, not on this host; not Google's code): Google sign-in, a sign-in service that is not here.
package com.google.android.gms.auth.api.signin;

import androidx.annotation.Nullable;

public class GoogleSignInAccount {
    private GoogleSignInAccount() {}

    @Nullable
    public String getIdToken() {
        return null;
    }
}
