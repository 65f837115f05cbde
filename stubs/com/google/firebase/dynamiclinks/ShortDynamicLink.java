// Stand-in for Firebase Dynamic Links (not Google's code).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import androidx.annotation.Nullable;

public class ShortDynamicLink {
    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    @Nullable
    public Uri getShortLink() {
        return shortLink;
    }
}
