/*
 * Holds the video lifecycle callbacks for a native ad's video so other code can register them and
 * read them back.
 */
package com.vallania.sdk.flow.components.nativead;

import com.vallania.sdk.ads.nativead.VideoController;
import com.vallania.sdk.ads.nativead.VideoLifecycleCallbacks;

public final class VideoControllerImpl implements VideoController {

    /**
     * Null until set; each call to the setter replaces the previous value, and null is accepted.
     */
    public VideoLifecycleCallbacks callbacks;

    @Override
    public final void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final VideoLifecycleCallbacks getVideoLifecycleCallbacks() {
        return this.callbacks;
    }
}
