// Stand-in for Firebase Authentication (not Google's code).
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    @NonNull
    public static AuthCredential getCredential(@NonNull String email, @NonNull String password) {
        return new EmailAuthCredential(email, password);
    }
}
