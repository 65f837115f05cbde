// Stand-in for Firebase Dynamic Links (not Google's code): the "short" link is the domain prefix
// with the deep link as its "link" parameter.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.stub.Stub;

public class DynamicLink {
    public static class Builder {
        private Uri link;
        private String domainUriPrefix;

        @NonNull public Builder setLink(@NonNull Uri link) { this.link = link; return this; }
        @NonNull public Builder setDomainUriPrefix(@NonNull String prefix) { this.domainUriPrefix = prefix; return this; }
        /**
         * These three setters, and every setter of the parameter builders below, ignore their
         * argument, so the built link carries no Android, iOS or social preview details as a
         * Firebase link would.
         */
        @NonNull public Builder setAndroidParameters(@NonNull AndroidParameters p) { return this; }
        @NonNull public Builder setIosParameters(@NonNull IosParameters p) { return this; }
        @NonNull public Builder setSocialMetaTagParameters(@NonNull SocialMetaTagParameters p) { return this; }

        @NonNull
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (link == null || domainUriPrefix == null) {
                return Stub.failure(new IllegalArgumentException("A link and a domain prefix are required"));
            }
            return Stub.result(new ShortDynamicLink(Uri.parse(domainUriPrefix).buildUpon()
                    .appendQueryParameter("link", link.toString()).build()));
        }
    }

    public static class AndroidParameters {
        public static class Builder {
            @NonNull public Builder setMinimumVersion(int version) { return this; }
            @NonNull public AndroidParameters build() { return new AndroidParameters(); }
        }
    }

    public static class IosParameters {
        public static class Builder {
            public Builder(@NonNull String bundleId) {}
            @NonNull public Builder setAppStoreId(@NonNull String id) { return this; }
            @NonNull public Builder setMinimumVersion(@NonNull String version) { return this; }
            @NonNull public IosParameters build() { return new IosParameters(); }
        }
    }

    public static class SocialMetaTagParameters {
        public static class Builder {
            @NonNull public Builder setImageUrl(@NonNull Uri url) { return this; }
            @NonNull public Builder setTitle(@NonNull String title) { return this; }
            @NonNull public Builder setDescription(@NonNull String description) { return this; }
            @NonNull public SocialMetaTagParameters build() { return new SocialMetaTagParameters(); }
        }
    }
}
