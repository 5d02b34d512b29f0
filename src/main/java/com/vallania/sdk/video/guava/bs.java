package com.vallania.sdk.video.guava;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * Background lookup of the video url's media file: FileDownloadManager answers from its cache,
 * or waits for the download that continueDownloadVideo started, then calls the listener with the
 * file (null on failure).
 */
public final class bs implements Runnable {
    public final VideoPlayerImpl a;
    public final String b;
    public final ls c;

    public bs(VideoPlayerImpl player, String videoUrl, ls listener) {
        this.a = player;
        this.b = videoUrl;
        this.c = listener;
    }

    @Override
    public void run() {
        FileDownloadManager.downloadFile(b, c);
    }
}
