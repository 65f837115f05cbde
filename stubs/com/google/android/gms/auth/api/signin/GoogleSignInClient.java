// Stand-in for Google Play services (needs the Google Play services app, not on this host; not Google's code): Google sign-in, a sign-in service that is not here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** The sign-in screen's intent; no app answers it here, so the sign-in ends in failure. */
    @NonNull
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    @NonNull public Task<Void> signOut() { return Tasks.forResult(null); }
    @NonNull public Task<Void> revokeAccess() { return Tasks.forResult(null); }
}
