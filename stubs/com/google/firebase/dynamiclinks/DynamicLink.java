/*
 * Stand-in for com.google.firebase.dynamiclinks.DynamicLink and its builders: the long link is
 * the domain with the deep link and each given parameter in its query.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private final Uri.Builder link = new Uri.Builder().scheme("https").path("/");
        private Uri longLink;

        public Builder setLink(Uri deepLink) {
            link.appendQueryParameter("link", deepLink.toString());
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            link.authority(domain);
            return this;
        }

        /**
         * Only amv is added; the real builder also puts the Android package name in the link, as
         * apn.
         */
        public Builder setAndroidParameters(AndroidParameters parameters) {
            if (parameters.minimumVersion > 0) link.appendQueryParameter("amv", String.valueOf(parameters.minimumVersion));
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            link.appendQueryParameter("ibi", parameters.bundleId);
            if (parameters.appStoreId != null) link.appendQueryParameter("isi", parameters.appStoreId);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            if (parameters.title != null) link.appendQueryParameter("st", parameters.title);
            if (parameters.description != null) link.appendQueryParameter("sd", parameters.description);
            if (parameters.imageUrl != null) link.appendQueryParameter("si", parameters.imageUrl.toString());
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            return new DynamicLink(link.build());
        }

        /** A short link on the long link's domain, named by a hash of the long link. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // The short link is made locally from a hash, with no call to the Dynamic Links
            // service, so this task always succeeds, unlike the real one.
            Uri full = longLink != null ? longLink : link.build();
            String name = Integer.toString(full.toString().hashCode() & 0x7fffffff, 36);
            return Tasks.forResult(new ShortDynamicLink(new Uri.Builder().scheme(full.getScheme())
                    .authority(full.getAuthority()).path(name).build()));
        }
    }

    public static class AndroidParameters {
        final int minimumVersion;

        AndroidParameters(int minimumVersion) {
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private int minimumVersion;

            public Builder setMinimumVersion(int version) {
                minimumVersion = version;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(minimumVersion);
            }
        }
    }

    public static class IosParameters {
        final String bundleId;
        final String appStoreId;

        IosParameters(String bundleId, String appStoreId) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
        }

        public static class Builder {
            private final String bundleId;
            private String appStoreId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String id) {
                appStoreId = id;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId);
            }
        }
    }

    public static class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String value) {
                title = value;
                return this;
            }

            public Builder setDescription(String value) {
                description = value;
                return this;
            }

            public Builder setImageUrl(Uri value) {
                imageUrl = value;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
