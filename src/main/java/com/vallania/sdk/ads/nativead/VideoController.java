/*
 * Lets callers attach, and read back, the VideoLifecycleCallbacks that receive video playback
 * events.
 */
package com.vallania.sdk.ads.nativead;

/**
 * VideoController
 */
public interface VideoController {

    void setVideoLifecycleCallbacks(VideoLifecycleCallbacks videoLifecycleCallbacks);

    VideoLifecycleCallbacks getVideoLifecycleCallbacks();
}
