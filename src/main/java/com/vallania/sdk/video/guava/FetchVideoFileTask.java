package com.vallania.sdk.video.guava;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * Background lookup of the video url's media file: FileDownloadManager answers from its cache,
 * or waits for the download that continueDownloadVideo started, then calls the listener with the
 * file (null on failure).
 */
public final class FetchVideoFileTask implements Runnable {
    public final VideoPlayerImpl player;
    public final String videoUrl;
    public final VideoFileCallback listener;

    public FetchVideoFileTask(VideoPlayerImpl player, String videoUrl, VideoFileCallback listener) {
        this.player = player;
        this.videoUrl = videoUrl;
        this.listener = listener;
    }

    @Override
    public void run() {
        FileDownloadManager.downloadFile(videoUrl, listener);
    }
}
