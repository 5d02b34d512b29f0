package com.vallania.sdk.video.guava;

import java.io.File;

/**
 * Runs VideoPlayerImpl.prepareImpl with the looked-up file on the UI thread. A null file makes
 * prepareImpl report error 1001.
 */
public final class cs implements Runnable {
    public final ds a;
    public final File b;

    public cs(ds callback, File videoFile) {
        this.a = callback;
        this.b = videoFile;
    }

    @Override
    public void run() {
        a.a.prepareImpl(b);
    }
}
