package com.vallania.sdk.video.guava;

import java.io.File;

/**
 * Runs VideoPlayerImpl.prepareImpl with the looked-up file on the UI thread. A null file makes
 * prepareImpl report error 1001.
 */
public final class PrepareRunnable implements Runnable {
    public final PrepareVideoFileListener callback;
    public final File videoFile;

    public PrepareRunnable(PrepareVideoFileListener callback, File videoFile) {
        this.callback = callback;
        this.videoFile = videoFile;
    }

    @Override
    public void run() {
        callback.player.prepareImpl(videoFile);
    }
}
