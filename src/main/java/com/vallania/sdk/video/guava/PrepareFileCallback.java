package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

import java.io.File;

/**
 * The file lookup callback of VideoPlayerImpl.prepare: hands the file, or null, to prepareImpl
 * on the UI thread (through PrepareVideoTask).
 */
public final class PrepareFileCallback implements VideoFileCallback {
    public final VideoPlayerImpl videoPlayer;

    public PrepareFileCallback(VideoPlayerImpl player) {
        this.videoPlayer = player;
    }

    @Override
    public void onFinished(File cacheFile, String errorMsg) {
        videoPlayer.runOnUiThread(new PrepareVideoTask(this, cacheFile));
    }
}
