package com.vallania.sdk.video.exo;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer's MediaItem (g1): {@code b} is its local configuration, whose {@code a}
 * is the uri and {@code c} the DRM configuration (x0, none here).
 */
public final class g1 {
    /** Stand-in for MediaItem.LocalConfiguration. */
    public static final class LocalConfiguration {
        public final Uri a;
        public final x0 c;

        public LocalConfiguration(Uri uri, x0 drmConfiguration) {
            this.a = uri;
            this.c = drmConfiguration;
        }
    }

    public final LocalConfiguration b;

    public g1(LocalConfiguration localConfiguration) {
        this.b = localConfiguration;
    }
}
