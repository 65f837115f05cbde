// Stand-in for Firebase Authentication (not Google's code).
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Firebase's interface also declares isEmailVerified, absent here.
 */
public interface UserInfo {
    @NonNull String getUid();
    @Nullable String getEmail();
    @Nullable String getDisplayName();
    @Nullable String getPhoneNumber();
    @Nullable Uri getPhotoUrl();
    @NonNull String getProviderId();
}
