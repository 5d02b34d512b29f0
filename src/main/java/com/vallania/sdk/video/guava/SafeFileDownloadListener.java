package com.vallania.sdk.video.guava;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.video.player.VideoPlayerImpl;

import java.io.File;

/**
 * Download listener of the video file while it plays: its progress is reported to the buffering
 * listener captured at prepare time. Exceptions of the listener are swallowed.
 */
public final class SafeFileDownloadListener implements FileDownloadManager.FileDownloadListener {
    public final VideoPlayerImpl player;
    public final IVideoPlayer.OnBufferingListener bufferingListener;

    public SafeFileDownloadListener(VideoPlayerImpl player, IVideoPlayer.OnBufferingListener bufferingListener) {
        this.player = player;
        this.bufferingListener = bufferingListener;
    }

    @Override
    public void onProgress(int progress) {
        try {
            if (bufferingListener != null) {
                bufferingListener.onBufferingUpdated(player, progress);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onFinished(File cacheFile, String errorMsg) {
    }
}
