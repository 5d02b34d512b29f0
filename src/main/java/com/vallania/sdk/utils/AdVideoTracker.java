/*
 * Forwards video progress, buffering, click and skip events to the matching OmsdkUtils calls,
 * passing the context and the progress values through unchanged and adding no logic of its own.
 */
package com.vallania.sdk.utils;

import com.vallania.sdk.flow.context.ComponentContext;

/** {@link OmsdkUtils} under the names the 2.0.2.0 template player uses. */
public abstract class AdVideoTracker extends OmsdkUtils {

    public static void trackProgress(ComponentContext context, float currentTime, float totalTime, boolean muted) {
        sendVideoProgress(context, currentTime, totalTime, muted);
    }

    public static void trackBuffering(ComponentContext context) {
        notifyBufferingStart(context);
    }

    public static void trackClick(ComponentContext context) {
        notifyAdClick(context);
    }

    public static void trackSkip(ComponentContext context) {
        notifySkipped(context);
    }
}
