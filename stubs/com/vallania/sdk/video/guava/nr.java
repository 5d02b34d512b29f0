package com.vallania.sdk.video.guava;

import android.os.Build;

/**
 * Stand-in for ExoPlayer's util.Util (nr): {@code a} is SDK_INT, a(ms) msToUs.
 */
public final class nr {
    public static final int a = Build.VERSION.SDK_INT;

    public static long a(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}
