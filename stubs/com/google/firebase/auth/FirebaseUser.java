// Stand-in for Firebase Authentication (not Google's code): a signed-in account.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.stub.Stub;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth auth;
    private final String uid;
    private final boolean anonymous;
    private final String providerId;
    String email, password, displayName, phoneNumber;
    Uri photoUrl;
    /** When the user last proved who they are (elapsed realtime, ms). */
    long lastSignIn = android.os.SystemClock.elapsedRealtime();
    /** As Firebase, a password change needs a sign-in within the last five minutes. */
    private static final long RECENT_LOGIN_MS = 5 * 60 * 1000;

    FirebaseUser(FirebaseAuth auth, String uid, boolean anonymous, String providerId) {
        this.auth = auth;
        this.uid = uid;
        this.anonymous = anonymous;
        this.providerId = providerId;
    }

    @NonNull @Override public String getUid() { return uid; }
    @Nullable @Override public String getEmail() { return email; }
    @Nullable @Override public String getDisplayName() { return displayName; }
    @Nullable @Override public String getPhoneNumber() { return phoneNumber; }
    @Nullable @Override public Uri getPhotoUrl() { return photoUrl; }
    @NonNull @Override public String getProviderId() { return "firebase"; }

    public boolean isAnonymous() {
        return anonymous;
    }

    /** The providers the account signed in with ("password" for email accounts). */
    @NonNull
    public List<? extends UserInfo> getProviderData() {
        FirebaseUser self = this;
        UserInfo provider = new UserInfo() {
            @NonNull @Override public String getUid() { return self.uid; }
            @Nullable @Override public String getEmail() { return self.email; }
            @Nullable @Override public String getDisplayName() { return self.displayName; }
            @Nullable @Override public String getPhoneNumber() { return self.phoneNumber; }
            @Nullable @Override public Uri getPhotoUrl() { return self.photoUrl; }
            @NonNull @Override public String getProviderId() { return self.providerId; }
        };
        return anonymous ? Collections.singletonList(this) : java.util.Arrays.asList(this, provider);
    }

    @NonNull
    public Task<Void> updatePassword(@NonNull String newPassword) {
        if (android.os.SystemClock.elapsedRealtime() - lastSignIn > RECENT_LOGIN_MS) {
            return Stub.failure(new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN", "This operation requires a recent sign-in."));
        }
        if (newPassword.length() < 6) {
            return Stub.failure(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more."));
        }
        password = newPassword;
        return Stub.result(null);
    }

    @NonNull
    public Task<Void> reauthenticate(@NonNull AuthCredential credential) {
        // Only an email credential whose email matches ignoring case and whose password equals the
        // stored one succeeds; any other credential type fails here with a wrong-password error,
        // while Firebase also reauthenticates with Google or phone credentials.
        if (credential instanceof EmailAuthCredential && email != null
                && ((EmailAuthCredential) credential).email.equalsIgnoreCase(email)
                && ((EmailAuthCredential) credential).password.equals(password)) {
            lastSignIn = android.os.SystemClock.elapsedRealtime();
            return Stub.result(null);
        }
        return Stub.failure(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."));
    }
}
