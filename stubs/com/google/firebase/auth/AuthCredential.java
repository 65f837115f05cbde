// Stand-in for Firebase Authentication (not Google's code).
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class AuthCredential {
    private final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }

    @NonNull
    public String getProvider() {
        return provider;
    }
}
