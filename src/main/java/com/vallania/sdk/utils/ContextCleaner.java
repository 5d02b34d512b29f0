/*
 * Forwards video progress and buffering-start events to OmsdkUtils, passing the context and
 * progress values through unchanged.
 */
package com.vallania.sdk.utils;

import com.vallania.sdk.flow.context.ComponentContext;

/** {@link OmsdkUtils} under the names the 2.0.4.2 video listeners use. */
public abstract class ContextCleaner extends OmsdkUtils {

    public static void onProgress(ComponentContext context, float currentTime, float totalTime, boolean muted) {
        sendVideoProgress(context, currentTime, totalTime, muted);
    }

    public static void onBuffering(ComponentContext context) {
        notifyBufferingStart(context);
    }
}
