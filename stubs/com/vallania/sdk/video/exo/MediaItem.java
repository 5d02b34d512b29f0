package com.vallania.sdk.video.exo;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer's MediaItem: its local configuration holds the uri and the DRM
 * configuration (none here).
 */
public final class MediaItem {
    /** Stand-in for MediaItem.LocalConfiguration. */
    public static final class LocalConfiguration {
        public final Uri uri;
        public final DrmConfiguration drmConfiguration;

        public LocalConfiguration(Uri uri, DrmConfiguration drmConfiguration) {
            this.uri = uri;
            this.drmConfiguration = drmConfiguration;
        }
    }

    /** Stand-in for MediaItem.DrmConfiguration; local files carry none. */
    public static final class DrmConfiguration {
    }

    /** Stand-in for MediaItem.Builder: {@code uri} is the uri, build() builds the item. */
    public static final class Builder {
        public Uri uri;

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(uri, null));
        }
    }

    public final LocalConfiguration localConfiguration;

    public MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }
}
