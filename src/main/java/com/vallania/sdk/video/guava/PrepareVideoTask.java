package com.vallania.sdk.video.guava;

import java.io.File;

/**
 * Runs VideoPlayerImpl.prepareImpl with the looked-up file on the UI thread. A null file makes
 * prepareImpl report error 1001.
 */
public final class PrepareVideoTask implements Runnable {
    public final PrepareFileCallback callback;
    public final File videoFile;

    public PrepareVideoTask(PrepareFileCallback callback, File videoFile) {
        this.callback = callback;
        this.videoFile = videoFile;
    }

    @Override
    public void run() {
        callback.videoPlayer.prepareImpl(videoFile);
    }
}
