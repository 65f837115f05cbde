// Stand-in for Google Play services (needs the Google Play services app, not on this host; not Google's code): Google sign-in, a sign-in service that is not here.
package com.google.android.gms.auth.api.signin;

import androidx.annotation.NonNull;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(@NonNull GoogleSignInOptions options) {}
        @NonNull public Builder requestIdToken(@NonNull String clientId) { return this; }
        @NonNull public Builder requestEmail() { return this; }
        @NonNull public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
