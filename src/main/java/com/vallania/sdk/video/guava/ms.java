package com.vallania.sdk.video.guava;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.video.player.VideoPlayerImpl;

import java.io.File;

/**
 * Download listener of the video file while it plays: its progress is reported to the buffering
 * listener captured at prepare time. Exceptions of the listener are swallowed.
 */
public final class ms implements FileDownloadManager.FileDownloadListener {
    public final VideoPlayerImpl a;
    public final IVideoPlayer.OnBufferingListener b;

    public ms(VideoPlayerImpl player, IVideoPlayer.OnBufferingListener bufferingListener) {
        this.a = player;
        this.b = bufferingListener;
    }

    @Override
    public void onProgress(int progress) {
        try {
            if (b != null) {
                b.onBufferingUpdated(a, progress);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onFinished(File cacheFile, String errorMsg) {
    }
}
