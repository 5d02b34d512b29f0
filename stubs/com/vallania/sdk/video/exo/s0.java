package com.vallania.sdk.video.exo;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer's MediaItem.Builder (s0): {@code b} is the uri, a() builds the item.
 */
public final class s0 {
    public Uri b;

    public g1 a() {
        return new g1(b == null ? null : new g1.LocalConfiguration(b, null));
    }
}
