package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

import java.io.File;

/**
 * The file lookup callback of VideoPlayerImpl.prepare: hands the file, or null, to prepareImpl
 * on the UI thread (through PrepareRunnable).
 */
public final class PrepareVideoFileListener implements VideoFileListener {
    public final VideoPlayerImpl player;

    public PrepareVideoFileListener(VideoPlayerImpl player) {
        this.player = player;
    }

    @Override
    public void onFinished(File cacheFile, String errorMsg) {
        player.runOnUiThread(new PrepareRunnable(this, cacheFile));
    }
}
