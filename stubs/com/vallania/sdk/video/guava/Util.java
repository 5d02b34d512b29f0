package com.vallania.sdk.video.guava;

import android.os.Build;

/**
 * Stand-in for ExoPlayer's util.Util: SDK_INT and msToUs.
 */
public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static long msToUs(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}
